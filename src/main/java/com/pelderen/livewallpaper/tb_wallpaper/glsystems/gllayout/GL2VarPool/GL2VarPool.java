package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool;

import java.util.HashMap;
import java.util.Map;

/**
 * Vars by name. Lookups fall back to a second pool, so a local pool can see the global one.
 */
public class GL2VarPool {

	/**
	 * Built in the field initializer, because subclasses declare vars in their own field
	 * initializers, which run right after this one.
	 */
	protected final Map<String, GL2VarFloat> mVars = new HashMap<String, GL2VarFloat>();

	public GL2VarPool(){}

	/**
	 * An existing var is returned as it is: value only seeds a new var.
	 */
	public GL2VarFloat declare(String name, float value){
		GL2VarFloat var = mVars.get(name);
		if( var == null ){ var = new GL2VarFloat(value); mVars.put(name, var); }
		return var;
	}

	/**
	 * This pool wins over other. other may be null; null is returned when neither has the name.
	 */
	public GL2VarFloat get(String name, GL2VarPool other){
		GL2VarFloat var = mVars.get(name);
		if( var == null && other != null ){ var = other.get(name, null); }
		return var;
	}

}
