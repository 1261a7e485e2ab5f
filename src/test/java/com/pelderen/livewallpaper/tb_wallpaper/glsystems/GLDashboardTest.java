/*
 * Robolectric tests for GLDashboard. A dynamic proxy stands in for GL10: it hands out texture
 * names and logs the size of every glTexImage2D call. The tests then read the quads recorded in
 * Native.draws. Each test builds dashboards sized 1080x1920 through dashboard() and renders a
 * frame through draw(), which runs update and then onAfterBkgDraw. The background and hands set in
 * configure are static, so every GLDashboard shares them. The first test checks hand angles and
 * sizes under that config; the second checks that the static setters rebuild the textures of each
 * existing instance.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.google.gson.Gson;
import com.pelderen.livewallpaper.ConfigUtils;
import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;
import com.pelderen.livewallpaper.tb_wallpaper.settings.Background;
import com.pelderen.livewallpaper.tb_wallpaper.settings.DashboardGauge;
import com.pelderen.livewallpaper.tb_wallpaper.settings.DashboardHands;
import com.pelderen.livewallpapers.structs.Texture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import theme.goscrenlock.jiubang.com.lwp_native.R;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GLDashboardTest
{
	private final Context mApp = RuntimeEnvironment.getApplication();
	private final GL2VarPool mVars = new GL2VarPool();
	private final List<String> mUploads = new ArrayList<>();
	private byte[] mFirstUpload;
	/**
	 * Texture names count up from 1 for each test instance, so the nth texture generated in a test
	 * gets name n.
	 */
	private int mNames = 1;
	private final GL10 mGL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, a) ->
	{
		// Fills a[0] names from the start of the array and ignores the offset argument.
		if (m.getName().equals("glGenTextures"))
			for (int i = 0; i < (Integer) a[0]; i++)
				((int[]) a[1])[i] = mNames++;
		// glTexImage2D's arguments are target, level, internal format, width, height, border,
		// format, type and pixels. add always returns true, so only the first upload's bytes are
		// copied, and the clone keeps any later change to that buffer out of the check.
		if (m.getName().equals("glTexImage2D") && mUploads.add(a[3] + "x" + a[4]) && mUploads.size() == 1)
			mFirstUpload = ((ByteBuffer) a[8]).array().clone();
		return null;
	});

	// the config TBWallpaperService gives, restored for later classes too
	@Before
	@After
	public void configure()
	{
		for (String name : new String[] { "seconds", "minutes", "hours", "batteryUsage" })
			mVars.declare(name, 0);
		GLDashboard.setBackground(ConfigUtils.getTextureFromDrawable((BitmapDrawable) mApp.getDrawable(R.drawable.dashboard_background)), null, false);
		GLDashboard.setHands(R.drawable.dashboard_big_hand, R.drawable.dashboard_small_hand, null);
	}

	private GLDashboard dashboard()
	{
		GLDashboard d = new GLDashboard(0, mVars, mApp);
		// axis() turns quad shares into pixels with these same 1080 and 1920.
		d.onSurfaceChanged(mGL, 1080, 1920);
		return d;
	}

	private List<Native.Draw> draw(GLDashboard d)
	{
		// Native.draws is static, so clearing it leaves only this frame's draws. The live list is
		// returned, and the next draw() empties it again.
		Native.draws.clear();
		d.update(mGL, 0.016f);
		d.onAfterBkgDraw(mGL);
		return Native.draws;
	}

	// angle and length in pixels of a hand's x axis
	private static double[] axis(Native.Draw draw, int i)
	{
		// q[2] and q[3] are the x axis as shares of the width and height; for example 0.1 and 0
		// give angle 0 and a length of 108 px.
		float[] q = draw.quads.get(i);
		return new double[] { Math.atan2(q[3] * 1920, q[2] * 1080), Math.hypot(q[3] * 1920, q[2] * 1080) };
	}

	@Test
	public void drawsEachLayerWithItsTextureAndTurnsEachHandWithItsVar()
	{
		GLDashboard d = dashboard();
		Background bg = GLDashboard.mConfDefault.mBackground;
		List<DashboardGauge> gauges = new ArrayList<>(bg.dashboardBigHandGauges);
		gauges.addAll(bg.dashboardSmallHandGauges);
		for (float v : new float[] { 0, 1, 0.5f })
		{
			// neighbours get opposite values, so a hand reading another's var shows
			for (int i = 0; i < 4; i++)
				mVars.get(gauges.get(i).type, null).set(i % 2 == 0 ? v : 1 - v);
			List<Native.Draw> draws = draw(d);
			for (int i = 0; i < 4; i++)
			{
				DashboardGauge g = gauges.get(i);
				boolean max = (i % 2 == 0 ? v : 1 - v) == 1;
				// halfway the clockwise and the anticlockwise gauges both point up
				double dir = v == 0.5f ? -Math.PI / 2 : Math.atan2((max ? g.maxY : g.minY) - g.y, (max ? g.maxX : g.minX) - g.x);
				// Draw 0 is the background. Gauge 0 is the only quad of draw 1, and gauges 1 to 3
				// are quads 0 to 2 of draw 2.
				assertEquals(dir, axis(draws.get(i == 0 ? 1 : 2), Math.max(0, i - 1))[0], 1e-3);
			}
		}
		// Three uploads over three frames: the background and the two hands are each uploaded
		// once, not on every frame.
		assertEquals(List.of("512x512", "128x16", "96x12"), mUploads);
		List<Native.Draw> draws = Native.draws;
		// Draw order matches the order the names were generated: background 1, big hand 2, small
		// hand 3.
		for (int i = 0; i < 3; i++)
			assertEquals(i + 1, draws.get(i).texture);
		// hands not named after the background are scaled to the mean gauge radius
		assertEquals(1080 / 512.0 * Math.hypot(90, 90), axis(draws.get(1), 0)[1], 0.01);
		assertEquals(1080 / 512.0 * Math.hypot(35, 35), axis(draws.get(2), 0)[1], 0.01);
	}

	@Test
	public void settersRebuildEveryInstanceAndFlipOnlyTheUpload()
	{
		GLDashboard a = dashboard(), b = dashboard();
		// Creating a and b already generated names 1 to 6 and uploaded their textures, so only
		// later uploads are counted.
		mUploads.clear();
		assertEquals(1, draw(a).get(0).texture);
		// A plain frame reuses the textures uploaded when the surface was set.
		assertTrue(mUploads.isEmpty());

		Texture bkg = new Texture();
		bkg.w = 1;
		bkg.h = 2;
		bkg.data = new byte[] { 1, 1, 1, 1, 2, 2, 2, 2 };
		// With true the upload flips rows: rows {1,1,1,1} and {2,2,2,2} of this 1x2 image arrive
		// swapped, while bkg.data stays as it was.
		GLDashboard.setBackground(bkg, null, true);
		GLDashboard.setHands(bkg, bkg, new Gson().fromJson("{name:car,big:{w:64,h:8,y:4},small:{w:32,h:4,y:2}}", DashboardHands.class));
		List<Native.Draw> draws = draw(a);
		assertEquals(List.of("1x2", "1x2", "1x2"), mUploads);
		assertArrayEquals(new byte[] { 2, 2, 2, 2, 1, 1, 1, 1 }, mFirstUpload);
		assertArrayEquals(new byte[] { 1, 1, 1, 1, 2, 2, 2, 2 }, bkg.data);
		// Rebuilding a generates names 7, 8 and 9. b still holds 4 to 6 until its own next frame,
		// which takes 10.
		assertEquals(7, draws.get(0).texture);
		// hands named after the background ("car") keep their own size
		assertEquals(1080 / 512.0 * 64, axis(draws.get(1), 0)[1], 0.01);
		assertEquals(1080 / 512.0 * 32, axis(draws.get(2), 0)[1], 0.01);
		assertEquals(10, draw(b).get(0).texture);

		GLDashboard.setHands(R.drawable.dashboard_big_hand, R.drawable.dashboard_small_hand, null);
		mUploads.clear();
		draw(a);
		// Setting only the hands again re-uploads all three textures, with the background still
		// the 1x2 image.
		assertEquals(List.of("1x2", "128x16", "96x12"), mUploads);
	}
}
