/*
 * Serializable float pair that holds the position of each clock hand.
 */
package com.pelderen.livewallpaper;

import java.io.Serializable;

public class Vec2 implements Serializable
{
	private static final long serialVersionUID = 1L;

	public float x;
	public float y;
}
