package com.pelderen.livewallpaper.tb_wallpaper.settings;

import java.io.Serializable;

/**
 * A hand on the background: type names the var that turns it, x and y are its centre, and the
 * min and max points are where it points at 0 and at 1.
 */
public class DashboardGauge implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String type;
	public float x;
	public float y;
	public float minX;
	public float minY;
	public float maxX;
	public float maxY;
	public boolean anticlockwise;
}
