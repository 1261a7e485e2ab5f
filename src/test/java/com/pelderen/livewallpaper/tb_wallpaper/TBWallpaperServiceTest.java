package com.pelderen.livewallpaper.tb_wallpaper;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import theme.goscrenlock.jiubang.com.lwp_native.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TBWallpaperServiceTest
{
	private final Application mContext = RuntimeEnvironment.getApplication();

	@Before
	public void clearNative()
	{
		Native.engines.clear();
		Native.draws.clear();
	}

	private WallpaperService.Engine startEngine()
	{
		WallpaperService.Engine engine = Robolectric.setupService(TBWallpaperService.class).onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 1080, 1920);
		engine.onVisibilityChanged(true);
		shadowOf(Looper.getMainLooper()).runToNextTask();
		return engine;
	}

	@Test
	public void engineDrawsTheDashboardAndThePromptAndFreesItsSlot()
	{
		Utils.getSharedPrefs(mContext).edit().putString(mContext.getString(R.string.key_fps), "60").commit();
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
		assertEquals(4, Native.draws.get(3).quads.get(0).length);
		// the vars were updated before the dashboard drew: a full battery points at its gauge's
		// max point, (221, 155) seen from (256, 120)
		float[] battery = Native.draws.get(2).quads.get(2);
		assertEquals(-1f, battery[2] * 1080 / (battery[3] * 1920), 1e-3f);

		engine.onDestroy();
		assertEquals(-1, Utils.getEngineIdByReferrer(engine));
	}

	@Test
	public void launchActivityOpensTheChooserOnThisWallpaper()
	{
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
}
