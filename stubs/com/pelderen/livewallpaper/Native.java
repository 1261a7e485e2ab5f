// Stand-in for the native renderer library: draws nothing, keeps what it is sent in public static
// fields so that it can be read back.
package com.pelderen.livewallpaper;

import com.pelderen.livewallpapers.structs.Texture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Native
{
	/**
	 * One batchDraw call: the quads the batch held at that moment, with its texture and blending.
	 */
	public static class Draw
	{
		public final long batch;
		public final int texture;
		public final List<float[]> quads;
		public final int srcBlend;
		public final int dstBlend;

		private Draw(long batch, int texture, List<float[]> quads, int srcBlend, int dstBlend)
		{
			this.batch = batch;
			this.texture = texture;
			this.quads = quads;
			this.srcBlend = srcBlend;
			this.dstBlend = dstBlend;
		}
	}

	// engines
	public static List<Integer> engines = new ArrayList<>();
	public static Map<Integer, Boolean> hPotter = new HashMap<>();

	// settings
	public static int shapeSize;
	public static int shapeNr;
	public static int shapeSpeed;
	public static int fps;
	public static int hue;
	public static boolean touch;
	public static boolean scroll;
	public static boolean water;
	public static boolean autodrop;
	public static int autodropNr;
	public static boolean colorChange;
	public static int colorChangeSpeed;

	// resources
	public static String shadersPath;
	public static Texture background;
	public static Texture[] particleImages;
	public static int particleManualCount;
	/**
	 * Hour, minute and second hands, or null for the default hands.
	 */
	public static Texture[] clockHands;
	/**
	 * hourX, hourY, minuteX, minuteY, secondX, secondY, or null for the default hands.
	 */
	public static float[] clockPositions;

	// batches
	/**
	 * Quads added since the last draw, per live batch handle.
	 */
	public static Map<Long, List<float[]>> quads = new HashMap<>();
	public static List<Draw> draws = new ArrayList<>();

	private static long sNextBatch = 1;

	public static void createEngine(int engineId)
	{
		engines.add(engineId);
	}

	public static void enableHPotter(int engineId, boolean enable)
	{
		hPotter.put(engineId, enable);
	}

	public static void setShapeSize(int size)
	{
		shapeSize = size;
	}

	public static void setShapeNr(int nr)
	{
		shapeNr = nr;
	}

	public static void setShapeSpeed(int speed)
	{
		shapeSpeed = speed;
	}

	public static void setFPS(int value)
	{
		fps = value;
	}

	public static void sendHue(int value)
	{
		hue = value;
	}

	public static void toggleTouch(boolean enable)
	{
		touch = enable;
	}

	public static void toggleScroll(boolean enable)
	{
		scroll = enable;
	}

	public static void sendWaterToggle(boolean enable)
	{
		water = enable;
	}

	public static void sendAutodropToggle(boolean enable)
	{
		autodrop = enable;
	}

	public static void sendAutodropNr(int nr)
	{
		autodropNr = nr;
	}

	public static void toggleColorChange(boolean enable)
	{
		colorChange = enable;
	}

	public static void setColorChangeSpeed(int speed)
	{
		colorChangeSpeed = speed;
	}

	public static void setShadersPath(String path)
	{
		shadersPath = path;
	}

	public static void changeBackground(Texture texture)
	{
		background = texture;
	}

	public static void changeParticleImages(Texture[] textures, int manualCount)
	{
		particleImages = textures;
		particleManualCount = manualCount;
	}

	public static void changeClock(Texture hour, float hourX, float hourY,
								   Texture minute, float minuteX, float minuteY,
								   Texture second, float secondX, float secondY)
	{
		clockHands = new Texture[] { hour, minute, second };
		clockPositions = new float[] { hourX, hourY, minuteX, minuteY, secondX, secondY };
	}

	public static void restoreClock()
	{
		clockHands = null;
		clockPositions = null;
	}

	/**
	 * Returns a handle never given out before, never 0. The engine, shader and sizes are not kept.
	 */
	public static long batchNew(int engineId, int shader, int maxVertices, int maxIndices)
	{
		long batch = sNextBatch++;
		quads.put(batch, new ArrayList<float[]>());
		return batch;
	}

	public static void batchDelete(long batch)
	{
		quads.remove(batch);
	}

	/**
	 * Kept as {x0, y0, x1, y1}. Quads for a handle that is not live (0 or deleted) are dropped.
	 */
	public static void addQuad(long batch, float x0, float y0, float x1, float y1, int color)
	{
		List<float[]> list = quads.get(batch);
		if (list == null)
			return;

		list.add(new float[] { x0, y0, x1, y1 });
	}

	/**
	 * Kept as {x, y, xAxisX, xAxisY, yAxisX, yAxisY}; the map frame and color are not kept. Quads
	 * for a handle that is not live (0 or deleted) are dropped.
	 */
	public static void addAxisQuad(long batch, float x, float y, float xAxisX, float xAxisY, float yAxisX, float yAxisY,
								   float mapX, float mapY, float mapXAxisX, float mapXAxisY, float mapYAxisX, float mapYAxisY,
								   int color)
	{
		List<float[]> list = quads.get(batch);
		if (list == null)
			return;

		list.add(new float[] { x, y, xAxisX, xAxisY, yAxisX, yAxisY });
	}

	/**
	 * Moves the batch's quads into a new Draw and leaves the batch empty. A handle that is not
	 * live draws nothing and records nothing.
	 */
	public static void batchDraw(long batch, int texture, int srcBlend, int dstBlend, float alphaTestRef,
								 boolean stencilEnabled, int stencilFunc, int stencilRef,
								 int stencilReadMask, int stencilWriteMask, int stencilFailOp,
								 int depthFailOp, int depthPassOp)
	{
		List<float[]> list = quads.get(batch);
		if (list == null)
			return;

		quads.put(batch, new ArrayList<float[]>());
		draws.add(new Draw(batch, texture, list, srcBlend, dstBlend));
	}
}
