/*
 * Float that eases toward a target each update by a fraction of the remaining gap, rate times dt,
 * capped at one.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils;

public class GL2LinearlyDampedValue {

	protected float mValue = 0.0f;
	protected float mTarget = 0.0f;
	protected float mDampCoef = 0.88f;
	
	// the second argument is a damping time, stored as its inverse
	public GL2LinearlyDampedValue(float val, float dampCoef){
		mTarget = val; mValue = val; mDampCoef = 1.0f / dampCoef;
	}
	public GL2LinearlyDampedValue(float val){ mTarget = val; mValue = val; 
	}
	
	public void update(float dt){
		// Rate 4 and dt 0.1 move value 0 to 4 toward target 10; dt 0.5 gives 2, capped to 1,
		// snapping to target.
		float damper = mDampCoef * dt;
		if( damper > 1.0f ){ damper = 1.0f; } // don't overshoot the target
		mValue += (mTarget - mValue ) * damper;
	}
	
	public float get(){ return mValue; }
	public float getTarget(){ return mTarget; }
	public float getDampCoef(){ return mDampCoef; }
	
	public void setDampCoef(float coef){ mDampCoef = coef; }
	public void setTarget(float val, boolean instant){ mTarget = val; if( instant ){ mValue = val; } }
	
}
