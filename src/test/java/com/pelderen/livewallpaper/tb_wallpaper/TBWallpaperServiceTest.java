/*
 * Drives a TBWallpaperService engine through the calls the system makes, then reads Native.draws,
 * the list of draws, each with a texture and its quads, to check what the dashboard drew. The
 * setup clears Native's engine and draw lists and resets, through reflection, the static flags
 * that mark defaults and the dashboard as done, so each engine starts as the process's first. Taps
 * go through onTouchEvent followed by one main-looper task, and the started activity is read back
 * from Robolectric's shadow of the application.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.google.gson.Gson;
import com.pelderen.livewallpaper.ConfigUtils;
import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.GLDashboard;
import com.pelderen.livewallpaper.tb_wallpaper.settings.Background;
import com.pelderen.livewallpapers.structs.Texture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import theme.goscrenlock.jiubang.com.lwp_native.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TBWallpaperServiceTest
{
	private final Application mContext = RuntimeEnvironment.getApplication();

	// each engine here is the process's first: defaults and saved customizations are given anew
	@Before
	public void freshStart()
	{
		Native.engines.clear();
		Native.draws.clear();
		ReflectionHelpers.setStaticField(ConfigUtils.class, "sInitialized", false);
		ReflectionHelpers.setStaticField(TBWallpaperService.class, "sDashboardConfigured", false);
	}

	private WallpaperService.Engine startEngine()
	{
		// Created, given a 1080x1920 surface and made visible in that order, then one main-looper
		// task runs so a frame is drawn.
		WallpaperService.Engine engine = Robolectric.setupService(TBWallpaperService.class).onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 1080, 1920);
		engine.onVisibilityChanged(true);
		shadowOf(Looper.getMainLooper()).runToNextTask();
		return engine;
	}

	private static void tap(WallpaperService.Engine engine, float x, float y)
	{
		// A down event at pixel coordinates, followed by the task that handles it.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).runToNextTask();
	}

	@Test
	public void engineDrawsTheDashboardAndThePromptAndFreesItsSlot()
	{
		// Stored before the engine starts so the start sends 60 rather than the default.
		Utils.getSharedPrefs(mContext).edit().putString(mContext.getString(R.string.key_fps), "60").commit();
		// A sticky battery broadcast at level 100 of scale 100 is a full charge for the engine to
		// read as it starts.
		mContext.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));

		WallpaperService.Engine engine = startEngine();
		int id = Utils.getEngineIdByReferrer(engine);
		assertTrue(Native.engines.contains(id));
		assertEquals(60, Native.fps);

		// background, big hand, three small hands, prompt
		assertEquals(4, Native.draws.size());
		assertEquals(1, Native.draws.get(0).quads.size());
		assertEquals(1, Native.draws.get(1).quads.size());
		assertEquals(3, Native.draws.get(2).quads.size());
		// The prompt's quad holds four floats, unlike the longer quads of the hands.
		assertEquals(4, Native.draws.get(3).quads.get(0).length);
		// the vars were updated before the dashboard drew: a full battery points at its gauge's
		// max point, (221, 155) seen from (256, 120)
		float[] battery = Native.draws.get(2).quads.get(2);
		// From (256, 120) to (221, 155) is (-35, +35). Scaling the two axis components to pixels,
		// by 1080 and by 1920, must therefore give a ratio of -1.
		assertEquals(-1f, battery[2] * 1080 / (battery[3] * 1920), 1e-3f);

		// a tap on the drawn prompt opens the launch activity, one in the far corner nothing
		float[] prompt = Native.draws.get(3).quads.get(0);
		// The prompt quad holds corners as fractions of the surface, so its midpoint in pixels is
		// (x0 + x1) / 2 * 1080 = (x0 + x1) * 540, and likewise 960 for y.
		tap(engine, (prompt[0] + prompt[2]) * 540, (prompt[1] + prompt[3]) * 960);
		assertEquals(LaunchActivity.class.getName(), shadowOf(mContext).getNextStartedActivity().getComponent().getClassName());
		tap(engine, 1070, 1910);
		assertNull(shadowOf(mContext).getNextStartedActivity());

		engine.onDestroy();
		// onDestroy frees the slot, so the referrer has no id left.
		assertEquals(-1, Utils.getEngineIdByReferrer(engine));
	}

	@Test
	public void launchActivityOpensTheChooserOnThisWallpaper()
	{
		// setup runs the activity's lifecycle, which marks the wallpaper as applied from the app's
		// flow.
		ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();

		assertTrue(Utils.isLWPAppliedFromOurFlow(mContext, Utils.getSharedPrefs(mContext)));
		Intent intent = shadowOf(mContext).getNextStartedActivity();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
		assertEquals(new ComponentName(mContext, TBWallpaperService.class),
				intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
		assertTrue(controller.get().isFinishing());

		// applied from the app's flow, the wallpaper shows no prompt
		Native.draws.clear();
		startEngine().onDestroy();
		assertEquals(3, Native.draws.size());
	}

	@Test
	public void promptGoesWhenShownAgainAfterTheLaunchActivity()
	{
		WallpaperService.Engine engine = startEngine();
		assertEquals(4, Native.draws.size());

		Robolectric.buildActivity(LaunchActivity.class).setup();
		engine.onVisibilityChanged(false);
		Native.draws.clear();
		engine.onVisibilityChanged(true);
		shadowOf(Looper.getMainLooper()).runToNextTask();
		// the dashboard's background and hands, no prompt
		assertEquals(3, Native.draws.size());
		engine.onDestroy();
	}

	@Test
	public void savedBackgroundReachesTheDashboardAtStart()
	{
		// Gson reads the unquoted names leniently: one big-hand gauge and two small-hand gauges.
		Background background = new Gson().fromJson("{name:Sport,dashboardBigHandGauges:[{type:seconds,x:100,y:200,minX:100,minY:300,maxX:200,maxY:200}],"
				+ "dashboardSmallHandGauges:[{type:minutes,x:50,y:60,minX:50,minY:100,maxX:90,maxY:60},{type:hours,x:400,y:450,minX:400,minY:490,maxX:440,maxY:450}]}", Background.class);
		Texture texture = new Texture();
		texture.w = texture.h = 1;
		texture.data = new byte[] { 1, 2, 3, 4 };
		Utils.saveBackground(mContext, background, texture);

		startEngine().onDestroy();
		// The saved texture reaches GLDashboard's static field at start.
		assertArrayEquals(texture.data, ((Texture) ReflectionHelpers.getStaticField(GLDashboard.class, "mConfBackgroundTexture")).data);
		// Two small hands are drawn, one for each saved small-hand gauge.
		assertEquals(2, Native.draws.get(2).quads.size());
		// each hand's pivot, half its y axis from its corner, is on its gauge's centre; the 512 px
		// background fills the 1080 px width, 420 px down
		float[][] centres = { { 100, 200 }, { 50, 60 }, { 400, 450 } };
		for (int i = 0; i < 3; i++)
		{
			// i = 0 is the big hand, quad 0 of draw 1; i = 1 and 2 are quads 0 and 1 of draw 2.
			float[] q = Native.draws.get(i == 0 ? 1 : 2).quads.get(Math.max(0, i - 1));
			// The scale is 1080 / 512 = 2.109375, so the gauge at (100, 200) sits at x = 210.9 px
			// and y = 420 + 421.9 = 841.9 px.
			assertEquals(centres[i][0] * 1080 / 512, (q[0] + q[4] / 2) * 1080, 0.01f);
			assertEquals(420 + centres[i][1] * 1080 / 512, (q[1] + q[5] / 2) * 1920, 0.01f);
		}
	}
}
