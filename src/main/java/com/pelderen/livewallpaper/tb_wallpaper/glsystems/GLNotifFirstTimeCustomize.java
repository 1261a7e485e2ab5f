/*
 * Shows a bitmap, an icon with centered text, that bounces around the screen while pulsing in
 * size, and opens the app's launch activity when touched. setConfig builds the bitmap and marks it
 * dirty. update, once at least 1/60 s has built up, uploads the texture through updateTexture,
 * moves the image, bounces it off the edges and recomputes its scale. onAfterDraw queues one quad
 * into a native batch created in onSurfaceChanged. setEmpty drops the bitmap, and the next step
 * then deletes the texture.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLUtils;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;

import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import javax.microedition.khronos.opengles.GL10;

public class GLNotifFirstTimeCustomize extends GLSystem
{
	/**
	 * Current draw scale, kept between mScaleMin and mScaleMax by update.
	 */
	protected float mScale;
	protected float mScaleMin;
	protected float mScaleMax;
	protected float mTime;
	/**
	 * Time gathered since the last step; update steps only once it reaches 1/60 s.
	 */
	protected float mStepTime;
	protected final Rect mImageBounds;
	/**
	 * Velocity in pixels per second; only its signs change, on bounces.
	 */
	protected final PointF mDirSpeed;
	/**
	 * Centre of the image in surface pixels.
	 */
	protected final PointF mPosition;
	/**
	 * Starts at 1x1 until the first onSurfaceChanged supplies the real size.
	 */
	protected final Point mScreenSize;
	protected Bitmap mBitmap;
	protected int[] mTextures;
	/**
	 * True while the bitmap has changed and has not yet been uploaded.
	 */
	protected boolean mDirty;
	/**
	 * Native batch handle; 0 means it has not been created yet.
	 */
	protected long mBatch;

	public GLNotifFirstTimeCustomize(int engineID, GL2VarPool globalVarPool, Context context)
	{
		super(engineID, globalVarPool, context);

		// init
		mDirty = false;
		mBatch = 0;
		mScreenSize = new Point(1, 1);
		mPosition = new PointF(10.0f, 10.0f);
		mDirSpeed = new PointF(15.0f, 25.0f);
		mImageBounds = new Rect();
		mScale = 1.0f;
		mScaleMin = 1.0f;
		mScaleMax = 1.0f;
		mTime = 0.0f;
		mStepTime = 0.0f;
	}

	/**
	 * The GL texture is not touched here: updateTexture deletes it later, where a GL object is at
	 * hand.
	 */
	public void setEmpty()
	{
		if (mBitmap != null)
		{
			mBitmap.recycle();
			mBitmap = null;
		}
		mDirty = false;
	}

	/**
	 * updateTexture may shrink both values later to fit the screen.
	 */
	public void setScaleMinMax(float scaleMin, float scaleMax)
	{
		mScaleMin = scaleMin;
		mScaleMax = scaleMax;
	}

	public void setConfig(Context context, @DrawableRes int icon, @StringRes int text)
	{
		// create bitmap to be drawn
		mBitmap = Utils.drawableToBitmap(ContextCompat.getDrawable(context, icon), true);

		Utils.writeCenteredTextIntoBitmap(mBitmap, 40.0f, 0xFFFFFC01, 3.0f, 5.0f, 5.0f, 0xFF000000, context.getString(text));
		mImageBounds.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		mDirty = true;
	}

	/**
	 * Returns true only when a bitmap was uploaded. When nothing is dirty and the bitmap is gone,
	 * it deletes the texture instead.
	 */
	protected boolean updateTexture(GL10 gl)
	{
		if (!mDirty)
		{
			if (mBitmap == null && mTextures != null)
			{
				gl.glDeleteTextures(1, mTextures, 0);
				mTextures = null;
			}
			return false;
		}

		// Shrinks the scale range when the largest scale would overflow the screen. For example, a
		// 1080x1920 screen, a 600x400 bitmap and a max of 2 give min(1080/1200, 1920/800) * 0.666
		// ≈ 0.6.
		if (mScreenSize.x < mScaleMax * mBitmap.getWidth() || mScreenSize.y < mScaleMax * mBitmap.getHeight())
		{
			float scale = Math.min(mScreenSize.x / (mScaleMax * mBitmap.getWidth()), mScreenSize.y / (mScaleMax * mBitmap.getHeight())) * 0.666f;
			mScaleMin *= scale;
			mScaleMax *= scale;
		}

		// The texture name and its parameters are set once and reused for later uploads.
		if (mTextures == null)
		{
			mTextures = new int[1];
			gl.glGenTextures(1, mTextures, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[0]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		}

		mDirty = false;

		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[0]);
		// Uploads the whole bitmap at level 0 into the bound texture.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, mBitmap, 0);
		return true;
	}

	@Override
	public void onTouch(MotionEvent event)
	{
		super.onTouch(event);

		// see if we got a hit
		if (mBitmap == null)
			return;

		// The hit box is the image rectangle at the current scale, centred on mPosition.
		float tx = event.getX();
		float ty = event.getY();

		// hit test coords
		float halfImgW = mBitmap.getWidth() * mScale * 0.5f;
		float halfImgH = mBitmap.getHeight() * mScale * 0.5f;
		float x0 = mPosition.x - halfImgW;
		float x1 = mPosition.x + halfImgW;
		float y0 = mPosition.y - halfImgH;
		float y1 = mPosition.y + halfImgH;
		if (ty < y0 || ty > y1 || tx < x0 || tx > x1)
			return;

		// it was a hit
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			// Only ACTION_DOWN launches, so a single press opens the activity once and not on
			// every move event.
			Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int widthPixels, int heightPixels)
	{
		super.onSurfaceChanged(gl, widthPixels, heightPixels);

		// The batch is created once and kept across later surface changes.
		if (mBatch == 0)
			mBatch = Native.batchNew(mEngineId, 0, 4, 6);

		mScreenSize.x = widthPixels;
		mScreenSize.y = heightPixels;
	}

	@Override
	public void update(GL10 gl, float timeDelta)
	{
		// handle time
		mTime += timeDelta;
		mStepTime += timeDelta;
		// Until 1/60 s has gathered since the last step, frames only advance the times. The next
		// step uploads, moves and scales over all the gathered time.
		if (mStepTime < 1.0f / 60.0f)
			return;
		// Steps use all the gathered time. For example, at 120 frames per second the first frame
		// only gathers 1/120 s, and the second steps with 1/60 s.
		timeDelta = mStepTime;
		mStepTime = 0.0f;

		// check if we have to update our texture from bitmap
		updateTexture(gl);

		// see if we have that bitmap and texture, if not, that's not our problem, we'll test later
		if (mBitmap == null)
			return;

		// update
		// update pos & dir
		mPosition.x += mDirSpeed.x * timeDelta;
		mPosition.y += mDirSpeed.y * timeDelta;

		// update scale
		// note: 90 degrees a second we want
		float sinVal = (float)Math.sin(mTime * 90.0f / 180.0f * Math.PI);

		// map from [-1/1] to [0/1]
		sinVal = (sinVal + 1.0f) * 0.5f;

		// map from [0/1] to [min/max]
		mScale = mScaleMin + (mScaleMax - mScaleMin) * sinVal;

		// hit test coords
		float halfImgW = mBitmap.getWidth() * mScale * 0.5f;
		float halfImgH = mBitmap.getHeight() * mScale * 0.5f;
		float x0 = mPosition.x - halfImgW;
		float x1 = mPosition.x + halfImgW;
		float y0 = mPosition.y - halfImgH;
		float y1 = mPosition.y + halfImgH;

		// constrain
		if (x1 > mScreenSize.x)
		{
			mPosition.x -= x1 - mScreenSize.x;
			mDirSpeed.x = -Math.abs(mDirSpeed.x);
		}
		if (y1 > mScreenSize.y)
		{
			mPosition.y -= y1 - mScreenSize.y;
			mDirSpeed.y = -Math.abs(mDirSpeed.y);
		}
		if (x0 < 0)
		{
			mPosition.x -= x0;
			mDirSpeed.x = Math.abs(mDirSpeed.x);
		}
		if (y0 < 0)
		{
			mPosition.y -= y0;
			mDirSpeed.y = Math.abs(mDirSpeed.y);
		}
	}

	@Override
	public void onAfterDraw(GL10 gl)
	{
		// see if we should draw
		if (mBitmap == null || mTextures == null || mBatch == 0)
			return;

		//  hit test coords
		float halfImgW = mBitmap.getWidth() * mScale * 0.5f;
		float halfImgH = mBitmap.getHeight() * mScale * 0.5f;
		float x0 = mPosition.x - halfImgW;
		float x1 = mPosition.x + halfImgW;
		float y0 = mPosition.y - halfImgH;
		float y1 = mPosition.y + halfImgH;

		// draw
		Native.addQuad(mBatch,
			x0 / mScreenSize.x,
			y0 / mScreenSize.y,
			x1 / mScreenSize.x,
			y1 / mScreenSize.y,
			0xFFFFFFFF);
		// Draws with the bound texture using source-alpha and one-minus-source-alpha blending.
		Native.batchDraw(
			mBatch,
			mTextures[0],
			GL10.GL_SRC_ALPHA,
			GL10.GL_ONE_MINUS_SRC_ALPHA,
			0.0f,
			false,
			GL10.GL_ALWAYS,
			0,
			255,
			0,
			GL10.GL_KEEP,
			GL10.GL_KEEP,
			GL10.GL_KEEP);
	}
}
