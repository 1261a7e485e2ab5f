/*
 * Serializable saved particle choice: a name and its list of image strings.
 */
package com.pelderen.livewallpaper.tb_wallpaper.settings;

import java.io.Serializable;
import java.util.List;

public class Particle implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String name;
	public List<String> imageList;
}
