/*
 * Drives a frame from keyframes indexed by a linked value. linkAndFinalize resolves the index
 * source, the optional ease and the keyframe container by name, and must run before apply, which
 * otherwise returns without effect. Each apply turns the index into a time, chooses the key within
 * the current repetition by direction, and accumulates the interpolated keyframe pair into the
 * frame. A cached left keyframe index and the last key let consecutive calls resume the interval
 * search from where the previous call ended. resetTime clears that cache together with the elapsed
 * time and the finished flag.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2FrameModifiers;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Access.GL2Access;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Ease.GL2Ease;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Ease.GL2EaseFactory;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Frame.GL2Frame;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2KeyFrames.GL2KeyFrame;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2KeyFrames.GL2KeyFramesContainer;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import java.util.List;

public class GL2AnimModifier extends GL2FrameModifier {

    protected transient GL2Frame mFrame;
    protected transient GL2KeyFramesContainer mKeyFramesContainer;
    protected transient GL2Ease mEase;
    /**
     * The value read on each apply as the animation clock; it defaults to the link name "Time".
     */
    protected transient GL2Access mIndex;
    protected transient boolean mFinished = false;
    /**
     * Sum of the dt values passed to apply, cleared by resetTime; apply positions the animation
     * from mIndex, not from this sum.
     */
    public transient float mTime = 0f;
    /**
     * Starting below every real key makes the first search run forward from index 0.
     */
    protected transient float mCacheLastKey = -Float.MAX_VALUE;
    protected transient int mCacheLeft = 0;
    @SerializedName("delay")
    protected float mDelay;
    @SerializedName("unchangedDelay")
    protected float mUnchangedDelay;
    @SerializedName("timing")
    protected String mLinkEaseName;
    @SerializedName("name")
    protected String mLinkKeyFramesContainerName;
    @SerializedName("index")
    protected String mLinkIndexName = "Time";
    @SerializedName("speed")
    protected float mSpeed = 1f;
    /**
     * A count of zero or less repeats forever, because the finish test requires mCount above 0.
     */
    @SerializedName("count")
    int mCount = 1;
    @SerializedName("direction")
    protected Direction mDirection = Direction.NORMAL;

    @Override
    public void linkAndFinalize(GL2Frame frame, GL2VarPool localVarPool, GL2VarPool globalVarPool, List<GL2KeyFramesContainer> keyFramesContainers) {
        mFrame = frame;
        mIndex = GL2Access.build(this, frame, localVarPool, globalVarPool, mLinkIndexName);
        if (mLinkEaseName != null) mEase = GL2EaseFactory.get(mLinkEaseName);
        // The first container with a matching name is used; with no name set nothing matches and
        // the error below is logged.
        for (GL2KeyFramesContainer container : keyFramesContainers) {
            if (container.getName().equals(mLinkKeyFramesContainerName)) {
                mKeyFramesContainer = container;
                break;
            }
        }
        // A missing container is only logged, and apply then returns without effect.
        if (mKeyFramesContainer == null) Log.e("errand", "Unable to find keyframes " + mLinkKeyFramesContainerName);
    }

    /* Adjusts the index by delays and speed, splits it into repetitions of the
     * keyframes duration and applies the keyframes of the current repetition;
     * once the repetition count is reached, the last keyframe is applied.
     */
    @Override
    public void apply(float dt) {
        if (mKeyFramesContainer == null) return;
        if (mIndex == null) return;
        mTime += dt;
        List<GL2KeyFrame> keyFrames = mKeyFramesContainer.getKeyFrames();
        // The unchanged delay is subtracted after scaling by speed; for example index 5, delay 1,
        // speed 2 and unchangedDelay 0.5 give (5-1)·2-0.5 = 7.5, and with duration 3 that is
        // instance 2 at offset 1.5.
        float time = (mIndex.get() - mDelay) * mSpeed - mUnchangedDelay;
        float duration = mKeyFramesContainer.getDuration();
        int instance = (int) Math.floor(time / duration);
        // With count 2, instance 2 already counts as finished, so the end keyframe is accumulated
        // on every later call.
        if (mCount > 0 && instance >= mCount) {
            mFinished = true;
            accLast(mFrame, mDirection, mCount, keyFrames);
        }
        else {
            // Before the delays elapse, time is negative, and Java's % keeps the sign; for example
            // time -1 with duration 3 gives instance -1 and offset -1.
            float a = time % duration;
            float k = getKeyByDirection(mDirection, duration, instance, a);
            applyAndUpdateCache(mFrame, keyFrames, mEase, k);
        }
    }

    protected void applyAndUpdateCache(GL2Frame frame, List<GL2KeyFrame> keyFrames, GL2Ease ease, float key) {
        // At least two keyframes are needed, since left+1 is always read, and the search expects
        // the keys in ascending order.
        int leftLimit = keyFrames.size() - 2;
        int left = mCacheLeft;
        // right key
        if (key > mCacheLastKey) {
            while (left < leftLimit && key >= keyFrames.get(left+1).getKey()) left++;
        }
        // left key
        else {
            while (left > 0 && key < keyFrames.get(left).getKey()) left--;
        }
        // lerp interval (left, left+1)
        GL2KeyFrame keyFrameLeft = keyFrames.get(left);
        GL2KeyFrame keyFrameRight = keyFrames.get(left+1);
        // Keys outside the interval clamp to the nearer end keyframe, which is accumulated whole.
        if (key <= keyFrameLeft.getKey()) frame.acc(keyFrameLeft);
        else if (key >= keyFrameRight.getKey()) frame.acc(keyFrameRight);
        else {
            // r is the fraction across the interval; for example key 1.5 between keys 1 and 3
            // gives 0.25. The left keyframe's ease overrides the modifier's, and with neither the
            // blend is linear.
            float r = (key - keyFrameLeft.getKey()) / (keyFrameRight.getKey() - keyFrameLeft.getKey());
            GL2Ease e = keyFrameLeft.getEase(); if (e == null) e = ease;
            r = e != null ? e.get(r) : r;
            frame.acc(keyFrameLeft, keyFrameRight, r);
        }
        // The walks above can move any distance, so a jump in key still finds the right interval;
        // the cache only saves steps.
        mCacheLastKey = key;
        mCacheLeft = left;
    }

    /**
     * Chooses the keyframe the final repetition ends on. For example ALTERNATE with an odd count
     * ends on a forward run, and so on the last keyframe. REVERSE matches no case and keeps index
     * 0.
     */
    protected void accLast(GL2Frame frame, Direction direction, int instances, List<GL2KeyFrame> keyFrames) {
        int index = 0;
        switch (direction) {
            case ALTERNATE:
                if (instances % 2 == 1) index = keyFrames.size() - 1;
                break;
            case ALTERNATE_REVERSE:
                if (instances % 2 == 0) index = keyFrames.size() - 1;
                break;
            case NORMAL:
                index = keyFrames.size() - 1;
                break;
        }
        frame.acc(keyFrames.get(index));
    }

    /**
     * Example: ALTERNATE, duration 3, instance 1 and offset 1 give key 2, because odd repetitions
     * run backwards.
     */
    protected float getKeyByDirection(Direction direction, float duration, int instance, float timeSplitted) {
        float k = 0f;
        switch (direction) {
            case NORMAL:
                k = timeSplitted;
                break;
            case REVERSE:
                k = duration - timeSplitted;
                break;
            case ALTERNATE:
                if (instance % 2 == 1) k = duration - timeSplitted;
                else k = timeSplitted;
                break;
            case ALTERNATE_REVERSE:
                if (instance % 2 == 0) k = duration - timeSplitted;
                else k = timeSplitted;
                break;
        }
        return k;
    }

    public boolean isTimeAnimFinished() {
        return mFinished;
    }

    /**
     * Clearing the cache makes the next search restart forward from the first keyframe.
     */
    public void resetTime() {
        mTime = 0;
        mCacheLastKey = -Float.MAX_VALUE;
        mCacheLeft = 0;
        mFinished = false;
    }

    protected enum Direction {
        @SerializedName("normal") NORMAL,
        @SerializedName("reverse") REVERSE,
        @SerializedName("alternate") ALTERNATE,
        @SerializedName("alternateReverse") ALTERNATE_REVERSE
    }
}
