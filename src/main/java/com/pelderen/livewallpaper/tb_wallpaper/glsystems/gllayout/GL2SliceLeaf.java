/*
 * Builds and draws a tree of textured quads: each node finds its slice by name in a list of layers
 * and holds a pose frame, optional variable and animation-package modifiers, and child nodes.
 * linkAndFinalize runs first over the tree. On each update, setPose resets every working frame
 * from its pose and applyModifiers animates it. Then expand combines each frame with its parent's
 * expanded frame and gathers bounds, and addToBatch emits quads from those expanded frames. Every
 * step recurses depth-first into the children.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Frame.GL2ExpandedFrame;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Frame.GL2Frame;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2FrameModifiers.GL2AnimPackageModifier;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2FrameModifiers.GL2VarModifier;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2KeyFrames.GL2KeyFramesContainer;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2SlicedLayer.GL2Layer;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2SlicedLayer.GL2Slice;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils.GL2Bound2;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import java.util.List;

public class GL2SliceLeaf
{
    @SerializedName("name")
    protected String mName;

    @SerializedName("slice")
    protected String mLinkSliceName;
    /**
     * Found in linkAndFinalize by searching the layers; expand, addToBatch and getLayer all read
     * it without a null check, so they depend on that lookup having found the slice.
     */
    protected transient GL2Slice mSlice;

    /**
     * The modifiers are linked to this same object and write into it, so it must keep its identity
     * after linkAndFinalize.
     */
    protected transient GL2Frame mFrame = new GL2Frame();                //starts as copy of pose
    protected transient GL2ExpandedFrame mExpandedFrame = new GL2ExpandedFrame();      //frame expanded
    @SerializedName("pose")
    protected GL2Frame mPose;

    @SerializedName("applyVars")
    protected GL2VarModifier mVarModifier;

    @SerializedName("applyAnimPackages")
    protected List<GL2AnimPackageModifier> mAnimPackages;
    /**
     * After linking this is the last package named DEFAULT_NAME, and setAnimPackage can replace it
     * later; only this package is applied, reset and checked for completion.
     */
    protected transient GL2AnimPackageModifier mCurrentAnimPackage;

    @SerializedName("applyParentColor")
    protected boolean mApplyParentColor = true;

    @SerializedName("childs")
    protected List<GL2SliceLeaf> mLeafs;

    /**
     * Cleared and rebuilt on every expand call, so it is only valid after expand has run.
     */
    protected transient GL2Bound2 mBound = new GL2Bound2();        //bound expanded from childs

    public GL2SliceLeaf()
    {

    }

    public GL2SliceLeaf(String name, String linkSliceName, GL2Frame pose, GL2VarModifier varModifier, List<GL2AnimPackageModifier> animPackages, boolean applyParentColor, List<GL2SliceLeaf> childs)
    {
        mName = name;
        mLinkSliceName = linkSliceName;
        mPose = pose;
        mVarModifier = varModifier;
        mAnimPackages = animPackages;
        mApplyParentColor = applyParentColor;
        mLeafs = childs;
    }

    public void clearLeafs()
    {
        mLeafs.clear();
    }

    public void addLeaf(GL2SliceLeaf leaf, GL2VarPool localVarPool, GL2VarPool globalVarPool, List<GL2KeyFramesContainer> keyFramesContainers, List<GL2Layer> layers)
    {
        // The new child is linked here because linkAndFinalize reaches only the children present
        // when it runs.
        mLeafs.add(leaf);
        leaf.linkAndFinalize(localVarPool, globalVarPool, keyFramesContainers, layers);
    }

    public void linkAndFinalize(GL2VarPool localVarPool, GL2VarPool globalVarPool, List<GL2KeyFramesContainer> keyFramesContainers, List<GL2Layer> layers)
    {
        // A missing pose becomes a default frame, so setPose always has a source to copy.
        if (mPose == null)
            mPose = new GL2Frame();

        mFrame.set(mPose);

        // Layers are searched in list order, and the first layer that returns a slice wins.
        if (mLinkSliceName != null)
            for (GL2Layer layer : layers) {
                mSlice = layer.getSlice(mLinkSliceName);
                if (mSlice != null)
                    break;
            }

        // A missing slice is only logged; linking carries on.
        if (mSlice == null)
            Log.d("errand", "slice " + mLinkSliceName + " not found!");

        // Modifiers are handed mFrame, so the values they apply land in the working frame.
        if (mVarModifier != null)
            mVarModifier.linkAndFinalize(mFrame, localVarPool, globalVarPool, keyFramesContainers);

        if (mAnimPackages != null)
            for (GL2AnimPackageModifier animPackage : mAnimPackages) {
                animPackage.linkAndFinalize(mFrame, localVarPool, globalVarPool, keyFramesContainers);
                // If several packages share the default name, the loop keeps the last one.
                if (GL2AnimPackageModifier.DEFAULT_NAME.equals(animPackage.getName()))
                    mCurrentAnimPackage = animPackage;
            }

        if (mLeafs != null)
            for (GL2SliceLeaf leaf : mLeafs)
                leaf.linkAndFinalize(localVarPool, globalVarPool, keyFramesContainers, layers);
    }

    public void setPose()
    {
        mFrame.set(mPose);

        if (mLeafs != null)
            for (GL2SliceLeaf leaf : mLeafs)
                leaf.setPose();
    }

    /**
     * The variable modifier runs before the animation package, and both act on the frame that
     * setPose has just reset.
     */
    public void applyModifiers(float timeS)
    {
        if (mVarModifier != null)
            mVarModifier.apply(timeS);

        if (mCurrentAnimPackage != null)
            mCurrentAnimPackage.apply(timeS);

        if (mLeafs != null)
            for (GL2SliceLeaf leaf : mLeafs)
                leaf.applyModifiers(timeS);
    }

    public void expand(GL2SliceLeaf parent)
    {
        mBound.reset();

        // A parent's expanded frame is current here, because the parent expands its own frame
        // before it calls expand on its children.
        if (parent != null)
            mExpandedFrame.expand(mFrame, parent.mExpandedFrame, mSlice.getPivotX(), mSlice.getPivotY(), mSlice.getWidth(), mSlice.getHeight(), mApplyParentColor);
        else
            mExpandedFrame.expand(mFrame, mSlice.getPivotX(), mSlice.getPivotY(), mSlice.getWidth(), mSlice.getHeight());

        mBound.add(mExpandedFrame.getBound());

        if (mLeafs != null)
            for (GL2SliceLeaf leaf : mLeafs)
            {
                leaf.expand(this);
                // The bound becomes the union of this quad and each child's subtree bound, so it
                // encloses all descendants.
                mBound.add(leaf.mBound);
            }
    }

    public void addToBatch(float aspectX, float aspectY)
    {
        // Returning early also skips the children, so a hidden node hides its whole subtree.
        if (mExpandedFrame.getVisible() <= 0.f)
            return;

        long batch = getLayer().glGetBatch();

        float width = mSlice.getWidth();
        float height = mSlice.getHeight();

        // Corner position and edge vectors are scaled by the slice size and the aspect factors.
        // For example, an X axis of (1,0) with width 64 and aspectX 0.5 gives the edge (32,0). The
        // texture mapping comes from the slice's map frame and is not scaled. A parent is queued
        // before its children.
        Native.addAxisQuad(batch,
                mExpandedFrame.getX() * aspectX,
                mExpandedFrame.getY() * aspectY,
                mExpandedFrame.getXAxis().x * width * aspectX,
                mExpandedFrame.getXAxis().y * width * aspectY,
                mExpandedFrame.getYAxis().x * height * aspectX,
                mExpandedFrame.getYAxis().y * height * aspectY,
                mSlice.getMapExpandedFrame().getX(),
                mSlice.getMapExpandedFrame().getY(),
                mSlice.getMapExpandedFrame().getXAxis().x,
                mSlice.getMapExpandedFrame().getXAxis().y,
                mSlice.getMapExpandedFrame().getYAxis().x,
                mSlice.getMapExpandedFrame().getYAxis().y,
                mExpandedFrame.getColor()
                );

        if (mLeafs != null)
            for (GL2SliceLeaf leaf : mLeafs)
                leaf.addToBatch(aspectX, aspectY);
    }

    public void resetTime()
    {
        if (mCurrentAnimPackage != null)
            mCurrentAnimPackage.resetTime();

        if (mLeafs != null)
            for (GL2SliceLeaf leaf : mLeafs)
                leaf.resetTime();
    }

    public boolean isTimeAnimFinished()
    {
        // A node with no current package counts as finished, so the result is false only when some
        // package in the subtree is still running.
        if ((mCurrentAnimPackage != null) && !mCurrentAnimPackage.isTimeAnimFinished())
            return false;

        if (mLeafs != null)
            for (GL2SliceLeaf leaf : mLeafs)
                if (!leaf.isTimeAnimFinished())
                    return false;

        return true;
    }

    public void setAnimPackage(String name, boolean reset)
    {
        // The first package whose name matches becomes current; if none matches, the current
        // package is left as it was.
        if (mAnimPackages != null)
            for (GL2AnimPackageModifier anim : mAnimPackages)
                if (name.equals(anim.getName()))
                {
                    mCurrentAnimPackage = anim;
                    if (reset)
                        mCurrentAnimPackage.resetTime();
                    return;
                }
    }

    public int getNumDrawsWithLayer(GL2Layer layer)
    {
        // Counts this node and every descendant whose slice belongs to the given layer.
        int n = getLayer() == layer ? 1 : 0;
        if (mLeafs != null)
            for (GL2SliceLeaf leaf : mLeafs)
                n += leaf.getNumDrawsWithLayer(layer);
        return n;
    }

    public GL2Slice getSlice()
    {
        return mSlice;
    }

    public GL2Layer getLayer()
    {
        return mSlice.getLayer();
    }

    public String getName()
    {
        return mName;
    }

    public GL2Bound2 getBound()
    {
        return mBound;
    }

    /**
     * Covers this node's own quad only, while getBound covers the whole subtree.
     */
    public GL2Bound2 getExpandedBound()
    {
        return mExpandedFrame.getBound();
    }
}
