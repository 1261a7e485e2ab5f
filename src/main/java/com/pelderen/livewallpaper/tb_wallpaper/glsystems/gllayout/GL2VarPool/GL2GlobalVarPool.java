package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils.GL2LinearlyDampedValue;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.Helpers.GL2CPUUsage;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Pool of global vars refreshed each frame. CPU usage is sampled every 4 s by one background
 * thread shared by all instances.
 */
public class GL2GlobalVarPool extends GL2VarPool {

	///////////////////////////////
	// CONFIGURATION
	///////////////////////////////
	
	// Battery
	protected static final float TEMP_MIN = 0.0f; 
	/**
	 * 0 to 45 degrees maps to 0..1 with no clamp, so 50 degrees gives about 1.11.
	 */
	protected static final float TEMP_MAX = 45.0f; 
	
	// Frequencies at which global GlobalVarPool vars should be update.
	protected static final long LOW_FREQ_UPDATE_MS = 4000; // low-mid frequency update (include cpu usage)
	
	///////////////////////////////
	// [END] CONFIGURATION
	///////////////////////////////
	
	static protected LowFreqUpdateThread mLowFreqThread = null;

	final protected GL2VarFloat mOne = declare("one", 1.0f);
	final protected GL2VarFloat mZero = declare("zero", 0.0f);
	
	// time units
	final protected GL2VarFloat mTick = declare("tick", 0.0f); // ranges in [0, 1)
	final protected GL2VarFloat mSeconds = declare("seconds", 0.0f); // ranges in [0, 1] (and continuously moves if not in quantized mode)
	final protected GL2VarFloat mMinutes = declare("minutes", 0.0f); // ranges in [0, 1] (and continuously moves if not in quantized mode)
	final protected GL2VarFloat mHours = declare("hours", 0.0f); // ranges in [0, 1] (12 hours representation) (and continuously moves if not in quantized mode)
	final protected GL2VarFloat mHours24 = declare("hours24", 0.0f); // ranges in [0, 1] (24 hours representation) (and continuously moves if not in quantized mode)
	static protected boolean mIsTimeQuantified = true; // if true then some update of the time values will be "quantified" (seconds will not have the 60 ticks per second)
	// system
	final protected GL2VarFloat mCPUUsageVar = declare("cpuUsage", 0.5f); // follows the damped CPU usage
	/**
	 * Eases at the default rate 0.88. Only its target is set from the background thread.
	 */
	final protected GL2LinearlyDampedValue mCPUUsageDamped = new GL2LinearlyDampedValue(0.5f); // damped value ... target set under low frequency thread
	final protected GL2VarFloat mMemUsageVar = declare("memUsage", 0.5f);
	/// battery
	static protected float mBatteryUsageOverride = -1.0f; // if zero or less the normal value will be used ... when active this value overrides normal value
	final protected GL2VarFloat mBatteryUsage = declare("batteryUsage", 0.5f);
	final protected GL2LinearlyDampedValue mBatteryChargingDamped = new GL2LinearlyDampedValue(0.0f);
	final protected GL2VarFloat mBatteryCharging = declare("batteryCharging", 0.0f);
	final protected GL2VarFloat mBatteryTemperature = declare("batteryTemperature", 0.5f);
	
	/// Context
	protected Context mContext = null;
	
	public GL2GlobalVarPool(Context context){ super();
		mContext = context; // copy context
		// create low frequent update thread or add target pool into it
		if( mLowFreqThread == null ){ mLowFreqThread = new LowFreqUpdateThread(); mLowFreqThread.start(); }
		mLowFreqThread.addTarget(this);
	}
	
	static public boolean isTimeQuantified(){ return mIsTimeQuantified; }
	static public void setTimeQuantified(boolean quantified){ mIsTimeQuantified = quantified; }
	
	static public void setBatteryUsageOverride(float usage){ mBatteryUsageOverride = usage; } // set to 0 or less to not override it
	
	public void update(float time){
		
		// CPU usage is only eased here with frame time. New targets arrive through setCPUUsage.
		mCPUUsageDamped.update(time); mCPUUsageVar.set(mCPUUsageDamped.get());
		
		/// Memory Usage
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Fraction of memory in use. For example, 1 GB available of 4 GB gives 0.75.
		activityManager.getMemoryInfo(mi); double memUsage = 1.0 - (double) mi.availMem / mi.totalMem;
		mMemUsageVar.set((float) memUsage);
		
		/// Battery Usage
		// damp battery charging var
		mBatteryChargingDamped.update(time);
		// get battery data
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// With a null receiver this returns the last sticky ACTION_BATTERY_CHANGED intent and
		// registers nothing. It is null if none exists.
		Intent batteryStatus = mContext.registerReceiver(null, ifilter);
		if( batteryStatus != null ){
			// status of charging
			int status = batteryStatus.getIntExtra( BatteryManager.EXTRA_STATUS, -1 );
			// Charging on AC targets 1. Any other plug value targets 0.5, and not charging targets
			// 0. The damper eases between them.
			if( status == BatteryManager.BATTERY_STATUS_CHARGING ){ // charging of not
				int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
				if( plugged == BatteryManager.BATTERY_PLUGGED_AC ){
					mBatteryChargingDamped.setTarget(1.0f, false);
				} else {
					mBatteryChargingDamped.setTarget(0.5f, false);
				}
			} else { mBatteryChargingDamped.setTarget(0.0f, false); }
			mBatteryCharging.set( mBatteryChargingDamped.get() );
			// level
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			float usage = level / (float)scale;
			// The override wins whenever it is above 0.
			if( mBatteryUsageOverride > 0.0f ){ mBatteryUsage.set(mBatteryUsageOverride); } else { mBatteryUsage.set(usage); }
			// Temperature
			int temp = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
			// EXTRA_TEMPERATURE is in tenths of a degree. For example, 312 gives 31.2 degrees and
			// about 0.69.
			float celsiusTemp = temp * 0.1f;
			float valTemp = (celsiusTemp-TEMP_MIN) / (TEMP_MAX-TEMP_MIN); // maps the normal temperature range to [0, 1]
			mBatteryTemperature.set(valTemp);
		}
		
		/// Time units
		Calendar now = Calendar.getInstance();
		// computer "tick" value (using the current milliseconds ...)
		float currentTick = (System.currentTimeMillis() % 1000) / 1000.0f;
		mTick.set(currentTick);
		// seconds
		float currentSeconds = (now.get(Calendar.SECOND) + ( mIsTimeQuantified ? 0.0f : currentTick )) / 60.0f;
		mSeconds.set(currentSeconds);
		// Each unit carries the fraction of the smaller one. For example, 10:30:15 quantized gives
		// seconds 0.25 and minutes (30 + 0.25) / 60 = 0.504.
		float currentMinutes = (now.get(Calendar.MINUTE) + currentSeconds) / 60.0f;
		mMinutes.set(currentMinutes);
		// Calendar.HOUR runs 0-11. For example, 14:30 gives (2 + 0.5) / 12 = 0.208 here and (14 +
		// 0.5) / 24 = 0.604 for hours24.
		float currentHours = (now.get(Calendar.HOUR) + currentMinutes) / 12.0f;
		mHours.set(currentHours);
		float currentHours24 = (now.get(Calendar.HOUR_OF_DAY) + currentMinutes) / 24.0f;
		mHours24.set(currentHours24);
		
	}
	
	/**
	 * Runs on the low-frequency thread and only moves the target.
	 */
	protected void setCPUUsage(float usage){ mCPUUsageDamped.setTarget(usage, false); }
	
	/// BATTERY STATUS 
	public float getBatteryLevel(){ return mBatteryUsage.get(); }
	public float getBatteryCharging(){ return mBatteryCharging.get(); }
	
	// Thread for low frequency update of pool vars
	static class LowFreqUpdateThread extends Thread {
		
		protected Runnable mLowFreqRunnable;
		/**
		 * Weak references so the shared thread does not keep pools alive. Collected pools are
		 * skipped. Pools are added from other threads while this one loops over the list.
		 */
		protected List<WeakReference<GL2GlobalVarPool>> mWeakRef2GlobalVarPools = new CopyOnWriteArrayList<WeakReference<GL2GlobalVarPool>>();
		
		
		protected final GL2CPUUsage mCPUUsage = new GL2CPUUsage();
		
		public LowFreqUpdateThread(){ super(); }
		
		void addTarget(GL2GlobalVarPool globalGL2VarPool){ mWeakRef2GlobalVarPools.add(new WeakReference<GL2GlobalVarPool>(globalGL2VarPool)); }
		
		@Override
		public void run(){
			
			// Gives this thread its own message queue, so the Handler posts to this thread, not
			// the main one.
			Looper.prepare();
			final Handler handler = new Handler();
			
			mLowFreqRunnable = new Runnable(){
				@Override
				public void run(){
					
					// One CPU sample per round, shared by every live pool.
					float cpuUsage = mCPUUsage.get();
					for( WeakReference<GL2GlobalVarPool> ref : mWeakRef2GlobalVarPools ){
						GL2GlobalVarPool pool = ref.get();
						if( pool != null ){
							pool.setCPUUsage(cpuUsage); 
						}
					}
					
					// Reposting keeps the cycle going. Each delay counts from the end of the
					// previous round.
					handler.postDelayed(mLowFreqRunnable, LOW_FREQ_UPDATE_MS);
				}
			};
			
			handler.postDelayed(mLowFreqRunnable, LOW_FREQ_UPDATE_MS);
			// Blocks here for the thread's lifetime, processing the posted runnable.
			Looper.loop();
		}
		
	}
	
	
}
