/*
 * Mutable 2D point read from JSON x and y. scale multiplies both in place, so (2, 3) scaled by 0.5
 * gives (1, 1.5).
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils;

import com.google.gson.annotations.SerializedName;

public class GL2Point2 {

	@SerializedName("x") public float x;
	@SerializedName("y") public float y;

	public GL2Point2(float x, float y){ this.x = x; this.y = y; }

	public void set(float x, float y){ this.x = x; this.y = y; }
	public void set(GL2Point2 p){ x = p.x; y = p.y; }

	public void scale(float s){ x *= s; y *= s; }

}
