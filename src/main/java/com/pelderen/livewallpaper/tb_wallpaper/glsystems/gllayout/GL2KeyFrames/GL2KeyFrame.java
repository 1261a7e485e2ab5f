/*
 * Holds one keyframe read by Gson, with an optional absolute key, a delta from the previous
 * keyframe and an optional timing name. linkAndFinalize has to run in list order, because a frame
 * without an absolute key takes its key from the previous frame, which must already be resolved.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2KeyFrames;

import com.google.gson.annotations.SerializedName;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Ease.GL2Ease;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Ease.GL2EaseFactory;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Frame.GL2Frame;

public class GL2KeyFrame extends GL2Frame
{
	/**
	 * Sentinel meaning "key not given in JSON". No real key is expected to equal Float.MAX_VALUE.
	 */
	protected static final float KEY_DEFAULT = Float.MAX_VALUE;

	protected transient GL2Ease mEase;

	@SerializedName("key")
	protected float mKey = KEY_DEFAULT;

	@SerializedName("deltaKey")
	protected float mDeltaKey = 0;

	@SerializedName("timing")
	protected String mLinkEaseName;

	public float getKey() { return mKey; }

	public GL2Ease getEase() { return mEase; }

	public void linkAndFinalize(GL2KeyFrame previous)
	{
		if (mKey == KEY_DEFAULT)
		{
			// Example: the previous key is 2.0 and deltaKey is 0.5, so this key is 2.5. A first
			// frame with no key starts at 0.
			if (previous != null) mKey = previous.mKey + mDeltaKey;
			else mKey = 0.0f;
		}

		// Without a timing name, mEase stays null.
		if (mLinkEaseName != null)
		{
			mEase = GL2EaseFactory.get(mLinkEaseName);
		}
	}
}
