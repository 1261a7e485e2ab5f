/*
 * Marks the wallpaper as applied from the app's own flow, then opens the live wallpaper chooser
 * preset to this service and closes itself.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.pelderen.livewallpaper.Utils;

/**
 * Opens the system's live wallpaper chooser on this wallpaper.
 */
public class LaunchActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// This is set before the chooser opens, so an engine created or shown afterwards leaves
		// out or drops the first-time customize prompt.
		Utils.setLWPAppliedFromOurFlow(this, true);

		Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
		intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, TBWallpaperService.class));
		startActivity(intent);
		finish();
	}
}
