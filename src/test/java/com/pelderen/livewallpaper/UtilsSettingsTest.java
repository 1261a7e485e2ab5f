/*
 * Checks that Utils reads the stored preferences, sends each one to Native's static setting
 * fields, and returns the entry label shown for it. It also checks that the hPotter flag is set
 * for every registered engine id. Before each test the fields are set to zeros, true and a hue of
 * -1, so an assertion on a stored value passes only if a send wrote that field.
 * WallpaperPreferences is checked as a value snapshot whose equals and hashCode follow the stored
 * settings.
 */
package com.pelderen.livewallpaper;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelderen.livewallpaper.tb_wallpaper.TBWallpaperService;
import com.pelderen.wallpapers.GLWallpaperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsSettingsTest
{
	private final Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences the send methods read, so values written here reach them.
	 */
	private final SharedPreferences mPrefs = Utils.getSharedPrefs(mContext);

	@Before
	public void clearNative()
	{
		Native.hPotter.clear();
		Native.hue = -1;
		Native.shapeSize = Native.shapeNr = Native.shapeSpeed = Native.fps = Native.autodropNr = Native.colorChangeSpeed = 0;
		Native.touch = Native.scroll = Native.water = Native.autodrop = Native.colorChange = true;
	}

	@Test
	public void storedSettingsReachNativeAndEveryEngine()
	{
		// The numeric settings are stored as strings, the way list preferences store them.
		mPrefs.edit().putString("key_size", "3").putString("key_fps", "60").putString("key_speed", "1")
				.putString("key_hue", "4").putString("key_water_nr", "5").putString("key_speed_acc", "3")
				.putBoolean("key_touch", false).putBoolean("key_scrollable", false).putBoolean("key_water", false)
				.putBoolean("key_autodrop", false).putBoolean("key_autocolor", false).putBoolean("key_hpotter", true)
				.putString("key_nr", "7").commit();
		// Two engines are registered so the hPotter flag can be checked per engine id.
		GLWallpaperService.GLEngine a = engine(), b = engine();
		Utils.createRenderer(mContext, a);
		Utils.createRenderer(mContext, b);
		int idA = Utils.getEngineIdByReferrer(a), idB = Utils.getEngineIdByReferrer(b);

		// A single call sends every setting and sets the hPotter flag for each registered engine.
		Utils.sendSettingsToNative(mContext);

		assertEquals(3, Native.shapeSize);
		assertEquals(60, Native.fps);
		assertEquals(1, Native.shapeSpeed);
		assertEquals(4, Native.hue);
		assertEquals(5, Native.autodropNr);
		assertEquals(3, Native.colorChangeSpeed);
		assertFalse(Native.touch || Native.scroll || Native.water || Native.autodrop || Native.colorChange);
		// an unknown value is rewritten to the one sent
		assertEquals(String.valueOf(Native.shapeNr), mPrefs.getString("key_nr", null));
		assertTrue(Native.hPotter.get(idA));
		assertTrue(Native.hPotter.get(idB));
		assertNotEquals(idA, idB);
		// Frees both slots so later tests in the process find them empty.
		Utils.destroyRendererByReferrer(a);
		Utils.destroyRendererByReferrer(b);
	}

	@Test
	public void sendersReturnEntriesAndHuePresetIsStored()
	{
		// nothing stored: each list's default, whose entry is not the first
		assertEquals("Medium", Utils.sendSizeToNative(mPrefs, mContext));
		assertEquals("Some", Utils.sendNrToNative(mPrefs, mContext));
		assertEquals("Normal", Utils.sendSpeedToNative(mPrefs, mContext));
		assertEquals("30 FPS", Utils.sendFPSToNative(mPrefs, mContext));
		assertEquals("Some drops", Utils.sendAutodropNrToNative(mPrefs, mContext));
		assertEquals("Medium", Utils.sendAutocolorSpeedToNative(mPrefs, mContext));
		// The toggles return their boolean value as "true" or "false".
		assertEquals("true", Utils.sendTouchToggleToNative(mPrefs, mContext));
		assertEquals("true", Utils.sendToggleScrollToNative(mPrefs, mContext));
		assertEquals("true", Utils.sendToggleWaterToNative(mPrefs, mContext));
		assertEquals("true", Utils.sendToggleAutodropToNative(mPrefs, mContext));
		assertEquals("true", Utils.sendToggleAutocolorToNative(mPrefs, mContext));
		assertEquals("false", Utils.sendHPotterToNative(mPrefs, mContext));

		// The preset overload sends the hue and stores it. After the field is reset, getHuePreset
		// reads 3 back and the no-argument overload sends the stored value.
		Utils.sendHueToNative(3, mPrefs, mContext);
		assertEquals(3, Native.hue);
		Native.hue = -1;
		assertEquals(3, Utils.getHuePreset(mPrefs, mContext));
		Utils.sendHueToNative(mPrefs, mContext);
		assertEquals(3, Native.hue);
	}

	@Test
	public void preferencesSnapshotReflectsSettings()
	{
		mPrefs.edit().putString("key_background", "Sport").putString("key_clock", "Chrome").putString("key_hue", "3")
				.putBoolean("key_water", false).putBoolean("key_touch", false).putBoolean("key_hpotter", true).commit();
		// Two snapshots taken from unchanged preferences must be equal and share a hash code.
		Utils.WallpaperPreferences p = Utils.getCurrentWallpaperPreferences(mPrefs, mContext);
		assertEquals("Sport", p.backgroundName);
		assertEquals("Chrome", p.clockHandsName);
		assertEquals(3, p.huePreset);
		assertFalse(p.waterEnabled || p.particlesEnabled);
		assertTrue(p.rainEnabled && p.HPotterEnabled);
		Utils.WallpaperPreferences same = Utils.getCurrentWallpaperPreferences(mPrefs, mContext);
		assertEquals(p, same);
		assertEquals(p.hashCode(), same.hashCode());

		// a drawable id is stored as an int
		mPrefs.edit().putInt("key_background", 7).commit();
		// A background stored as an int is reported as its decimal string, "7".
		Utils.WallpaperPreferences other = Utils.getCurrentWallpaperPreferences(mPrefs, mContext);
		assertEquals("7", other.backgroundName);
		assertNotEquals(p, other);
		assertNotEquals(p.hashCode(), other.hashCode());
		// Restoring the name but changing only the hue still gives an unequal snapshot with a
		// different hash code.
		mPrefs.edit().putString("key_background", "Sport").putString("key_hue", "1").commit();
		other = Utils.getCurrentWallpaperPreferences(mPrefs, mContext);
		assertNotEquals(p, other);
		assertNotEquals(p.hashCode(), other.hashCode());
	}

	private static GLWallpaperService.GLEngine engine()
	{
		// The engine TBWallpaperService creates is a GLEngine.
		return (GLWallpaperService.GLEngine) Robolectric.setupService(TBWallpaperService.class).onCreateEngine();
	}
}
