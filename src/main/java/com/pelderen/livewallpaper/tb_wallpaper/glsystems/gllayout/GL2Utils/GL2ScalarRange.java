package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils;

import com.google.gson.annotations.SerializedName;

public class GL2ScalarRange {

	@SerializedName("min") protected float mMin;
	@SerializedName("max") protected float mMax;

	/**
	 * r is not clamped, so ratios outside 0..1 extrapolate past min and max.
	 */
	public float get(float r){ return mMin + (mMax - mMin) * r; }

}
