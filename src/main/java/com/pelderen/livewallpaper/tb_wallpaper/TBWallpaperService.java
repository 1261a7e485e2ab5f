package com.pelderen.livewallpaper.tb_wallpaper;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.pelderen.livewallpaper.ConfigUtils;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.GLDashboard;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.GLNotifFirstTimeCustomize;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.GLSystem;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2GlobalVarPool;
import com.pelderen.wallpapers.GLWallpaperService;
import com.pelderen.wallpapers.TMERenderer;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import theme.goscrenlock.jiubang.com.lwp_native.R;

/**
 * The live wallpaper: a dashboard and, until the wallpaper is applied from the app's own flow, the
 * customize prompt.
 */
public class TBWallpaperService extends GLWallpaperService
{
	/**
	 * The dashboard's config is shared by every engine, so the defaults are given once.
	 */
	private static boolean sDashboardConfigured = false;

	@Override
	public Engine onCreateEngine()
	{
		return new TBEngine();
	}

	class TBEngine extends GLEngine
	{
		protected final List<GLSystem> mSystems = new ArrayList<>();
		protected GLNotifFirstTimeCustomize mNotif;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder)
		{
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);

			Context context = TBWallpaperService.this;
			TMERenderer renderer = Utils.createRenderer(context, this);
			int engineId = Utils.getEngineIdByReferrer(this);
			setRenderer(renderer);

			// the defaults go first: createNative restores a saved background over them
			if (!sDashboardConfigured)
			{
				sDashboardConfigured = true;
				GLDashboard.setBackground(ConfigUtils.getTextureFromDrawable((BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.dashboard_background)), null, false);
				GLDashboard.setHands(R.drawable.dashboard_big_hand, R.drawable.dashboard_small_hand, null);
			}
			Utils.createNative(context, renderer, engineId);

			// the global vars are updated each frame before the systems
			final GL2GlobalVarPool globalVarPool = new GL2GlobalVarPool(context);
			renderer.addListener(new GLSystem(engineId, globalVarPool, context)
			{
				@Override
				public void update(GL10 gl, float timeDelta)
				{
					globalVarPool.update(timeDelta);
				}
			});

			mSystems.add(new GLDashboard(engineId, globalVarPool, context));

			if (!Utils.isLWPAppliedFromOurFlow(context, Utils.getSharedPrefs(context)))
			{
				GLNotifFirstTimeCustomize notif = new GLNotifFirstTimeCustomize(engineId, globalVarPool, context);
				notif.setScaleMinMax(0.9f, 1.1f);
				notif.setConfig(context, R.drawable.first_time_customize, R.string.first_time_customize);
				mSystems.add(notif);
				mNotif = notif;
			}

			for (GLSystem system : mSystems)
				renderer.addListener(system);
		}

		@Override
		public void onVisibilityChanged(boolean visible)
		{
			super.onVisibilityChanged(visible);

			// back from the app's own flow, the prompt goes
			if (visible && mNotif != null && Utils.isLWPAppliedFromOurFlow(TBWallpaperService.this, Utils.getSharedPrefs(TBWallpaperService.this)))
			{
				queueEvent(new Runnable()
				{
					@Override
					public void run()
					{
						mNotif.setEmpty();
					}
				});
			}
		}

		@Override
		public void onTouchEvent(MotionEvent event)
		{
			super.onTouchEvent(event);

			// the system recycles its event, the GL side gets a copy
			final MotionEvent copy = MotionEvent.obtain(event);
			queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
					for (GLSystem system : mSystems)
						system.onTouch(copy);
					copy.recycle();
				}
			});
		}

		@Override
		public void onDestroy()
		{
			Utils.destroyRendererByReferrer(this);
			super.onDestroy();
		}
	}
}
