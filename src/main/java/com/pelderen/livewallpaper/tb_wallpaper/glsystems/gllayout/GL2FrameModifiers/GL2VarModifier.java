/*
 * Offsets a frame from named float variables, across six channels: x, y, angle, scale, scaleX and
 * scaleY. Each channel pairs a ratio variable name with a range that maps the variable's value to
 * an amount. Gson or the setters fill the names and ranges, linkAndFinalize resolves the names
 * into variables, and apply then accumulates each mapped amount into the frame, adding for
 * position and angle and multiplying for the scales. A channel acts only when both its variable
 * and its range are present. Because names are resolved only in linkAndFinalize, a name set
 * afterwards has no effect until it runs again, while a new range takes effect at once.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2FrameModifiers;

import com.google.gson.annotations.SerializedName;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Frame.GL2Frame;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2KeyFrames.GL2KeyFramesContainer;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils.GL2AngleRange;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils.GL2ScalarRange;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarFloat;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import java.util.List;

public class GL2VarModifier extends GL2FrameModifier {

    protected transient GL2Frame mFrame;
    /**
     * Resolved variables; each stays null until linkAndFinalize finds its name, which keeps the
     * matching channel inactive.
     */
    protected transient GL2VarFloat mXRatio;
    protected transient GL2VarFloat mYRatio;
    protected transient GL2VarFloat mAngleRatio;
    protected transient GL2VarFloat mScaleRatio;
    protected transient GL2VarFloat mScaleXRatio;
    protected transient GL2VarFloat mScaleYRatio;
    @SerializedName("xRatio")
    protected String mLinkXRatioName;
    @SerializedName("yRatio")
    protected String mLinkYRatioName;
    @SerializedName("angleRatio")
    protected String mLinkAngleRatioName;
    @SerializedName("scaleRatio")
    protected String mLinkScaleRatioName;
    @SerializedName("scaleXRatio")
    protected String mLinkScaleXRatioName;
    @SerializedName("scaleYRatio")
    protected String mLinkScaleYRatioName;
    /**
     * Ranges that map a variable's value to the amount accumulated into the frame.
     */
    @SerializedName("xRange")
    protected GL2ScalarRange mXRange;
    @SerializedName("yRange")
    protected GL2ScalarRange mYRange;
    @SerializedName("angleRange")
    protected GL2AngleRange mAngleRange;
    @SerializedName("scaleRange")
    protected GL2ScalarRange mScaleRange;
    @SerializedName("scaleXRange")
    protected GL2ScalarRange mScaleXRange;
    @SerializedName("scaleYRange")
    protected GL2ScalarRange mScaleYRange;

    @Override
    public void linkAndFinalize(GL2Frame frame, GL2VarPool localVarPool, GL2VarPool globalVarPool, List<GL2KeyFramesContainer> keyFramesContainers) {
        mFrame = frame;
        // Each name is resolved through localVarPool, with globalVarPool passed along. An unset
        // name leaves its channel inactive.
        if (mLinkXRatioName != null) mXRatio = localVarPool.get(mLinkXRatioName, globalVarPool);
        if (mLinkYRatioName != null) mYRatio = localVarPool.get(mLinkYRatioName, globalVarPool);
        if (mLinkAngleRatioName != null) mAngleRatio = localVarPool.get(mLinkAngleRatioName, globalVarPool);
        if (mLinkScaleRatioName != null) mScaleRatio = localVarPool.get(mLinkScaleRatioName, globalVarPool);
        if (mLinkScaleXRatioName != null) mScaleXRatio = localVarPool.get(mLinkScaleXRatioName, globalVarPool);
        if (mLinkScaleYRatioName != null) mScaleYRatio = localVarPool.get(mLinkScaleYRatioName, globalVarPool);
        // Only the angle range has its own finalize step, and it must run before apply calls
        // getDeg.
        if (mAngleRange != null) mAngleRange.linkAndFinalize();
    }

    @Override
    public void apply(float dt) {
        // Each call reads the variable's current value, so the frame follows the variable; the
        // amount is added to whatever earlier modifiers left in the frame.
        if (mXRatio != null && mXRange != null) mFrame.accX(mXRange.get(mXRatio.get()));
        if (mYRatio != null && mYRange != null) mFrame.accY(mYRange.get(mYRatio.get()));
        // getDeg is used because the frame keeps its angle in degrees, which expand converts to
        // radians.
        if (mAngleRatio != null && mAngleRange != null) mFrame.accAngle(mAngleRange.getDeg(mAngleRatio.get()));
        // The scale channels multiply, so a mapped value of 1 leaves the scale unchanged and 0
        // collapses it.
        if (mScaleRatio != null && mScaleRange != null) mFrame.accScale(mScaleRange.get(mScaleRatio.get()));
        if (mScaleXRatio != null && mScaleXRange != null) mFrame.accScaleX(mScaleXRange.get(mScaleXRatio.get()));
        if (mScaleYRatio != null && mScaleYRange != null) mFrame.accScaleY(mScaleYRange.get(mScaleYRatio.get()));
    }

    /**
     * Name and range are set together; a null name leaves the channel inactive at the next
     * linkAndFinalize.
     */
    public void setX(String xRatio, GL2ScalarRange xRange) {
        mLinkXRatioName = xRatio;
        mXRange = xRange;
    }

    public void setY(String yRatio, GL2ScalarRange yRange) {
        mLinkYRatioName = yRatio;
        mYRange = yRange;
    }

    public void setAngle(String angleRatio, GL2AngleRange angleRange) {
        mLinkAngleRatioName = angleRatio;
        mAngleRange = angleRange;
    }

    public void setScale(String scaleRatio, GL2ScalarRange scaleRange) {
        mLinkScaleRatioName = scaleRatio;
        mScaleRange = scaleRange;
    }

    public void setScaleX(String scaleXRatio, GL2ScalarRange scaleXRange) {
        mLinkScaleXRatioName = scaleXRatio;
        mScaleXRange = scaleXRange;
    }

    public void setScaleY(String scaleYRatio, GL2ScalarRange scaleYRange) {
        mLinkScaleYRatioName = scaleYRatio;
        mScaleYRange = scaleYRange;
    }
}
