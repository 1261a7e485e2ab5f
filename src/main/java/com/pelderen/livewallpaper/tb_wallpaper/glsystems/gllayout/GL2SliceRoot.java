/*
 * A top-level node of the slice tree that places itself either within the whole drawing area or
 * next to another named root, its anchor. After rootSetPoseAndScale, rootPrepareForFit clears a
 * per-root flag, and rootFit turns the frame's fractional position into coordinates, fitting the
 * anchor first. The flag stops a root from being converted twice when several roots share one
 * anchor. Only named roots keep their own expanded frame, and dependents read that frame as their
 * anchor bounds.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout;

import com.google.gson.annotations.SerializedName;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Frame.GL2ExpandedFrame;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2KeyFrames.GL2KeyFramesContainer;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2SlicedLayer.GL2Layer;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils.GL2Bound2;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import java.util.List;

public class GL2SliceRoot extends GL2SliceLeaf
{
    /**
     * Selects which region around the anchor's bound the fractional position is mapped into.
     */
    public enum Location
    {
        @SerializedName("inside") INSIDE,
        @SerializedName("right") RIGHT,
        @SerializedName("upRight") UP_RIGHT,
        @SerializedName("up") UP,
        @SerializedName("upLeft") UP_LEFT,
        @SerializedName("left") LEFT,
        @SerializedName("downLeft") DOWN_LEFT,
        @SerializedName("down") DOWN,
        @SerializedName("downRight") DOWN_RIGHT
    }

    @SerializedName("anchor")
    protected String mLinkAnchorName;
    /**
     * The first other root whose name matches; it stays null if there is no match, and the root is
     * then fitted to the full area.
     */
    protected transient GL2SliceRoot mAnchor;

    @SerializedName("locationToAnchor")
    protected Location mLocation = Location.INSIDE;

    /**
     * Created only when the root has a name; anchor lookup matches only named roots, so every
     * anchor has this frame.
     */
    protected transient GL2ExpandedFrame mRootExpandedFrame;
    protected transient boolean mCacheIsFit = false;

    /**
     * The roots list must hold all roots, since the anchor is looked up in it before the inherited
     * linking runs.
     */
    public void linkAndFinalize(GL2VarPool localVarPool, GL2VarPool globalVarPool, List<GL2KeyFramesContainer> keyFramesContainers, List<GL2Layer> layers, List<GL2SliceRoot> roots)
    {
        if (mLinkAnchorName != null)
        {
            for (GL2SliceRoot root : roots)
            {
                if ((root != this) && (root.mName != null) && (root.mName.equals(mLinkAnchorName)))
                {
                    mAnchor = root;
                    break;
                }
            }
        }

        if (mName != null)
            mRootExpandedFrame = new GL2ExpandedFrame();

        super.linkAndFinalize(localVarPool, globalVarPool, keyFramesContainers, layers);
    }

    /**
     * Resets the whole tree to its poses and applies the scale to the root frame only; rootFit
     * must follow, because it reads the frame position as fractions.
     */
    public void rootSetPoseAndScale(float scale)
    {
        setPose();
        mFrame.accScale(scale);
    }

    public void rootPrepareForFit()
    {
        mCacheIsFit = false;
    }

    public void rootFit(float width, float height)
    {
        // Fitting changes the frame in place, so running it twice would scale coordinates that are
        // already converted.
        if (mCacheIsFit)
            return;

        if (mAnchor != null)
        {
            // Fitting the anchor first makes sure its bound is current before it is read.
            mAnchor.rootFit(width, height);
            GL2Bound2 anchorBound = mAnchor.mRootExpandedFrame.getBound();
            // Space from the anchor's max edge to the area's far edge, used by the RIGHT and DOWN
            // cases.
            float rightWidth = width - anchorBound.max.x;
            float downHeight = height - anchorBound.max.y;

            switch (mLocation)
            {
                case INSIDE:
                    // For example, an anchor with min.x 100 and width 200 and a fraction of 0.5
                    // gives x = 200.
                    mFrame.setX(anchorBound.min.x + mFrame.getX() * anchorBound.getWidth());
                    mFrame.setY(anchorBound.min.y + mFrame.getY() * anchorBound.getHeight());
                    break;

                case RIGHT:
                    mFrame.setX(anchorBound.max.x + mFrame.getX() * rightWidth);
                    mFrame.setY(anchorBound.min.y + mFrame.getY() * anchorBound.getHeight());
                    break;

                case UP_RIGHT:
                    mFrame.setX(anchorBound.max.x + mFrame.getX() * rightWidth);
                    // Maps 0 to 1 onto the range from 0 up to the anchor's min.y.
                    mFrame.setY(mFrame.getY() * anchorBound.min.y);
                    break;

                case UP:
                    mFrame.setX(anchorBound.min.x + mFrame.getX() * anchorBound.getWidth());
                    mFrame.setY(mFrame.getY() * anchorBound.min.y);
                    break;

                case UP_LEFT:
                    // Maps 0 to 1 onto the range from 0 up to the anchor's min.x.
                    mFrame.setX(mFrame.getX() * anchorBound.min.x);
                    mFrame.setY(mFrame.getY() * anchorBound.min.y);
                    break;

                case LEFT:
                    mFrame.setX(mFrame.getX() * anchorBound.min.x);
                    mFrame.setY(anchorBound.min.y + mFrame.getY() * anchorBound.getHeight());
                    break;

                case DOWN_LEFT:
                    mFrame.setX(mFrame.getX() * anchorBound.min.x);
                    mFrame.setY(anchorBound.max.y + mFrame.getY() * downHeight);
                    break;

                case DOWN:
                    mFrame.setX(anchorBound.min.x + mFrame.getX() * anchorBound.getWidth());
                    mFrame.setY(anchorBound.max.y + mFrame.getY() * downHeight);
                    break;

                case DOWN_RIGHT:
                    mFrame.setX(anchorBound.max.x + mFrame.getX() * rightWidth);
                    mFrame.setY(anchorBound.max.y + mFrame.getY() * downHeight);
                    break;
            }
        }
        else
        {
            // With no anchor the fractions apply to the full area, so 0.25 with a width of 1080
            // gives 270.
            mFrame.setX(mFrame.getX() * width);
            mFrame.setY(mFrame.getY() * height);
        }

        if (mName != null)
            mRootExpandedFrame.expand(mFrame, mSlice.getPivotX(), mSlice.getPivotY(), mSlice.getWidth(), mSlice.getHeight());

        mCacheIsFit = true;
    }
}
