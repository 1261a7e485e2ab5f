package com.pelderen.livewallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.GLDashboard;
import com.pelderen.livewallpaper.tb_wallpaper.settings.Particle;
import com.pelderen.livewallpapers.structs.Texture;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands the wallpaper's customizations (background, particle images, clock hands) to Native, and
 * the background to the dashboard too.
 */
public class ConfigUtils
{
	public static final String PS_MANUAL = "StarsParticleSystem";
	public static final String PS_AUTO = "AutoStarsParticleSystem";

	private static boolean sInitialized = false;
	private static int sManualParticleCount = 0;
	private static int sAutoParticleCount = 0;

	/**
	 * An entry of the asset particles.json: an image asset and the particle systems it feeds.
	 */
	private static class ParticleEntry
	{
		String image;
		String[] psNames;
	}

	/**
	 * Restores what the user saved before the first engine draws. Later calls do nothing.
	 */
	public static synchronized void initializeOnce(Context context)
	{
		if (sInitialized)
			return;
		sInitialized = true;

		Native.setShadersPath(Utils.getShadersPath(context));

		// default particles, touch ones first
		ArrayList<Texture> defaults = loadParticles(context, 1024);
		List<Texture> ordered = new ArrayList<>();
		for (Texture texture : defaults)
			if (PS_MANUAL.equalsIgnoreCase(texture.psNames[0]))
				ordered.add(texture);
		int manualCount = ordered.size();
		for (Texture texture : defaults)
			if (!PS_MANUAL.equalsIgnoreCase(texture.psNames[0]))
				ordered.add(texture);
		changeParticleImages(ordered.toArray(new Texture[0]), manualCount);

		// saved background: a texture with its gauges, or a drawable id with the default gauges
		Pair<Texture, Object> background = Utils.loadBackground(context);
		Texture backgroundTexture = background.first;
		if (backgroundTexture == null && background.second instanceof Integer && (Integer) background.second != 0)
			backgroundTexture = getTextureFromDrawable((BitmapDrawable) ContextCompat.getDrawable(context, (Integer) background.second));
		if (backgroundTexture != null)
		{
			changeBackground(backgroundTexture);
			GLDashboard.setBackground(backgroundTexture, Utils.getCurrentBackgroundObject(), false);
		}

		// saved particles, placed in their block as Utils.change*ParticleImages place them
		Pair<Texture[], Particle> auto = Utils.loadAutoParticle(context);
		if (auto != null)
		{
			int offset = getManualParticleCount();
			Texture[] textures = new Texture[auto.first.length + offset];
			System.arraycopy(auto.first, 0, textures, offset, auto.first.length);
			changeParticleImages(textures, offset);
		}
		Pair<Texture[], Particle> manual = Utils.loadManualParticle(context);
		if (manual != null)
		{
			Texture[] textures = new Texture[manual.first.length + getAutoParticleCount()];
			System.arraycopy(manual.first, 0, textures, 0, manual.first.length);
			changeParticleImages(textures, manual.first.length);
		}

		List<Pair<Texture, Vec2>> hands = Utils.loadClockHands(context);
		if (hands != null)
			Native.changeClock(hands.get(0).first, hands.get(0).second.x, hands.get(0).second.y,
					hands.get(1).first, hands.get(1).second.x, hands.get(1).second.y,
					hands.get(2).first, hands.get(2).second.x, hands.get(2).second.y);
	}

	/**
	 * The bitmap's pixels as w * h RGBA bytes.
	 */
	public static Texture getTextureFromDrawable(BitmapDrawable drawable)
	{
		return getTextureFromBitmap(drawable.getBitmap());
	}

	private static Texture getTextureFromBitmap(Bitmap bitmap)
	{
		if (bitmap.getConfig() != Bitmap.Config.ARGB_8888)
			bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);

		Texture texture = new Texture();
		texture.w = bitmap.getWidth();
		texture.h = bitmap.getHeight();
		texture.data = new byte[texture.w * texture.h * 4];
		bitmap.copyPixelsToBuffer(ByteBuffer.wrap(texture.data));
		return texture;
	}

	public static void changeBackground(Texture texture)
	{
		Native.changeBackground(texture);
	}

	/**
	 * The first manualCount textures feed the touch system, the rest the automatic one. A null
	 * slot keeps that slot's current image.
	 */
	public static void changeParticleImages(Texture[] textures, int manualCount)
	{
		sManualParticleCount = manualCount;
		sAutoParticleCount = textures.length - manualCount;
		Native.changeParticleImages(textures, manualCount);
	}

	public static int getManualParticleCount()
	{
		return sManualParticleCount;
	}

	public static int getAutoParticleCount()
	{
		return sAutoParticleCount;
	}

	public static void setParticleSystem(Texture[] textures, boolean auto)
	{
		setParticleSystem(textures, auto, true);
	}

	/**
	 * Names the system each texture feeds. Without replace, the name is added after those the
	 * texture already has.
	 */
	public static void setParticleSystem(Texture[] textures, boolean auto, boolean replace)
	{
		String name = auto ? PS_AUTO : PS_MANUAL;
		for (Texture texture : textures)
		{
			if (replace || texture.psNames == null)
			{
				texture.psNames = new String[]{name};
			}
			else
			{
				String[] names = new String[texture.psNames.length + 1];
				System.arraycopy(texture.psNames, 0, names, 0, texture.psNames.length);
				names[texture.psNames.length] = name;
				texture.psNames = names;
			}
		}
	}

	/**
	 * The default particle textures listed in the asset particles.json, scaled down so that no
	 * side exceeds maxSize.
	 */
	public static ArrayList<Texture> loadParticles(Context context, int maxSize)
	{
		ArrayList<Texture> textures = new ArrayList<>();
		try (InputStream is = context.getAssets().open("particles.json"))
		{
			ParticleEntry[] entries = new Gson().fromJson(new InputStreamReader(is), ParticleEntry[].class);
			for (ParticleEntry entry : entries)
			{
				Bitmap bitmap;
				try (InputStream image = context.getAssets().open(entry.image))
				{
					bitmap = BitmapFactory.decodeStream(image);
				}
				int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
				if (side > maxSize)
					bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * maxSize / side, bitmap.getHeight() * maxSize / side, true);

				Texture texture = getTextureFromBitmap(bitmap);
				texture.psNames = entry.psNames;
				textures.add(texture);
			}
		}
		catch (IOException e)
		{
			Log.d("TB", "load particles", e);
		}
		return textures;
	}

	/**
	 * @return the hour, minute and second textures
	 */
	public static Texture[] changeClock(Context context, BitmapDrawable hours, PointF hourPos,
										BitmapDrawable minutes, PointF minutePos,
										BitmapDrawable seconds, PointF secondPos)
	{
		Texture[] textures = new Texture[]{getTextureFromDrawable(hours), getTextureFromDrawable(minutes), getTextureFromDrawable(seconds)};
		Native.changeClock(textures[0], hourPos.x, hourPos.y, textures[1], minutePos.x, minutePos.y, textures[2], secondPos.x, secondPos.y);
		return textures;
	}

	public static void restoreClock(Context context)
	{
		Native.restoreClock();
	}
}
