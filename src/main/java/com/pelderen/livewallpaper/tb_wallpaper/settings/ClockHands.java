/*
 * Serializable positions of the hour, minute and second hands, one Vec2 each.
 */
package com.pelderen.livewallpaper.tb_wallpaper.settings;

import com.pelderen.livewallpaper.Vec2;

import java.io.Serializable;

public class ClockHands implements Serializable
{
	private static final long serialVersionUID = 1L;

	public Vec2 hour;
	public Vec2 minute;
	public Vec2 second;
}
