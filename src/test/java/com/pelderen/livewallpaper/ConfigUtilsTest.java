/*
 * Robolectric tests of ConfigUtils.initializeOnce that check what reaches Native through its
 * static fields. A fresh start sends the shaders path and the default particles, with the touch
 * ones first. A start after saving a background, a touch particle and clock hands restores each of
 * them.
 */
package com.pelderen.livewallpaper;

import android.content.Context;

import com.pelderen.livewallpaper.tb_wallpaper.settings.Background;
import com.pelderen.livewallpaper.tb_wallpaper.settings.Particle;
import com.pelderen.livewallpapers.structs.Texture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConfigUtilsTest
{
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Before
	public void allowAnotherStart() throws Exception
	{
		// start-up runs once a process, and an engine of another test may have run it already
		Field initialized = ConfigUtils.class.getDeclaredField("sInitialized");
		initialized.setAccessible(true);
		initialized.setBoolean(null, false);
		Native.background = null;
		Native.clockHands = null;
	}

	/**
	 * A 1x1 touch-particle texture whose first byte, the red channel, carries value so that
	 * asserts can tell textures apart.
	 */
	private static Texture texture(int value)
	{
		Texture texture = new Texture();
		texture.w = texture.h = 1;
		texture.data = new byte[]{(byte) value, 0, 0, (byte) 255};
		texture.psNames = new String[]{"StarsParticleSystem"};
		return texture;
	}

	private static Vec2 vec2(float x, float y)
	{
		Vec2 v = new Vec2();
		v.x = x;
		v.y = y;
		return v;
	}

	@Test
	public void firstStartSendsShadersAndDefaultParticles()
	{
		ConfigUtils.initializeOnce(mContext);

		assertTrue(new File(Native.shadersPath, "shader.vp").isFile());
		assertTrue(new File(Native.shadersPath, "ppflip.fp").isFile());
		// The asset list gives four defaults, two of them touch ones, placed touch first. Each is
		// 32x32, so 4096 RGBA bytes.
		assertEquals(4, Native.particleImages.length);
		assertEquals(2, Native.particleManualCount);
		assertEquals("StarsParticleSystem", Native.particleImages[1].psNames[0]);
		assertEquals("AutoStarsParticleSystem", Native.particleImages[2].psNames[0]);
		assertEquals(32 * 32 * 4, Native.particleImages[0].data.length);
		// With nothing saved, neither a background nor clock hands are sent.
		assertNull(Native.background);
		assertNull(Native.clockHands);

		// later calls do nothing
		Native.shadersPath = null;
		ConfigUtils.initializeOnce(mContext);
		assertNull(Native.shadersPath);
	}

	@Test
	public void startRestoresWhatTheUserSaved()
	{
		Background background = new Background();
		background.name = "night";
		Utils.saveBackground(mContext, background, texture(7));
		Particle manual = new Particle();
		manual.name = "sparks";
		manual.imageList = Arrays.asList("a");
		Utils.saveManualParticle(mContext, manual, new Texture[]{texture(9)});
		Utils.saveClockHands(mContext, "thin", vec2(1, 2), texture(1), vec2(3, 4), texture(2), vec2(5, 6), texture(3));

		ConfigUtils.initializeOnce(mContext);

		assertEquals(7, Native.background.data[0]);
		// the saved touch particle, then the two default automatic slots kept as they are
		assertEquals(3, Native.particleImages.length);
		// The length is 1 saved texture plus the 2 automatic slots counted by the default start,
		// and manualCount becomes the saved length, 1.
		assertEquals(1, Native.particleManualCount);
		assertEquals(9, Native.particleImages[0].data[0]);
		assertNull(Native.particleImages[1]);
		assertEquals(3, Native.clockHands[2].data[0]);
		// Positions arrive in hour, minute, second order, with x before y.
		assertArrayEquals(new float[]{1, 2, 3, 4, 5, 6}, Native.clockPositions, 0f);
	}
}
