/*
 * Groups a named list of keyframes with an optional duration. linkAndFinalize first resolves each
 * frame's key in list order. It then rescales all keys so the largest equals the given duration,
 * or, when no duration was given, takes the largest key as the duration.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2KeyFrames;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GL2KeyFramesContainer
{
	protected static final float DURATION_DEFAULT = Float.MAX_VALUE;

	@SerializedName("name")
	protected String mName;

	@SerializedName("duration")
	protected float mDuration = DURATION_DEFAULT;

	@SerializedName("keyFrames")
	protected List<GL2KeyFrame> mKeyFrames;

	public List<GL2KeyFrame> getKeyFrames() { return mKeyFrames; }

	public float getDuration() { return mDuration; }

	public String getName() { return mName; }

	public void linkAndFinalize()
	{
		GL2KeyFrame previous = null;
		// Each frame receives the frame before it, already resolved, so delta keys accumulate down
		// the list.
		for (GL2KeyFrame keyFrame : mKeyFrames)
		{
			keyFrame.linkAndFinalize(previous);
			previous = keyFrame;
		}

		// Apply duration and scale key frames if necessary
		float maxKey = mKeyFrames.get(0).mKey;
		// The list must be non-empty, since the maximum starts from element 0.
		for (GL2KeyFrame keyFrame : mKeyFrames) if (keyFrame.mKey > maxKey) maxKey = keyFrame.mKey;

		// Example: keys 0, 1 and 2 with duration 4 give scale 2, so the keys become 0, 2 and 4.
		if (mDuration != DURATION_DEFAULT)
		{
			// Apply new duration
			float scale = mDuration / maxKey;
			for (GL2KeyFrame keyFrame : mKeyFrames) keyFrame.mKey *= scale;
		}
		else
		{
			// Duration not specified, set actual duration now
			mDuration = maxKey;
		}
	}
}
