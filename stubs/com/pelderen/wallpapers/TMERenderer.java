// Stand-in for the GL wallpaper library's renderer: draws nothing itself, only hands the surface
// and frame callbacks on to its listeners.
package com.pelderen.wallpapers;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TMERenderer implements GLSurfaceView.Renderer
{
	public interface Listener
	{
		void onBeforeWaterDraw(GL10 gl);

		void onAfterWaterDraw(GL10 gl);

		void onAfterBkgDraw(GL10 gl);

		void onAfterDraw(GL10 gl);

		void onSurfaceCreated(GL10 gl);

		void onSurfaceChanged(GL10 gl, int width, int height);

		void update(GL10 gl, float timeDelta);
	}

	// note: a listener may be added from inside a callback
	private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
	/**
	 * Uptime of the last frame, starting at 0 so the first frame counts from the clock's start.
	 */
	private long mLastFrameTime = 0;

	public TMERenderer(Context context, int id)
	{
		// note: nothing is drawn here, so neither is kept
	}

	public void addListener(Listener listener)
	{
		mListeners.add(listener);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		for (Listener listener : mListeners)
			listener.onSurfaceCreated(gl);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		for (Listener listener : mListeners)
			listener.onSurfaceChanged(gl, width, height);
	}

	/**
	 * Updates every listener with the seconds since the last frame, then runs each draw stage on
	 * every listener before the next stage.
	 */
	@Override
	public void onDrawFrame(GL10 gl)
	{
		long now = SystemClock.uptimeMillis();
		float timeDelta = (now - mLastFrameTime) / 1000.0f;
		mLastFrameTime = now;

		for (Listener listener : mListeners)
			listener.update(gl, timeDelta);
		for (Listener listener : mListeners)
			listener.onAfterBkgDraw(gl);
		for (Listener listener : mListeners)
			listener.onBeforeWaterDraw(gl);
		for (Listener listener : mListeners)
			listener.onAfterWaterDraw(gl);
		for (Listener listener : mListeners)
			listener.onAfterDraw(gl);
	}
}
