/*
 * Base for the wallpaper's GL layers: it implements the renderer listener with empty hooks, so
 * subclasses override only what they need. It stores the engine id, the shared variable pool, the
 * context and the last surface size. Its fill helpers all funnel into fillGLTextureWithBuffer,
 * which binds a caller-made texture name, sets the wrap and linear filtering, and uploads RGBA
 * data at level 0.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;

import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;
import com.pelderen.livewallpapers.structs.Texture;
import com.pelderen.wallpapers.TMERenderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLSystem implements TMERenderer.Listener
{
	protected GL2VarPool mGlobalVarPool;
	protected Context mContext;
	protected int mEngineId;
	protected float mWidth;
	protected float mHeight;

	public GLSystem(int engineID, GL2VarPool globalVarPool, Context context)
	{
		// init
		mEngineId = engineID;
		mGlobalVarPool = globalVarPool;
		mContext = context;
	}

	@Override
	public void onBeforeWaterDraw(GL10 gl)
	{
	}

	@Override
	public void onAfterWaterDraw(GL10 gl)
	{
	}

	@Override
	public void onAfterBkgDraw(GL10 gl)
	{
	}

	@Override
	public void onAfterDraw(GL10 gl)
	{
	}

	@Override
	public void onSurfaceCreated(GL10 gl)
	{
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		// remember surface size
		mWidth = width;
		mHeight = height;
	}

	@Override
	public void update(GL10 gl, float timeDelta)
	{
	}

	public void onTouch(MotionEvent ev)
	{
	}

	/**
	 * The caller must have made the texture name, and data must hold width*height RGBA texels. The
	 * texture is left bound.
	 */
	protected void fillGLTextureWithBuffer(GL10 gl, int texture, Buffer data, int width, int height, int clampS, int clampT)
	{
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, clampS);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, clampT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, data);
	}

	protected void fillGLTextureWithTexture(GL10 gl, int texture, Texture textureData, int clampS, int clampT)
	{
		// note: simple as it goes
		ByteBuffer bb = ByteBuffer.wrap(textureData.data);
		fillGLTextureWithBuffer(gl, texture, bb, textureData.w, textureData.h, clampS, clampT);
	}

	protected void fillGLTextureWithBitmap(GL10 gl, int texture, Bitmap bitmap, int clampS, int clampT)
	{
		// get buffer of bytes (RGBA) from image
		int pixelCount = bitmap.getWidth() * bitmap.getHeight();
		ByteBuffer buffer = ByteBuffer.allocate(pixelCount * 4);
		bitmap.copyPixelsToBuffer(buffer);
		buffer.rewind();

		// fill texture
		fillGLTextureWithBuffer(gl, texture, buffer, bitmap.getWidth(), bitmap.getHeight(), clampS, clampT);
	}

	protected void fillGLTextureWithTexels(GL10 gl, int texture, int[] texels, int width, int height, int clampS, int clampT)
	{
		// fill texture
		IntBuffer buffer = IntBuffer.wrap(texels);
		fillGLTextureWithBuffer(gl, texture, buffer, width, height, clampS, clampT);
	}

	protected void fillGLTextureWithResource(GL10 gl, int texture, @DrawableRes int drawable, int clampS, int clampT)
	{
		// get buffer of bytes (RGBA) from image
		Bitmap bitmap = ((BitmapDrawable)mContext.getResources().getDrawable(drawable)).getBitmap();

		fillGLTextureWithBitmap(gl, texture, bitmap, clampS, clampT);
	}

	protected void fillGLTextureWithWhite(GL10 gl, int texture)
	{
		// clear texture
		int[] texels = new int[16];
		for (int i = 0; i < texels.length; i++)
			texels[i] = 0xFFFFFFFF; // 0xAABBGGRR

		// fill texture
		fillGLTextureWithTexels(gl, texture, texels, 4, 4, GL10.GL_CLAMP_TO_EDGE, GL10.GL_CLAMP_TO_EDGE);
	}

	/**
	 * mutable is passed to Utils.drawableToBitmap with the drawable.
	 */
	protected Bitmap getBitmap(@DrawableRes int drawable, boolean mutable)
	{
		// note: simple as it goes
		return Utils.drawableToBitmap(ContextCompat.getDrawable(mContext, drawable), mutable);
	}
}
