/*
 * Checks how Utils turns drawables into Textures, hands them to Native's static fields, and writes
 * them to and reads them back from app storage, all under Robolectric. The setup method nulls
 * Native's customization fields before each test, so assertSame and assertNull see only that
 * test's calls. The particle tests use one layout: manual images at the start of
 * Native.particleImages, auto images at its end, and particleManualCount marking where they split.
 * ConfigUtils.changeParticleImages seeds that layout before each change or restore. The helpers
 * build one-row, single-colour bitmaps, so a texture's data holds four bytes per pixel of width.
 */
package com.pelderen.livewallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Pair;

import com.pelderen.livewallpaper.tb_wallpaper.settings.Background;
import com.pelderen.livewallpaper.tb_wallpaper.settings.ClockHands;
import com.pelderen.livewallpaper.tb_wallpaper.settings.Particle;
import com.pelderen.livewallpapers.structs.Texture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import theme.goscrenlock.jiubang.com.lwp_native.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class UtilsCustomizationTest
{
	/**
	 * Robolectric's application supplies the resources for the drawables and the storage that the
	 * save and load calls use.
	 */
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Before
	public void clearNative()
	{
		// Without this reset, a field left set by an earlier test could satisfy an assertion that
		// this test's own call never earned.
		Native.background = null;
		Native.particleImages = null;
		Native.clockHands = null;
		Native.clockPositions = null;
	}

	@Test
	public void backgroundIsSentSavedAndLoaded()
	{
		// A 2x1 bitmap gives w = 2 and eight data bytes, one four-byte group per pixel.
		Texture texture = Utils.changeBackground(mContext, drawable(2, 0xFF11AA11));
		assertSame(texture, Native.background);
		assertEquals(2, texture.w);
		// red equals blue here: Skia's pixel byte order differs between Android and the host
		assertArrayEquals(new byte[]{0x11, -86, 0x11, -1, 0x11, -86, 0x11, -1}, texture.data);

		Background background = new Background();
		background.name = "Sport";
		// Saving a Background object also records its name as the selected background, and loading
		// it sets the current background object.
		Utils.saveBackground(mContext, background, texture);
		Pair<Texture, Object> loaded = Utils.loadBackground(mContext);
		assertArrayEquals(texture.data, loaded.first.data);
		assertEquals("Sport", ((Background) loaded.second).name);
		assertEquals("Sport", Utils.getSelectedBackground(mContext));
		assertSame(loaded.second, Utils.getCurrentBackgroundObject());

		// Saving a drawable id instead of an object stores no texture: the load pairs null with
		// the id and clears the current background object.
		Utils.saveBackground(mContext, R.drawable.dashboard_background, texture);
		loaded = Utils.loadBackground(mContext);
		assertNull(loaded.first);
		assertEquals(R.drawable.dashboard_background, loaded.second);
		assertNull(Utils.getCurrentBackgroundObject());
	}

	@Test
	public void particleImagesAreLaidOutInTheirBlock()
	{
		// Seeds three slots with two manual, leaving one auto slot. Changing the auto images to
		// two then gives 2 manual + 2 auto = 4 slots, with the new images at indexes 2 and 3.
		// data[1] is the green byte: 0 for black, 0xFF (read as -1) for green.
		ConfigUtils.changeParticleImages(new Texture[3], 2);
		Texture[] auto = Utils.changeAutoParticleImages(new BitmapDrawable[]{drawable(1, 0xFF000000), drawable(1, 0xFF00FF00)});
		assertSame(auto, Native.particleImages);
		assertEquals(2, Native.particleManualCount);
		assertEquals(4, auto.length);
		assertNull(auto[1]);
		assertEquals(0, auto[2].data[1]);
		assertEquals(-1, auto[3].data[1]);

		// the auto count is now 2
		Texture[] manual = Utils.changeManualParticleImages(new BitmapDrawable[]{drawable(1, 0xFF00FF00)});
		assertSame(manual, Native.particleImages);
		assertEquals(1, Native.particleManualCount);
		assertEquals(3, manual.length);
		assertEquals(-1, manual[0].data[1]);
		assertNull(manual[1]);

		// Unified images keep the manual count at 2, and each one is tagged for both particle
		// systems.
		Texture[] unified = Utils.changeUnifiedParticleImages(new BitmapDrawable[]{drawable(1, 0xFFFF0000), drawable(1, 0xFF00FF00)});
		assertSame(unified, Native.particleImages);
		assertEquals(2, Native.particleManualCount);
		assertArrayEquals(new String[]{ConfigUtils.PS_AUTO, ConfigUtils.PS_MANUAL}, unified[1].psNames);
	}

	@Test
	public void defaultParticlesAreRestoredInTheirBlock()
	{
		// Four slots with three manual leave one auto slot. Restoring the default auto images
		// gives 3 + 2 = 5 slots, with the defaults at indexes 3 and 4.
		ConfigUtils.changeParticleImages(new Texture[4], 3);
		Utils.restoreAutoParticleImages(mContext);
		assertEquals(3, Native.particleManualCount);
		assertEquals(5, Native.particleImages.length);
		assertNull(Native.particleImages[2]);
		assertEquals(ConfigUtils.PS_AUTO, Native.particleImages[3].psNames[0]);
		assertEquals(ConfigUtils.PS_AUTO, Native.particleImages[4].psNames[0]);

		// the auto count is now 2
		Utils.restoreManualParticleImages(mContext);
		assertEquals(2, Native.particleManualCount);
		assertEquals(4, Native.particleImages.length);
		assertEquals(ConfigUtils.PS_MANUAL, Native.particleImages[0].psNames[0]);
		assertEquals(ConfigUtils.PS_MANUAL, Native.particleImages[1].psNames[0]);
		assertNull(Native.particleImages[2]);
		assertNull(Native.particleImages[3]);

		// The default unified images keep the manual count of 2, and a default image is 32 px
		// wide.
		Utils.restoreUnifiedParticleImages(mContext);
		assertEquals(2, Native.particleManualCount);
		assertEquals(ConfigUtils.PS_MANUAL, Native.particleImages[1].psNames[0]);
		assertEquals(ConfigUtils.PS_AUTO, Native.particleImages[2].psNames[0]);
		assertEquals(32, Native.particleImages[3].w);
	}

	@Test
	public void particlesAreSavedAndLoaded()
	{
		// Distinct colours let the data comparisons tell the two textures apart.
		Texture a = texture(0xFF0000FF), b = texture(0xFF00FF00);
		Particle particle = new Particle();
		particle.name = "Snow";
		particle.imageList = Arrays.asList("a.png", "b.png");

		// auto textures sit at the end of the array, manual ones at its start
		Utils.saveAutoParticle(mContext, particle, new Texture[]{null, a, b});
		// Loading returns only the auto block, here two textures, in array order.
		Pair<Texture[], Particle> loaded = Utils.loadAutoParticle(mContext);
		assertEquals(2, loaded.first.length);
		assertArrayEquals(a.data, loaded.first[0].data);
		assertArrayEquals(b.data, loaded.first[1].data);
		assertEquals("Snow", loaded.second.name);
		assertEquals(particle.imageList, loaded.second.imageList);

		// The manual block is read from the start of the array, so b then a is saved.
		Utils.saveManualParticle(mContext, particle, new Texture[]{b, a, null});
		loaded = Utils.loadManualParticle(mContext);
		assertArrayEquals(b.data, loaded.first[0].data);
		assertArrayEquals(a.data, loaded.first[1].data);
		assertEquals("Snow", loaded.second.name);

		// unified particles take the auto slot: the last imageList.size() textures
		particle.name = "Rain";
		particle.imageList = Arrays.asList("b.png");
		// With one image name, only the last texture, b, is saved.
		Utils.saveUnifiedParticles(mContext, particle, new Texture[]{a, b});
		loaded = Utils.loadUnifiedParticle(mContext);
		assertEquals("Rain", loaded.second.name);
		assertEquals(1, loaded.first.length);
		assertArrayEquals(b.data, loaded.first[0].data);

		// Saving null clears the stored particle, so each load then returns null.
		Utils.saveAutoParticle(mContext, null, null);
		Utils.saveManualParticle(mContext, null, null);
		assertNull(Utils.loadAutoParticle(mContext));
		assertNull(Utils.loadManualParticle(mContext));
	}

	@Test
	public void clockHandsAreSentSavedAndLoaded()
	{
		ClockHands hands = new ClockHands();
		hands.hour = vec(1, 2);
		hands.minute = vec(3, 4);
		hands.second = vec(5, 6);
		// Native.clockPositions flattens the hour, minute and second positions in that order:
		// (1,2), (3,4), (5,6). The magenta second hand gives the bytes FF, 00, FF, FF.
		Texture[] textures = Utils.changeClockHands(mContext, drawable(1, 0xFFFF0000), drawable(1, 0xFF00FF00), drawable(1, 0xFFFF00FF), hands);
		assertArrayEquals(textures, Native.clockHands);
		assertArrayEquals(new float[]{1, 2, 3, 4, 5, 6}, Native.clockPositions, 0);
		assertArrayEquals(new byte[]{-1, 0, -1, -1}, textures[2].data);

		// A null minute drawable makes the call return null and clears Native.clockHands.
		assertNull(Utils.changeClockHands(mContext, drawable(1, 0xFFFF0000), null, drawable(1, 0xFF0000FF), hands));
		assertNull(Native.clockHands);

		// The load returns three pairs in hour, minute, second order, so pair i carries the
		// position (2i+1, 2i+2).
		Utils.saveClockHands(mContext, "Gold", hands.hour, textures[0], hands.minute, textures[1], hands.second, textures[2]);
		List<Pair<Texture, Vec2>> loaded = Utils.loadClockHands(mContext);
		for (int i = 0; i < 3; i++)
		{
			assertArrayEquals(textures[i].data, loaded.get(i).first.data);
			assertEquals(2 * i + 1, loaded.get(i).second.x, 0);
			assertEquals(2 * i + 2, loaded.get(i).second.y, 0);
		}

		// Restoring the defaults deletes the saved hands: the load returns null and the clockHands
		// directory is left empty.
		Utils.saveDefaultClockHands(mContext);
		assertNull(Utils.loadClockHands(mContext));
		assertEquals(0, new File(mContext.getFilesDir(), "clockHands").list().length);
	}

	/**
	 * Builds a w x 1 ARGB_8888 bitmap filled with one colour.
	 */
	private BitmapDrawable drawable(int w, int color)
	{
		Bitmap bitmap = Bitmap.createBitmap(w, 1, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return new BitmapDrawable(mContext.getResources(), bitmap);
	}

	/**
	 * Builds a one-pixel Texture through ConfigUtils' drawable conversion.
	 */
	private Texture texture(int color)
	{
		return ConfigUtils.getTextureFromDrawable(drawable(1, color));
	}

	private static Vec2 vec(float x, float y)
	{
		Vec2 v = new Vec2();
		v.x = x;
		v.y = y;
		return v;
	}
}
