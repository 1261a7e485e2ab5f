/*
 * Plays the system's part for a TBWallpaperService engine and prints what reached Native instead
 * of asserting. It starts the engine on a 1080x1920 surface and prints the engines, the shader
 * path, the settings and the particle counts sent at start. It then runs main-looper tasks for
 * three seconds and prints each frame's draws. It taps the midpoint of the last four-float quad
 * seen, then a point across the surface from it, and prints what each tap started before hiding
 * and destroying the engine.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.pelderen.livewallpaper.Native;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: plays the system's part for the wallpaper (service, engine, a
 * 1080x1920 surface, three seconds of frames, a tap on the prompt and one beside it) and prints
 * what reached the native stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperDriver
{
	@Test
	public void run() throws InterruptedException
	{
		TBWallpaperService service = Robolectric.setupService(TBWallpaperService.class);
		WallpaperService.Engine engine = service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 1080, 1920);
		// Printed after the surface change but before the engine is made visible.
		System.out.println("engines " + Native.engines + ", shaders " + Native.shadersPath);
		System.out.println("settings: size " + Native.shapeSize + ", nr " + Native.shapeNr + ", speed " + Native.shapeSpeed
				+ ", fps " + Native.fps + ", hue " + Native.hue + ", touch " + Native.touch + ", scroll " + Native.scroll
				+ ", water " + Native.water + ", autodrop " + Native.autodrop + " (" + Native.autodropNr + "), autocolor "
				+ Native.colorChange + " (" + Native.colorChangeSpeed + "), hpotter " + Native.hPotter);
		System.out.println("particles " + Native.particleImages.length + " (" + Native.particleManualCount + " touch)");

		engine.onVisibilityChanged(true);
		// Keeps the last quad with four floats, the prompt's shape among the draws.
		float[] prompt = null;
		long end = SystemClock.uptimeMillis() + 3000;
		while (SystemClock.uptimeMillis() < end)
		{
			// frames keep the pace of the real clock that the time vars read
			Thread.sleep(16);
			shadowOf(Looper.getMainLooper()).runToNextTask();
			// Tasks that drew nothing are skipped.
			if (Native.draws.isEmpty())
				continue;
			StringBuilder line = new StringBuilder("t=" + SystemClock.uptimeMillis() + "ms");
			for (Native.Draw draw : Native.draws)
			{
				line.append(" | tex ").append(draw.texture).append(": ").append(draw.quads.size()).append(" quad(s)");
				for (float[] quad : draw.quads)
					line.append(' ').append(Arrays.toString(quad));
				if (draw.quads.size() > 0 && draw.quads.get(0).length == 4)
					prompt = draw.quads.get(0);
			}
			// Cleared so each printed line shows only that frame's draws.
			Native.draws.clear();
			System.out.println(line);
		}

		Application app = RuntimeEnvironment.getApplication();
		// The quad's corners are fractions of the surface, so half their sum times the surface
		// size is the midpoint in pixels.
		float x = (prompt[0] + prompt[2]) * 0.5f * 1080, y = (prompt[1] + prompt[3]) * 0.5f * 1920;
		tap(engine, x, y);
		Intent started = shadowOf(app).getNextStartedActivity();
		System.out.println("tap on the prompt at " + x + "," + y + " started " + (started == null ? "nothing" : started.getComponent()));
		// Goes to the far edge on each axis: x = 1079 if the prompt is left of centre, otherwise
		// 0, and the same for y.
		tap(engine, x < 540 ? 1079 : 0, y < 960 ? 1919 : 0);
		started = shadowOf(app).getNextStartedActivity();
		System.out.println("tap beside it started " + (started == null ? "nothing" : started.getComponent()));

		engine.onVisibilityChanged(false);
		engine.onDestroy();
		System.out.println("destroyed");
	}

	private static void tap(WallpaperService.Engine engine, float x, float y)
	{
		// Both event times come from the same clock that drives the frames.
		long now = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).runToNextTask();
	}
}
