package com.pelderen.livewallpapers.structs;

import java.io.Serializable;

/**
 * Pixels handed to the native renderer: w * h RGBA bytes, and the names of the particle systems
 * that the texture feeds.
 */
public class Texture implements Serializable
{
	private static final long serialVersionUID = 1L;

	public byte[] data;
	public int w;
	public int h;
	public String[] psNames;
}
