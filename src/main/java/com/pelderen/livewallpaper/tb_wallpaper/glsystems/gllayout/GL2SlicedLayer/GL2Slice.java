/*
 * Describes one rectangular region of a layer's texture, read from JSON with pixel position, size
 * and an absolute pivot, plus a frame kept in normalized map space. Linking stores the layer,
 * makes the pivot relative to the slice origin, expands the frame and hands that same frame to the
 * variable modifier and the anim packages. A package named with the default name is auto-selected.
 * Each update resets the frame, lets the modifiers write into it, then expands it into map space
 * again. Without modifiers, the frame keeps the value computed at link time.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2SlicedLayer;

import com.google.gson.annotations.SerializedName;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Frame.GL2ExpandedFrame;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2FrameModifiers.GL2AnimPackageModifier;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2FrameModifiers.GL2VarModifier;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2KeyFrames.GL2KeyFramesContainer;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import java.util.List;

public class GL2Slice
{
	@SerializedName("name")
	protected String mName;

	@SerializedName("x")
	protected float mX;

	@SerializedName("y")
	protected float mY;

	@SerializedName("width")
	protected float mWidth;

	@SerializedName("height")
	protected float mHeight;

	@SerializedName("pivotX")
	protected float mPivotX;

	@SerializedName("pivotY")
	protected float mPivotY;

	@SerializedName("applyVars")
	protected GL2VarModifier mVarModifier;

	@SerializedName("applyAnimPackages")
	protected List<GL2AnimPackageModifier> mAnimPackages;

	/**
	 * Only this package is applied in update. It stays null until a default-named package is
	 * linked or setAnimPackage selects one.
	 */
	protected transient GL2AnimPackageModifier mCurrentAnimPackage;

	/**
	 * The modifiers receive this instance in linkAndFinalize and write into it directly.
	 */
	protected GL2ExpandedFrame mMapExpandedFrame = new GL2ExpandedFrame();

	protected transient GL2Layer mLayer;

	public GL2Layer getLayer()
	{
		return mLayer;
	}

	public String getName()
	{
		return mName;
	}

	public float getX()    {return mX;}

	public float getY()    {    return mY;}

	public float getWidth()    {    return mWidth;}

	public float getHeight()    {    return mHeight;}

	public float getPivotX()    {    return mPivotX;}

	public float getPivotY()    {    return mPivotY;}

	public GL2ExpandedFrame getMapExpandedFrame()
	{
		return mMapExpandedFrame;
	}

	/**
	 * pivotX and pivotY are given in absolute layer pixels, as in JSON, because linkAndFinalize
	 * subtracts x and y again. mLayer must already be set, since expansion reads the layer's
	 * reciprocals.
	 */
	public void set(float x, float y, float width, float height, float pivotX, float pivotY)
	{
		mX = x;
		mY = y;
		mWidth = width;
		mHeight = height;
		mPivotX = pivotX;
		mPivotY = pivotY;

		// New values, recompute texture region from a reset frame, as update does
		mMapExpandedFrame.reset();
		linkAndFinalize(mLayer);
	}

	/**
	 * Example with a layer 512 wide, x = 128, width 64 and relative pivot 32: the frame's X is
	 * multiplied by 1/512, the X axis is scaled by 64/512 = 0.125, and accX adds (32 + 128)/512 =
	 * 0.3125.
	 */
	protected void expandMapFrame()
	{
		// Convert world coordinates to map space
		mMapExpandedFrame.setX(mMapExpandedFrame.getX() * mLayer.getOOWidth());
		mMapExpandedFrame.setY(mMapExpandedFrame.getY() * mLayer.getOOHeight());

		// Apply slice local frame
		mMapExpandedFrame.expand(mPivotX * mLayer.getOOWidth(), mPivotY * mLayer.getOOHeight(), 1.0f, 1.0f);
		mMapExpandedFrame.getXAxis().scale(mWidth * mLayer.getOOWidth());
		mMapExpandedFrame.getYAxis().scale(mHeight * mLayer.getOOHeight());
		mMapExpandedFrame.accX((mPivotX + mX) * mLayer.getOOWidth());
		mMapExpandedFrame.accY((mPivotY + mY) * mLayer.getOOHeight());
	}

	public void linkAndFinalize(GL2Layer layer)
	{
		// Store layer reference
		mLayer = layer;

		// Make pivot relative to slice origin
		mPivotX -= mX;
		mPivotY -= mY;

		expandMapFrame();
	}

	public void linkAndFinalize(GL2Layer layer, GL2VarPool localVarPool, GL2VarPool globalVarPool, List<GL2KeyFramesContainer> keyFramesContainers)
	{
		linkAndFinalize(layer);

		if (mVarModifier != null)
		{
			// Modifiers share mMapExpandedFrame, so their writes land in the frame that update
			// later expands.
			mVarModifier.linkAndFinalize(mMapExpandedFrame, localVarPool, globalVarPool, keyFramesContainers);
		}

		if (mAnimPackages != null)
		{
			for (GL2AnimPackageModifier animPackage : mAnimPackages)
			{
				animPackage.linkAndFinalize(mMapExpandedFrame, localVarPool, globalVarPool, keyFramesContainers);

				// Default animation behavior -> if we have a slice with a default named anim package then it is selected automatically
				if (GL2AnimPackageModifier.DEFAULT_NAME.equals(animPackage.getName()))
				{
					mCurrentAnimPackage = animPackage;
				}
			}
		}
	}

	/**
	 * The order matters: reset, then variable modifiers, then the current anim package, then
	 * expansion into map space.
	 */
	public void update(float timeSec)
	{
		// Are there any modifiers?
		if (mVarModifier != null || mCurrentAnimPackage != null)
		{
			mMapExpandedFrame.reset();

			// Variable modifiers
			if (mVarModifier != null)
			{
				mVarModifier.apply(timeSec);
			}

			// Animation modifiers
			if (mCurrentAnimPackage != null)
			{
				mCurrentAnimPackage.apply(timeSec);
			}

			expandMapFrame();
		}
	}

	public void resetTime() {
		if (mCurrentAnimPackage != null) {
			mCurrentAnimPackage.resetTime();
		}
	}

	public boolean isTimeAnimFinished() {
		// Returns true when no package is selected.
		return (mCurrentAnimPackage == null || mCurrentAnimPackage.isTimeAnimFinished());
	}

	/**
	 * An unknown name, or a slice without packages, leaves the current package unchanged.
	 * animPackageName must not be null.
	 */
	public void setAnimPackage(String animPackageName, boolean resetTime) {
		if (mAnimPackages != null) {
			for (GL2AnimPackageModifier animPackage : mAnimPackages) {
				if (animPackageName.equals(animPackage.getName())) {
					mCurrentAnimPackage = animPackage;

					if (resetTime) {
						mCurrentAnimPackage.resetTime();
					}

					return;
				}
			}
		}
	}
}
