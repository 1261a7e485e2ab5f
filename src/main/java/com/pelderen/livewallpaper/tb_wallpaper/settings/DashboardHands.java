package com.pelderen.livewallpaper.tb_wallpaper.settings;

import java.io.Serializable;

public class DashboardHands implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Size and pivot of a hand image, in its pixels.
	 */
	public static class Hand implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public float w;
		public float h;
		public float x;
		public float y;
	}

	public String name;
	public Hand big;
	public Hand small;
}
