package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.Helpers;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * CPU busy share between two calls, from the aggregate "cpu" line of /proc/stat.
 */
public class GL2CPUUsage {

	protected static final String STAT_PATH = "/proc/stat";

	protected long mLastTotal = 0;
	protected long mLastIdle = 0;
	protected float mUsage = 0.0f;

	/**
	 * The first call measures since boot. When the file can't be read (newer Android hides it from
	 * apps) or no time passed, the last value is returned.
	 */
	public float get(){
		String line;
		try( BufferedReader reader = new BufferedReader(new FileReader(STAT_PATH)) ){
			line = reader.readLine();
		} catch (Exception e) {
			return mUsage;
		}
		if( line == null || !line.startsWith("cpu") ){ return mUsage; }

		// cpu user nice system idle iowait irq softirq steal guest guest_nice; guest times are
		// already counted in user and nice, so only the first 8 values are summed.
		String[] parts = line.trim().split("\\s+");
		long total = 0, idle = 0;
		try {
			for( int i = 1; i < parts.length && i <= 8; i++ ){
				long v = Long.parseLong(parts[i]);
				total += v;
				if( i == 4 || i == 5 ){ idle += v; } // idle + iowait
			}
		} catch (NumberFormatException e) {
			return mUsage;
		}

		long deltaTotal = total - mLastTotal;
		long deltaIdle = idle - mLastIdle;
		if( deltaTotal <= 0 ){ return mUsage; }
		mLastTotal = total;
		mLastIdle = idle;
		mUsage = (float)(deltaTotal - deltaIdle) / (float)deltaTotal;
		return mUsage;
	}

}
