package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool;

/**
 * A named float shared by reference: everyone linked to the same var sees each set().
 */
public class GL2VarFloat {

	protected float mValue;

	public GL2VarFloat(float value){ mValue = value; }

	public float get(){ return mValue; }
	public void set(float value){ mValue = value; }

}
