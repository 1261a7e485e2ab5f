/*
 * Renders a dashboard layer: a background texture with two kinds of hands placed on gauges that
 * the background describes. Static setters record the chosen background and hand images and bump a
 * shared version counter. Each instance compares its own version with that counter in
 * updateDashboard, which runs from update and onSurfaceChanged, and rebuilds textures, gauge
 * leaves and hand sizes only when the counter moved or the surface was recreated. When no
 * background or hands have been set, defaults parsed from a JSON asset are used, and drawing is
 * handed to the layout after the background pass.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems;

import android.content.Context;
import android.view.MotionEvent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.tme.sdk.util.SDKUtil;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Frame.GL2Frame;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2FrameModifiers.GL2VarModifier;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Layout;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2LayoutFactory;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2SliceLeaf;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2SliceRoot;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2SlicedLayer.GL2Layer;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils.GL2AngleRange;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;
import com.pelderen.livewallpaper.tb_wallpaper.settings.Background;
import com.pelderen.livewallpaper.tb_wallpaper.settings.DashboardGauge;
import com.pelderen.livewallpaper.tb_wallpaper.settings.DashboardHands;
import com.pelderen.livewallpapers.structs.Texture;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Objects;

import javax.microedition.khronos.opengles.GL10;

public class GLDashboard extends GLSystem
{
	/**
	 * Index of the layout root whose leaves are rebuilt, one leaf per gauge, on every rebuild.
	 */
	protected final static int LAYOUT_BACKGROUND_ROOT_INDEX = 0;

	/**
	 * These layer indices also index mGLTextures, so each layer's GL texture name sits in the slot
	 * with the same number.
	 */
	protected final static int LAYOUT_LAYER_BACKGROUND   = 0;
	protected final static int LAYOUT_LAYER_BIG_HAND     = 1;
	protected final static int LAYOUT_LAYER_SMALL_HAND   = 2;

	/**
	 * The mConfVersion value this instance last built from; updateDashboard rebuilds while the two
	 * differ.
	 */
	protected int mVersion;
	/**
	 * False forces a rebuild even when the versions match; surface creation and surface changes
	 * clear it.
	 */
	protected boolean mInstanceDataCreated;

	protected GL2Layout mLayout;

	// note: one for background, the others for the hands
	protected final int[] mGLTextures = new int[3];

	// attributes' config
	protected static Background mConfBackground;
	/**
	 * Static, so one setter call reaches every dashboard instance, each of which picks the change
	 * up on its next updateDashboard.
	 */
	protected static Texture mConfBackgroundTexture;
	protected static boolean mConfBackgroundFlip;

	protected static DashboardHands mConfHands;
	protected static Texture mConfBigHandTexture;
	/**
	 * Drawable resource id, read only when the matching texture is null; 0 means no resource is
	 * set.
	 */
	protected static int mConfBigHandRes;
	protected static Texture mConfSmallHandTexture;
	protected static int mConfSmallHandRes;

	/**
	 * Bumped by every setter so instances can detect a new configuration.
	 */
	protected static int mConfVersion = 0;

	/**
	 * Parsed by the first constructor that finds it null, then shared by all instances.
	 */
	protected static DefaultConfig mConfDefault;

	/**
	 * Gson target for the default asset; the "background" and "hands" keys map to the two fields.
	 */
	class DefaultConfig implements Serializable
	{
		private static final long serialVersionUID = 1L;

		@SerializedName("background")
		Background mBackground;

		@SerializedName("hands")
		DashboardHands mHands;
	}

	public GLDashboard(int engineID, GL2VarPool globalVarPool, Context context)
	{
		super(engineID, globalVarPool, context);

		// init vars
		mVersion = 0;
		mInstanceDataCreated = false;

		// if first time, get global config
		if (mConfDefault == null)
			mConfDefault = getDefaultConf(context);

		// create layout
		mLayout = GL2LayoutFactory.build(context, "gllayouts/dashboard.json", globalVarPool);
	}

	/**
	 * Errors from opening or parsing are printed rather than thrown, so the result can be null. In
	 * that case mConfDefault stays null and the next constructor tries again.
	 */
	protected DefaultConfig getDefaultConf(Context context)
	{
		InputStream is = null;
		try
		{
			is = context.getAssets().open("car_dashboard.json");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		DefaultConfig conf = null;

		Gson gson = new GsonBuilder().create();
		try
		{
			conf = gson.fromJson(new InputStreamReader(is), DefaultConfig.class);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			Utils.closeQuietly(is);
		}
		return conf;
	}

	/**
	 * The flip flag is applied only while uploading, so the stored texture is kept exactly as
	 * given.
	 */
	static public void setBackground(Texture backgroundTexture, Background background, boolean flip)
	{
		mConfBackgroundTexture = backgroundTexture;
		mConfBackgroundFlip    = flip;
		mConfBackground        = background;
		mConfVersion++;
	}

	/**
	 * Clears both resource ids so updateDashboard takes the texture path for each hand.
	 */
	static public void setHands(Texture bigHand, Texture smallHand, DashboardHands hands)
	{
		mConfBigHandTexture   = bigHand;
		mConfBigHandRes       = 0;
		mConfSmallHandTexture = smallHand;
		mConfSmallHandRes     = 0;
		mConfHands            = hands;
		mConfVersion++;
	}

	/**
	 * Nulls both textures so updateDashboard loads the hands from these drawable resources
	 * instead.
	 */
	static public void setHands(int bigHand, int smallHand, DashboardHands hands)
	{
		mConfBigHandTexture   = null;
		mConfBigHandRes       = bigHand;
		mConfSmallHandTexture = null;
		mConfSmallHandRes     = smallHand;
		mConfHands            = hands;
		mConfVersion++;
	}

	/**
	 * Adds a leaf at the gauge centre whose modifier turns the variable named by gauge.type into
	 * an angle between the min and max points around that centre, reversed when the gauge is
	 * anticlockwise. The leaf name is the hand slice to draw there.
	 */
	protected void addGaugeToRoot(GL2SliceRoot root, String name, DashboardGauge gauge)
	{
		GL2Frame frame = new GL2Frame();
		frame.accX(gauge.x);
		frame.accY(gauge.y);

		GL2VarModifier modifier = new GL2VarModifier();
		GL2AngleRange angles = new GL2AngleRange();
		angles.set(gauge.x, gauge.y, gauge.minX, gauge.minY, gauge.maxX, gauge.maxY, !gauge.anticlockwise);
		modifier.setAngle(gauge.type, angles);

		GL2SliceLeaf leaf = new GL2SliceLeaf(gauge.type, name, frame, modifier, null, true, null);
		mLayout.rootAddLeaf(root, leaf, mGlobalVarPool);
	}

	protected void updateDashboard(GL10 gl)
	{
		// Fast path for frames with no new configuration and no surface loss.
		if ((mConfVersion == mVersion) && mInstanceDataCreated)
			return;

		// Nothing is built until a background texture and both hands, each as a texture or a
		// non-zero resource, are available; the pending state is retried next frame.
		if (mConfBackgroundTexture == null || (mConfSmallHandTexture == null && mConfSmallHandRes == 0) || (mConfBigHandTexture == null && mConfBigHandRes == 0))
			return;

		// pipeline:
		// delete old textures
		gl.glDeleteTextures(mGLTextures.length, mGLTextures, 0);
		mGLTextures[0] = mGLTextures[1] = mGLTextures[2] = 0;

		// get new textures
		gl.glGenTextures(mGLTextures.length, mGLTextures, 0);

		// fill background texture, exactly as it is
		if (mConfBackgroundFlip)
			SDKUtil.flipTexture(mConfBackgroundTexture);
		// The flip is undone just after the upload so the shared static texture keeps its original
		// orientation for later rebuilds and other instances.
		ByteBuffer bb = ByteBuffer.wrap(mConfBackgroundTexture.data);
		fillGLTextureWithBuffer(gl, mGLTextures[LAYOUT_LAYER_BACKGROUND], bb, mConfBackgroundTexture.w, mConfBackgroundTexture.h, GL10.GL_CLAMP_TO_EDGE, GL10.GL_CLAMP_TO_EDGE);
		if (mConfBackgroundFlip)
			SDKUtil.flipTexture(mConfBackgroundTexture);

		// handle hands
		if (mConfBigHandTexture != null)
			fillGLTextureWithTexture(gl, mGLTextures[LAYOUT_LAYER_BIG_HAND], mConfBigHandTexture, GL10.GL_CLAMP_TO_EDGE, GL10.GL_CLAMP_TO_EDGE);
		else
			fillGLTextureWithResource(gl, mGLTextures[LAYOUT_LAYER_BIG_HAND], mConfBigHandRes, GL10.GL_CLAMP_TO_EDGE, GL10.GL_CLAMP_TO_EDGE);
		if (mConfSmallHandTexture != null)
			fillGLTextureWithTexture(gl, mGLTextures[LAYOUT_LAYER_SMALL_HAND], mConfSmallHandTexture, GL10.GL_CLAMP_TO_EDGE, GL10.GL_CLAMP_TO_EDGE);
		else
			fillGLTextureWithResource(gl, mGLTextures[LAYOUT_LAYER_SMALL_HAND], mConfSmallHandRes, GL10.GL_CLAMP_TO_EDGE, GL10.GL_CLAMP_TO_EDGE);

		// remove all leafs
		GL2SliceRoot root = mLayout.getRoot(LAYOUT_BACKGROUND_ROOT_INDEX);
		// Old gauge leaves are cleared first so gauges do not pile up across rebuilds.
		mLayout.rootClearLeafs(root);

		// set gauges
		float bigHandSize = 0.0f;
		float smallHandSize = 0.0f;
		GL2Layer smallHandLayer = mLayout.getLayer(LAYOUT_LAYER_SMALL_HAND);
		GL2Layer bigHandLayer = mLayout.getLayer(LAYOUT_LAYER_BIG_HAND);
		// An explicitly set background wins over the default one.
		Background background = (mConfBackground == null) ? mConfDefault.mBackground : mConfBackground;
		if (background != null)
		{
			// get scales
			for (DashboardGauge gauge : background.dashboardSmallHandGauges)
			{
				// A hand's target length is the mean distance from the gauge centre to its min and
				// max points. For example, centre (100,100), min (100,40) and max (160,100) give
				// radii 60 and 60, so the length is 60.
				float radius1 = (float)Math.sqrt((gauge.x - gauge.minX) * (gauge.x - gauge.minX) + (gauge.y - gauge.minY) * (gauge.y - gauge.minY));
				float radius2 = (float)Math.sqrt((gauge.x - gauge.maxX) * (gauge.x - gauge.maxX) + (gauge.y - gauge.maxY) * (gauge.y - gauge.maxY));
				smallHandSize += (radius1 + radius2) * 0.5f;
				// Naming the leaf after the hand layer's first slice makes the layout draw that
				// hand on this gauge.
				addGaugeToRoot(root, smallHandLayer.getSlice(0).getName(), gauge);
			}
			for (DashboardGauge gauge : background.dashboardBigHandGauges)
			{
				float radius1 = (float)Math.sqrt((gauge.x - gauge.minX) * (gauge.x - gauge.minX) + (gauge.y - gauge.minY) * (gauge.y - gauge.minY));
				float radius2 = (float)Math.sqrt((gauge.x - gauge.maxX) * (gauge.x - gauge.maxX) + (gauge.y - gauge.maxY) * (gauge.y - gauge.maxY));
				bigHandSize += (radius1 + radius2) * 0.5f;
				addGaugeToRoot(root, bigHandLayer.getSlice(0).getName(), gauge);
			}
			// Averages over all gauges of each kind; with no gauges of a kind this is 0/0 and
			// yields NaN.
			bigHandSize /= background.dashboardBigHandGauges.size();
			smallHandSize /= background.dashboardSmallHandGauges.size();

			// enforce some update
			mLayout.glDestroyResources(mEngineId, true, false);
			mLayout.glUpdateResources(mEngineId, true, false);
		}

		// set slice's attributes according to background size and data
		DashboardHands hands = (mConfHands == null) ? mConfDefault.mHands : mConfHands;
		if (hands != null)
		{
			// Scales each hand so its width matches the averaged gauge length. For example, a
			// length of 60 and a hand width of 120 give a scale of 0.5.
			float scaleBig = bigHandSize / hands.big.w;
			float scaleSmall = smallHandSize / hands.small.w;
			// Hands named like the background were made for it, so they keep their native size.
			if (background != null && Objects.equals(background.name, hands.name))
				scaleBig = scaleSmall = 1.0f;
			// Layer size, slice size and the slice's x/y offset are all scaled by the same factor.
			smallHandLayer.set(hands.small.w * scaleSmall, hands.small.h * scaleSmall);
			smallHandLayer.getSlice(0).set(0.0f, 0.0f, hands.small.w * scaleSmall, hands.small.h * scaleSmall, hands.small.x * scaleSmall, hands.small.y * scaleSmall);
			bigHandLayer.set(hands.big.w * scaleBig, hands.big.h * scaleBig);
			bigHandLayer.getSlice(0).set(0.0f, 0.0f, hands.big.w * scaleBig, hands.big.h * scaleBig, hands.big.x * scaleBig, hands.big.y * scaleBig);
		}

		// update layers
		mLayout.getLayer(LAYOUT_LAYER_BACKGROUND).glSetTexture(mGLTextures[LAYOUT_LAYER_BACKGROUND]);
		mLayout.getLayer(LAYOUT_LAYER_BIG_HAND).glSetTexture(mGLTextures[LAYOUT_LAYER_BIG_HAND]);
		mLayout.getLayer(LAYOUT_LAYER_SMALL_HAND).glSetTexture(mGLTextures[LAYOUT_LAYER_SMALL_HAND]);

		// update version
		mVersion = mConfVersion;
		// Recorded only after a full build, so an early return above leaves the rebuild pending.
		mInstanceDataCreated = true;
	}

	@Override
	public void onSurfaceCreated(GL10 gl)
	{
		super.onSurfaceCreated(gl);

		// invalidate
		mInstanceDataCreated = false;
		// Texture names from the lost context are zeroed so the next rebuild does not delete names
		// that now belong to the new context.
		mGLTextures[0] = mGLTextures[1] = mGLTextures[2] = 0;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		super.onSurfaceChanged(gl, width, height);

		// Forces a rebuild for the new surface before the layout is told the new size.
		mInstanceDataCreated = false;

		updateDashboard(gl);

		// notify
		mLayout.onSurfaceChange(mEngineId, width, height, false, true);
	}

	@Override
	public void onTouch(MotionEvent event)
	{
		super.onTouch(event);

		mLayout.onTouch(event);
	}

	@Override
	public void update(GL10 gl, float time)
	{
		super.update(gl, time);

		// Cheap on most frames: updateDashboard returns at once when nothing changed.
		updateDashboard(gl);

		mLayout.update(time, true);
	}

	@Override
	public void onAfterBkgDraw(GL10 gl)
	{
		super.onAfterBkgDraw(gl);

		// draw
		mLayout.draw();
	}
}
