/*
 * Robolectric tests for GL2GlobalVarPool. Each update reads the clock, the ActivityManager memory
 * info and the last sticky battery broadcast into named vars. Battery charging eases toward a
 * target set by the plug type, and a static override can replace the battery level. A
 * low-frequency thread shared by all pools samples CPU usage every 4 s; the test finds that
 * thread's Robolectric looper and steps its clock. The statics these tests change are reset after
 * each test, so later tests start from the same settings.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GL2GlobalVarPoolTest
{
	private final Application mApp = RuntimeEnvironment.getApplication();

	@After
	public void resetStatics()
	{
		GL2GlobalVarPool.setBatteryUsageOverride(-1f);
		GL2GlobalVarPool.setTimeQuantified(true);
	}

	private void battery(int status, int plugged)
	{
		// The broadcast is sticky, so the pool reads it whenever it next updates. Level 30 of
		// scale 120 gives 0.25, and 315 tenths of a degree give 31.5.
		mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30)
				.putExtra(BatteryManager.EXTRA_SCALE, 120).putExtra(BatteryManager.EXTRA_STATUS, status)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));
	}

	private static float v(GL2VarPool pool, String name)
	{
		return pool.get(name, null).get();
	}

	private static float[] time(Calendar c)
	{
		// Shares built from whole seconds; for example 15:30:45 gives 0.75, 0.5125, 0.2927 and
		// 0.6464.
		float s = c.get(Calendar.SECOND) / 60f, m = (c.get(Calendar.MINUTE) + s) / 60f;
		return new float[]{s, m, (c.get(Calendar.HOUR) + m) / 12f, (c.get(Calendar.HOUR_OF_DAY) + m) / 24f};
	}

	@Test
	public void updateSetsTimeMemoryAndBatteryVars()
	{
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		mi.availMem = 1L << 30;
		mi.totalMem = 4L << 30;
		// 1 GiB free of 4 GiB, so memUsage should read 0.75.
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
		GL2GlobalVarPool pool = new GL2GlobalVarPool(mApp);
		pool.update(0.016f);
		// no battery intent yet: the battery vars keep their start values
		assertEquals(0.5f, pool.getBatteryLevel(), 0f);

		battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		long t0 = System.currentTimeMillis();
		Calendar c0 = Calendar.getInstance();
		pool.update(0.016f);
		Calendar c1 = Calendar.getInstance();
		// c0 and c1 bracket the update's clock read, since a second may tick between them.
		long t1 = System.currentTimeMillis();
		assertEquals(0.75f, v(pool, "memUsage"), 1e-6f);
		assertEquals(0.25f, pool.getBatteryLevel(), 1e-6f);
		// 31.5 degrees divided by 45.
		assertEquals(31.5f / 45, v(pool, "batteryTemperature"), 1e-5f);
		// the update read one instant between c0 and c1
		float[] got = {v(pool, "seconds"), v(pool, "minutes"), v(pool, "hours"), v(pool, "hours24")};
		assertTrue(Arrays.equals(got, time(c0)) || Arrays.equals(got, time(c1)));
		// tick's milliseconds within the second must match, modulo 1000, a clock reading taken
		// between t0 and t1.
		assertTrue(Math.floorMod(Math.round(v(pool, "tick") * 1000) - t0, 1000) <= t1 - t0);

		GL2GlobalVarPool.setTimeQuantified(false);
		pool.update(0.016f);
		float frac = v(pool, "seconds") * 60 - v(pool, "tick");
		// With quantifying off, seconds * 60 and tick differ by a whole number, so seconds keeps
		// tick's fraction of a second.
		assertEquals(Math.round(frac), frac, 1e-3f);
	}

	@Test
	public void chargingEasesToPlugTargetAndOverrideWins()
	{
		GL2GlobalVarPool pool = new GL2GlobalVarPool(mApp);
		battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
		// the damper steps before the new target is read, so the first update stays at 0
		pool.update(0.5f);
		pool.update(0.5f);
		// After one 0.5 s step toward the AC target of 1, the value is 0.44.
		assertEquals(0.88f * 0.5f, pool.getBatteryCharging(), 1e-6f);
		pool.update(10f);
		// A 10 s step reaches the target exactly.
		assertEquals(1f, pool.getBatteryCharging(), 0f);
		battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
		// Two updates again, because the first still steps toward the old target; USB gives 0.5.
		pool.update(10f);
		pool.update(10f);
		assertEquals(0.5f, pool.getBatteryCharging(), 0f);
		battery(BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_PLUGGED_USB);
		// Discharging gives 0 even though USB is still plugged in.
		pool.update(10f);
		pool.update(10f);
		assertEquals(0f, pool.getBatteryCharging(), 0f);

		GL2GlobalVarPool.setBatteryUsageOverride(0.9f);
		pool.update(0f);
		assertEquals(0.9f, pool.getBatteryLevel(), 0f);
		// An override of 0 falls back to the measured 0.25.
		GL2GlobalVarPool.setBatteryUsageOverride(0f);
		pool.update(0f);
		assertEquals(0.25f, pool.getBatteryLevel(), 1e-6f);
	}

	@Test
	public void cpuUsageIsSampledEvery4sForEveryPool() throws IOException
	{
		// an earlier test's thread may have had its looper quit
		GL2GlobalVarPool.mLowFreqThread = null;
		// Two pools, to show that they share one sample.
		GL2GlobalVarPool a = new GL2GlobalVarPool(mApp), b = new GL2GlobalVarPool(mApp);
		// wait, 5 s at most, for the thread to post its first round
		long deadline = System.currentTimeMillis() + 5000;
		Looper looper = null;
		// Busy-waits until the thread's looper exists and holds a message, failing after 5 s.
		while (looper == null || ((ShadowPausedMessageQueue) shadowOf(looper.getQueue())).internalGetSize() == 0)
		{
			assertTrue("no round posted", System.currentTimeMillis() < deadline);
			for (Looper l : ShadowLooper.getAllLoopers())
				if (l.getThread() == GL2GlobalVarPool.mLowFreqThread)
					looper = l;
		}
		// At 3999 ms the sample has not run, so the target keeps its start value of 0.5.
		shadowOf(looper).idleFor(Duration.ofMillis(3999));
		assertEquals(0.5f, a.mCPUUsageDamped.getTarget(), 0f);
		shadowOf(looper).idleFor(Duration.ofMillis(1));
		// the thread's first sample is the busy share since boot: all but idle and iowait of the
		// first eight times of /proc/stat's cpu line, which move little in a moment
		String[] times = Files.readAllLines(Paths.get("/proc/stat")).get(0).trim().split("\\s+");
		long total = 0;
		// Fields 1 to 8 follow the cpu label; fields 4 and 5 are idle and iowait.
		for (int i = 1; i <= 8; i++)
			total += Long.parseLong(times[i]);
		float cpu = a.mCPUUsageDamped.getTarget();
		assertEquals(1 - (float) (Long.parseLong(times[4]) + Long.parseLong(times[5])) / total, cpu, 1e-2f);
		// b got the same sample as a.
		assertEquals(cpu, b.mCPUUsageDamped.getTarget(), 0f);
		a.update(10f);
		// A 10 s update moves the damped var all the way to the target.
		assertEquals(cpu, v(a, "cpuUsage"), 0f);
	}
}
