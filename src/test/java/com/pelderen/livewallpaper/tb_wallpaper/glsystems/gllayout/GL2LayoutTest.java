package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout;

import android.content.Context;

import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GL2LayoutTest
{
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Before
	public void clearNative()
	{
		Native.draws.clear();
	}

	@Test
	public void dashboardLayoutIsReadLinkedAndDrawn()
	{
		GL2Layout layout = GL2LayoutFactory.build(mContext, "gllayouts/dashboard.json", new GL2VarPool());
		layout.onSurfaceChange(0, 1080, 1920, false, true);
		layout.update(0.016f, true);
		layout.draw();

		// only the background layer has a leaf; the 512 px slice is fitted to the 1080 px width
		assertEquals(1, Native.draws.size());
		float[] quad = Native.draws.get(0).quads.get(0);
		assertEquals(0f, quad[0], 1e-4f);
		assertEquals((1920 - 1080) / 2f / 1920, quad[1], 1e-4f);
		assertEquals(1f, quad[2], 1e-4f);
		assertEquals(1080f / 1920, quad[5], 1e-4f);
	}
}
