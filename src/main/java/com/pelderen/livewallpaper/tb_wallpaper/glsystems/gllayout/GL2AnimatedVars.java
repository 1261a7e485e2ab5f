/*
 * Drives a set of named float variables from an animated transform frame. linkAndFinalize must run
 * first. It seeds the working frame from the static pose, links the variable modifier and each
 * animation package to that frame, and resolves the output variables by name. Each update then
 * rewinds the frame to the pose and lets the modifier and the one current package change it. It
 * then copies the resulting x, y, angle, scale, color and visibility values into whichever
 * variables were linked.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout;

import com.google.gson.annotations.SerializedName;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Frame.GL2Frame;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2FrameModifiers.GL2AnimPackageModifier;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2FrameModifiers.GL2VarModifier;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2KeyFrames.GL2KeyFramesContainer;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarFloat;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import java.util.List;

public class GL2AnimatedVars {
    @SerializedName("name")
    protected String mName;
    @SerializedName("pose")
    protected GL2Frame mPose;
    @SerializedName("applyVars")
    protected GL2VarModifier mVarModifier;
    @SerializedName("applyAnimPackages")
    protected List<GL2AnimPackageModifier> mAnimPackages;

    /**
     * Each map...As name, when present, names a pool variable that receives the matching frame
     * component after every update; a null name leaves that component unpublished.
     */
    @SerializedName("mapXAs")
    protected String mLinkXVarName;
    @SerializedName("mapYAs")
    protected String mLinkYVarName;
    @SerializedName("mapAngleAs")
    protected String mLinkAngleVarName;
    @SerializedName("mapScaleAs")
    protected String mLinkScaleVarName;
    @SerializedName("mapScaleXAs")
    protected String mLinkScaleXVarName;
    @SerializedName("mapScaleYAs")
    protected String mLinkScaleYVarName;
    @SerializedName("mapAAs")
    protected String mLinkAVarName;
    @SerializedName("mapRAs")
    protected String mLinkRVarName;
    @SerializedName("mapGAs")
    protected String mLinkGVarName;
    @SerializedName("mapBAs")
    protected String mLinkBVarName;
    @SerializedName("mapVisibleAs")
    protected String mLinkVisibleVarName;

    /**
     * Working copy rewritten from mPose at every update; the modifiers are linked to this instance
     * rather than to mPose, so the pose itself is only read.
     */
    protected transient GL2Frame mFrame = new GL2Frame();
    protected transient GL2AnimPackageModifier mCurrentAnimPackage;

    protected GL2VarFloat mXVar;
    protected GL2VarFloat mYVar;
    protected GL2VarFloat mAngleVar;
    protected GL2VarFloat mScaleVar;
    protected GL2VarFloat mScaleXVar;
    protected GL2VarFloat mScaleYVar;
    protected GL2VarFloat mAVar;
    protected GL2VarFloat mRVar;
    protected GL2VarFloat mGVar;
    protected GL2VarFloat mBVar;
    protected GL2VarFloat mVisibleVar;

    public void linkAndFinalize(GL2VarPool localVarPool, GL2VarPool globalVarPool,
                                List<GL2KeyFramesContainer> keyFramesContainers) {
        // A missing pose falls back to a default frame so that mFrame.set here and in update
        // always has a source.
        if(mPose==null) mPose = new GL2Frame();
        mFrame.set(mPose);
        if(mVarModifier!=null) mVarModifier.linkAndFinalize(mFrame, localVarPool, globalVarPool, keyFramesContainers);
        if(mAnimPackages!=null) {
            for(GL2AnimPackageModifier ap : mAnimPackages) {
                ap.linkAndFinalize(mFrame, localVarPool, globalVarPool, keyFramesContainers);
                // The package whose name equals DEFAULT_NAME becomes current; with several matches
                // the last one in the list wins, and with none no package runs until
                // setAnimPackage picks one.
                if(GL2AnimPackageModifier.DEFAULT_NAME.equals(ap.getName())) mCurrentAnimPackage = ap;
            }
        }
        // Lookups go through the local pool, which is also handed the global pool, and run only
        // after the modifiers have been linked.
        if(mLinkXVarName!=null) mXVar = localVarPool.get(mLinkXVarName, globalVarPool);
        if(mLinkYVarName!=null) mYVar = localVarPool.get(mLinkYVarName, globalVarPool);
        if(mLinkAngleVarName!=null) mAngleVar = localVarPool.get(mLinkAngleVarName, globalVarPool);
        if(mLinkScaleVarName!=null) mScaleVar = localVarPool.get(mLinkScaleVarName, globalVarPool);
        if(mLinkScaleXVarName!=null) mScaleXVar = localVarPool.get(mLinkScaleXVarName, globalVarPool);
        if(mLinkScaleYVarName!=null) mScaleYVar = localVarPool.get(mLinkScaleYVarName, globalVarPool);
        if(mLinkAVarName!=null) mAVar = localVarPool.get(mLinkAVarName, globalVarPool);
        if(mLinkRVarName!=null) mRVar = localVarPool.get(mLinkRVarName, globalVarPool);
        if(mLinkGVarName!=null) mGVar = localVarPool.get(mLinkGVarName, globalVarPool);
        if(mLinkBVarName!=null) mBVar = localVarPool.get(mLinkBVarName, globalVarPool);
        if(mLinkVisibleVarName!=null) mVisibleVar = localVarPool.get(mLinkVisibleVarName, globalVarPool);
    }

    public void update(float deltaTime) {
        // Rewinding to the pose first means changes made to the frame on the previous tick don't
        // carry over; each tick starts from the pose again.
        mFrame.set(mPose);
        if(mVarModifier!=null) mVarModifier.apply(deltaTime);
        if(mCurrentAnimPackage!=null) mCurrentAnimPackage.apply(deltaTime);
        // Publishing comes after both modifiers so the variables receive this tick's animated
        // values, not the bare pose.
        if(mXVar!=null) mXVar.set(mFrame.getX());
        if(mYVar!=null) mYVar.set(mFrame.getY());
        if(mAngleVar!=null) mAngleVar.set(mFrame.getAngle());
        if(mScaleVar!=null) mScaleVar.set(mFrame.getScale());
        if(mScaleXVar!=null) mScaleXVar.set(mFrame.getScaleX());
        if(mScaleYVar!=null) mScaleYVar.set(mFrame.getScaleY());
        if(mAVar!=null) mAVar.set(mFrame.getA());
        if(mRVar!=null) mRVar.set(mFrame.getR());
        if(mGVar!=null) mGVar.set(mFrame.getG());
        if(mBVar!=null) mBVar.set(mFrame.getB());
        if(mVisibleVar!=null) mVisibleVar.set(mFrame.getVisible());
    }

    public void resetTime() {
        if(mCurrentAnimPackage!=null) mCurrentAnimPackage.resetTime();
    }

    public boolean isTimeAnimFinished() {
        // With no current package there is nothing to wait for, so it reports finished.
        if(mCurrentAnimPackage==null) return true;
        return mCurrentAnimPackage.isTimeAnimFinished();
    }

    public void setAnimPackage(String apName, boolean reset) {
        if(mAnimPackages!=null) {
            for (GL2AnimPackageModifier ap : mAnimPackages) {
                // If no package has this name, the current package stays as it was; reset only
                // rewinds the newly chosen package.
                if (apName.equals(ap.getName())) {
                    mCurrentAnimPackage = ap;
                    if(reset) mCurrentAnimPackage.resetTime();
                    break;
                }
            }
        }
    }

    public String getName() {
        return mName;
    }
}
