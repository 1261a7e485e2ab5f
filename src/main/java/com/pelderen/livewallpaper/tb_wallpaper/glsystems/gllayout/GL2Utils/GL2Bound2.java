/*
 * Axis-aligned 2D bounding box that grows to enclose added points or boxes and answers
 * edge-inclusive containment and overlap tests.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils;

import com.google.gson.annotations.SerializedName;

public class GL2Bound2 {
	
	@SerializedName("min") public GL2Point2 min;
	@SerializedName("max") public GL2Point2 max;

	/**
	 * Starts inverted (min at +MAX, max at -MAX) so the first add sets both corners; e.g. add(2,3)
	 * then add(5,1) gives min (2,1), max (5,3), width 3.
	 */
	public GL2Bound2(){ min = new GL2Point2(Float.MAX_VALUE, Float.MAX_VALUE); max = new GL2Point2(-Float.MAX_VALUE, -Float.MAX_VALUE); }

	public float getWidth(){ return max.x - min.x; }
	public float getHeight(){ return max.y - min.y; }

	public void set(GL2Bound2 b){ min.set(b.min); max.set(b.max); }

	public void add(GL2Point2 p){ if( p.x > max.x ){ max.x = p.x; } if( p.x < min.x ){ min.x = p.x; } if( p.y > max.y ){ max.y = p.y; } if( p.y < min.y ){ min.y = p.y; } }
	public void add(float x, float y){ if( x > max.x ){ max.x = x; } if( x < min.x ){ min.x = x; } if( y > max.y ){ max.y = y; } if( y < min.y ){ min.y = y; } }
	/**
	 * Merging a box needs only its two corners, since every point inside it lies between them.
	 */
	public void add(GL2Bound2 b){ add(b.min); add(b.max); }

	public void reset(){ min.x = min.y = Float.MAX_VALUE; max.x = max.y = -Float.MAX_VALUE; }

	public boolean contains(float x, float y){ if( x < min.x || x > max.x || y < min.y || y > max.y ) return false; return true; }
	public boolean contains(GL2Point2 p){ return contains(p.x, p.y); }

	public boolean intersects(GL2Bound2 b){ if( b.min.x > max.x || b.max.x < min.x ) return false; if( b.min.y > max.y || b.max.y < min.y ) return false; return true; }

	// scales the bound around its center
	public void inflate(float sx, float sy){
		float cx = (max.x + min.x) * 0.5f, cy = (max.y + min.y) * 0.5f;
		// Each edge moves by its offset from the center times the factor: min.x 0, max.x 10, sx 2
		// gives -5 and 15.
		min.x = (min.x-cx)*sx + cx; max.x = (max.x-cx)*sx + cx; min.y = (min.y-cy)*sy + cy; max.y = (max.y-cy)*sy + cy;
	}
	
}
