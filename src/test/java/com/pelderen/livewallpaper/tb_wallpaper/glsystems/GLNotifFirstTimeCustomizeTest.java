/*
 * Robolectric tests for GLNotifFirstTimeCustomize, run frame by frame through update and
 * onAfterDraw. A proxy GL10 names every texture 7 and keeps the last deleted name. The first quad
 * drawn each frame gives the notice's corners as screen shares. widths() follows those corners
 * over many frames to find the least and most width and to count the turns of the centre. Touches
 * go in as ACTION_DOWN events, and started activities are read from the Robolectric application
 * shadow.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;

import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.tb_wallpaper.LaunchActivity;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import theme.goscrenlock.jiubang.com.lwp_native.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GLNotifFirstTimeCustomizeTest
{
	private final Application mApp = RuntimeEnvironment.getApplication();
	private int mDeleted;
	// hands out texture name 7 and keeps the name deleted
	private final GL10 mGL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, a) ->
	{
		if (m.getName().equals("glGenTextures"))
			((int[]) a[1])[0] = 7;
		if (m.getName().equals("glDeleteTextures"))
			mDeleted = ((int[]) a[1])[0];
		return null;
	});
	/**
	 * mDir holds the current direction on each axis, starting positive, and mExt holds the
	 * farthest centre reached in that direction.
	 */
	private final float[] mDir = { 1, 1 }, mExt = new float[2];
	private final int[] mTurns = new int[2];
	private GLNotifFirstTimeCustomize mNotif;

	@Before
	public void setUp()
	{
		Native.draws.clear();
		mNotif = new GLNotifFirstTimeCustomize(0, new GL2VarPool(), mApp);
		mNotif.setScaleMinMax(0.9f, 1.1f);
		mNotif.setConfig(mApp, R.drawable.first_time_customize, R.string.first_time_customize);
	}

	private float[] frame(float dt)
	{
		Native.draws.clear();
		mNotif.update(mGL, dt);
		mNotif.onAfterDraw(mGL);
		// Null when the frame drew nothing, as for a frame still waiting for time or any frame
		// after setEmpty.
		return Native.draws.isEmpty() ? null : Native.draws.get(0).quads.get(0);
	}

	private void tap(float x, float y)
	{
		mNotif.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	// half-second frames inside the screen: the least and most width in pixels; mTurns counts
	// the centre's turns in x and y (a move back of a tenth of the screen)
	private float[] widths(int frames, int screenW)
	{
		// Start values that any first frame replaces.
		float[] w = { 1e9f, 0 };
		for (int i = 0; i < frames; i++)
		{
			float[] q = frame(0.5f);
			assertTrue(q[0] > -1e-4f && q[1] > -1e-4f && q[2] < 1.0001f && q[3] < 1.0001f);
			w[0] = Math.min(w[0], (q[2] - q[0]) * screenW);
			w[1] = Math.max(w[1], (q[2] - q[0]) * screenW);
			for (int k = 0; k < 2; k++)
			{
				// c is twice the centre, so a move back of 0.2 in c is a tenth of the screen. For
				// example, with mDir 1 and mExt 0.9, a c of 0.65 is 0.25 back and counts as a
				// turn.
				float c = q[k] + q[k + 2];
				if ((c - mExt[k]) * mDir[k] > 0)
					mExt[k] = c;
				else if ((mExt[k] - c) * mDir[k] > 0.2f)
				{
					mDir[k] = -mDir[k];
					mExt[k] = c;
					mTurns[k]++;
				}
			}
		}
		return w;
	}

	@Test
	public void bouncesInsideTheScreenAndPulses()
	{
		mNotif.onSurfaceChanged(mGL, 1080, 1920);
		// frames shorter than 1/60 s wait until their time adds up to it
		assertNull(frame(0.01f));
		assertNotNull(frame(0.01f));
		// 360 and 440 px are 0.9 and 1.1 times 400 px, matching the scale range set in setUp.
		assertArrayEquals(new float[] { 360, 440 }, widths(300, 1080), 0.5f);
		assertEquals(7, Native.draws.get(0).texture);
		// Over 150 s of frames the centre turns three times across and twice up and down.
		assertArrayEquals(new int[] { 3, 2 }, mTurns);
		// The expected quad is read before frame() clears the list, and a frame of 1/61 s draws it
		// again unmoved.
		assertArrayEquals(Native.draws.get(0).quads.get(0), frame(1f / 61), 0);
	}

	@Test
	public void shrinksWhenTheMaxScaleDoesNotFit()
	{
		mNotif.onSurfaceChanged(mGL, 300, 1920);
		// 440 px cannot fit in 300 px, so both widths are expected to shrink by s, about 0.454,
		// giving about 163.5 and 199.8 px.
		float s = 300f / 440 * 0.666f;
		assertArrayEquals(new float[] { 360 * s, 440 * s }, widths(8, 300), 0.5f);
	}

	@Test
	public void tapOpensTheLaunchActivityAndSetEmptyRemovesIt()
	{
		mNotif.onSurfaceChanged(mGL, 1080, 1920);
		float[] q = frame(0.5f);
		// The centre in pixels: the mean of the two corners, times 1080 and 1920.
		float x = (q[0] + q[2]) * 540, y = (q[1] + q[3]) * 960;
		// A tap 2 px right of the right edge misses the notice.
		tap(q[2] * 1080 + 2, y);
		assertNull(shadowOf(mApp).getNextStartedActivity());
		tap(x, y);
		Intent started = shadowOf(mApp).getNextStartedActivity();
		assertEquals(LaunchActivity.class.getName(), started.getComponent().getClassName());
		// The activity is started from an application context, and Android requires
		// FLAG_ACTIVITY_NEW_TASK for that.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		mNotif.setEmpty();
		assertNull(frame(0.5f));
		// setEmpty deletes texture 7, and afterwards a tap at the same centre starts nothing.
		assertEquals(7, mDeleted);
		tap(x, y);
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}
}
