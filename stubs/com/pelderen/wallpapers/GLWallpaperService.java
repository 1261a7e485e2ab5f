// Stand-in for the GL wallpaper library's service: with no EGL here, the renderer is called on
// the main thread, and its GL10 only hands out texture names.
package com.pelderen.wallpapers;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public abstract class GLWallpaperService extends WallpaperService
{
	/**
	 * Frames keep a 60 Hz display's pace, 16 or 17 ms apart.
	 */
	private static final long FRAMES_PER_SECOND = 60;

	/**
	 * Surface and frame callbacks go straight to the renderer on the main thread. While visible, a
	 * frame runs every 16.7 ms on the main looper: the queued events first, then onDrawFrame.
	 */
	public class GLEngine extends Engine
	{
		private final Handler mHandler = new Handler(Looper.getMainLooper());
		private final GL10 mGL = createGL();
		private final List<Runnable> mEvents = new ArrayList<>();
		private GLSurfaceView.Renderer mRenderer;
		private boolean mRunning;
		private long mFramesStart;
		private long mFrameCount;

		private final Runnable mFrame = new Runnable()
		{
			@Override
			public void run()
			{
				if (!mRunning)
					return;

				drawFrame();
				mFrameCount++;
				mHandler.postAtTime(this, mFramesStart + mFrameCount * 1000 / FRAMES_PER_SECOND);
			}
		};

		public void setRenderer(GLSurfaceView.Renderer renderer)
		{
			mRenderer = renderer;
		}

		/**
		 * Runs on the main thread at the start of the next frame.
		 */
		public void queueEvent(Runnable r)
		{
			mEvents.add(r);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder)
		{
			super.onSurfaceCreated(holder);

			if (mRenderer != null)
				mRenderer.onSurfaceCreated(mGL, null);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			super.onSurfaceChanged(holder, format, width, height);

			if (mRenderer != null)
				mRenderer.onSurfaceChanged(mGL, width, height);
		}

		@Override
		public void onVisibilityChanged(boolean visible)
		{
			super.onVisibilityChanged(visible);

			if (visible)
				startFrames();
			else
				stopFrames();
		}

		@Override
		public void onDestroy()
		{
			stopFrames();

			super.onDestroy();
		}

		/**
		 * The first frame is posted at once, the next ones at 60 Hz.
		 */
		private void startFrames()
		{
			if (mRunning)
				return;

			mRunning = true;
			mFramesStart = SystemClock.uptimeMillis();
			mFrameCount = 0;
			mHandler.post(mFrame);
		}

		private void stopFrames()
		{
			mRunning = false;
			mHandler.removeCallbacks(mFrame);
		}

		private void drawFrame()
		{
			// note: events queued while these run wait for the next frame
			List<Runnable> events = new ArrayList<>(mEvents);
			mEvents.clear();
			for (Runnable event : events)
				event.run();

			if (mRenderer != null)
				mRenderer.onDrawFrame(mGL);
		}
	}

	/**
	 * A GL10 that hands out fresh names (1, 2, 3, ...) from glGenTextures(int, int[], int) and
	 * ignores every other call, returning 0, false or null.
	 */
	private static GL10 createGL()
	{
		InvocationHandler handler = new InvocationHandler()
		{
			private int mNextName = 1;

			@Override
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				String name = method.getName();
				if (method.getDeclaringClass() == Object.class)
				{
					if (name.equals("equals"))
						return proxy == args[0];
					if (name.equals("hashCode"))
						return System.identityHashCode(proxy);
					return "GL10 stand-in";
				}

				if (name.equals("glGenTextures") && args != null && args.length == 3 && args[1] instanceof int[])
				{
					int n = (Integer) args[0];
					int[] textures = (int[]) args[1];
					int offset = (Integer) args[2];
					for (int i = 0; i < n; i++)
						textures[offset + i] = mNextName++;
					return null;
				}

				return defaultValue(method.getReturnType());
			}
		};

		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, handler);
	}

	private static Object defaultValue(Class<?> type)
	{
		if (!type.isPrimitive() || type == void.class)
			return null;
		if (type == boolean.class)
			return false;
		if (type == int.class)
			return 0;
		if (type == float.class)
			return 0.0f;
		if (type == long.class)
			return 0L;
		if (type == double.class)
			return 0.0;
		if (type == short.class)
			return (short) 0;
		if (type == byte.class)
			return (byte) 0;
		return (char) 0;
	}
}
