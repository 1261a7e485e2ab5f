package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils;

import com.google.gson.annotations.SerializedName;

/**
 * Angle range in degrees. It comes either from JSON min/max, or from set(), which gives a centre
 * and two points; linkAndFinalize() then turns those points into min/max.
 */
public class GL2AngleRange {

	@SerializedName("min") protected float mMin;
	@SerializedName("max") protected float mMax;

	protected transient boolean mFromPoints = false;
	protected transient float mCenterX, mCenterY;
	protected transient float mMinX, mMinY;
	protected transient float mMaxX, mMaxY;
	protected transient boolean mClockwise = true;

	public GL2AngleRange(){}

	public void set(float cx, float cy, float minX, float minY, float maxX, float maxY, boolean clockwise){
		mCenterX = cx; mCenterY = cy;
		mMinX = minX; mMinY = minY;
		mMaxX = maxX; mMaxY = maxY;
		mClockwise = clockwise;
		mFromPoints = true;
	}

	/**
	 * Angles follow the frames: y points down, so a growing angle turns clockwise on screen. The
	 * sweep from min to max is kept in (0, 360] clockwise and [-360, 0) otherwise, so the same
	 * point twice is a full turn. Recomputed from the points on each call, so calling it again is
	 * harmless.
	 */
	public void linkAndFinalize(){
		if( !mFromPoints ) return;
		double minDeg = Math.toDegrees(Math.atan2(mMinY - mCenterY, mMinX - mCenterX));
		double maxDeg = Math.toDegrees(Math.atan2(mMaxY - mCenterY, mMaxX - mCenterX));
		// atan2 gives (-180, 180], so the raw sweep is in (-360, 360) and one wrap is enough.
		double sweep = maxDeg - minDeg;
		if( mClockwise ){ if( sweep <= 0.0 ){ sweep += 360.0; } }
		else { if( sweep >= 0.0 ){ sweep -= 360.0; } }
		mMin = (float) minDeg;
		mMax = (float) (minDeg + sweep);
	}

	public float getDeg(float r){ return mMin + (mMax - mMin) * r; }

}
