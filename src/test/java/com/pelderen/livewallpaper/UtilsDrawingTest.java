/*
 * Checks Utils' drawing helpers against Robolectric's rendering: converting a drawable to a
 * bitmap, drawing multi-line text centred in a bitmap, and reading the display size under given
 * resource qualifiers.
 */
package com.pelderen.livewallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsDrawingTest
{
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void drawablesBecomeBitmaps()
	{
		Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
		// With false, a BitmapDrawable's own bitmap is handed back. With true, a new bitmap is
		// drawn, checked here at its last pixel (2, 1).
		assertSame(bitmap, Utils.drawableToBitmap(drawable, false));

		Bitmap redrawn = Utils.drawableToBitmap(drawable, true);
		assertNotSame(bitmap, redrawn);
		assertEquals(Color.RED, redrawn.getPixel(2, 1));

		// no intrinsic size: one pixel
		Bitmap pixel = Utils.drawableToBitmap(new ColorDrawable(Color.BLUE), false);
		assertEquals(1, pixel.getWidth());
		assertEquals(Color.BLUE, pixel.getPixel(0, 0));
	}

	@Test
	public void textIsCentredAsABlock()
	{
		Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		// Two lines split by a newline, at size 40 in white, drawn into an empty 300 px square.
		Utils.writeCenteredTextIntoBitmap(bitmap, 40f, Color.WHITE, 0f, 0f, 0f, 0, "HH\nHH");

		// The bounds of the pixels that are more than half opaque. They start inverted, so the
		// first inked pixel sets all four.
		int top = 300, bottom = -1, left = 300, right = -1;
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 300; x++)
				if (Color.alpha(bitmap.getPixel(x, y)) > 128)
				{
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
					left = Math.min(left, x);
					right = Math.max(right, x);
				}
		// two lines of about 30 px each, the block centred both ways
		assertTrue(bottom - top > 50);
		// The bottom margin, 300 - 1 - bottom, must match the top margin within 3 px, and the
		// right margin the left one, so the block is centred.
		assertEquals(300 - 1 - bottom, top, 3);
		assertEquals(300 - 1 - right, left, 3);
	}

	@Test
	@Config(qualifiers = "w700dp-h400dp-land-mdpi")
	public void deviceSizeIsTheDisplays()
	{
		// At mdpi one dp is one pixel, so the 700x400 dp qualifier gives a 700x400 px display.
		assertEquals(new Point(700, 400), Utils.getDeviceSize(mContext));
		// the longer side, here the width
		assertEquals(700, Utils.getDeviceMaxSize(mContext));
	}
}
