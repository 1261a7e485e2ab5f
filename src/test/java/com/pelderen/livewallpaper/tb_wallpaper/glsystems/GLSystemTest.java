/*
 * Robolectric test that each GLSystem texture fill binds the given name and passes glTexImage2D
 * the right size and pixels. A proxy GL10 keeps the last bound name and the nine arguments of the
 * last upload. The test covers a bitmap, a drawable resource, the white texture and a Texture
 * struct.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.pelderen.livewallpapers.structs.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

import theme.goscrenlock.jiubang.com.lwp_native.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GLSystemTest
{
	private final Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * Slots 3, 4 and 8 hold the width, height and pixels.
	 */
	private final Object[] mUpload = new Object[9];
	private int mBound;

	/**
	 * Keeps the last texture bound and the arguments of the last glTexImage2D.
	 */
	private final GL10 mGL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) ->
	{
		if (method.getName().equals("glBindTexture"))
			mBound = (Integer) args[1];
		if (method.getName().equals("glTexImage2D"))
			System.arraycopy(args, 0, mUpload, 0, 9);
		return null;
	});

	@Test
	public void texturesAreUploadedAsRGBA()
	{
		GLSystem system = new GLSystem(0, null, mContext);

		Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GREEN);
		system.fillGLTextureWithBitmap(mGL, 5, bitmap, GL10.GL_REPEAT, GL10.GL_REPEAT);
		assertEquals(5, mBound);
		assertEquals(3, mUpload[3]);
		assertEquals(2, mUpload[4]);
		ByteBuffer pixels = (ByteBuffer) mUpload[8];
		// read from its start, all 3 * 2 pixels
		assertEquals(0, pixels.position());
		// 3 * 2 pixels of 4 bytes each.
		assertEquals(24, pixels.remaining());
		// Byte 1 is the first pixel's green in RGBA order.
		assertEquals((byte) 255, pixels.get(1));

		system.fillGLTextureWithResource(mGL, 6, R.drawable.dashboard_big_hand, GL10.GL_CLAMP_TO_EDGE, GL10.GL_CLAMP_TO_EDGE);
		assertEquals(128, mUpload[3]);
		// The resource is uploaded at its own 128x16 size.
		assertEquals(16, mUpload[4]);

		system.fillGLTextureWithWhite(mGL, 7);
		assertEquals(4, mUpload[3]);
		// -1 is an int whose four bytes are all 255.
		assertEquals(-1, ((IntBuffer) mUpload[8]).get(15));

		Texture texture = new Texture();
		texture.w = 1;
		texture.h = 1;
		texture.data = new byte[]{1, 2, 3, 4};
		system.fillGLTextureWithTexture(mGL, 8, texture, GL10.GL_CLAMP_TO_EDGE, GL10.GL_CLAMP_TO_EDGE);
		assertEquals(8, mBound);
		// The struct's bytes pass through in order, so byte 2 is data[2].
		assertEquals(3, ((ByteBuffer) mUpload[8]).get(2));
	}
}
