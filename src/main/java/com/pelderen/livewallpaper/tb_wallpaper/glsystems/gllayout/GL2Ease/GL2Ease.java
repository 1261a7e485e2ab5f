package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Ease;

/**
 * Maps a blend ratio t in 0..1 to an eased ratio, with 0 and 1 kept in place.
 */
public abstract class GL2Ease {

    public abstract float get(float t);
}
