/*
 * Holds one transform-and-tint state: position, angle in degrees, uniform and per-axis scales,
 * colour channels and a visibility value, all read and written by Gson under the short names in
 * the annotations. Frames combine in two ways: set copies, while acc accumulates, adding position
 * and angle, multiplying scales and colour, and replacing visibility. The three-argument acc first
 * interpolates each field linearly between two frames, then accumulates that result the same way,
 * which lets a keyframe pair be blended into a frame. reset restores the defaults, and
 * accumulating one frame onto a reset frame reproduces that frame's values.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Frame;

import com.google.gson.annotations.SerializedName;

public class GL2Frame {

    /**
     * Each default is the identity for how its field accumulates: 0 for the additive fields and 1
     * for the multiplicative ones.
     */
    protected static final float POS_DEFAULT = 0f;
    protected static final float ANGLE_DEFAULT = 0f;
    protected static final float SCALE_DEFAULT = 1f;
    protected static final float COLOR_DEFAULT = 1f;
    protected static final float VISIBLE_DEFAULT = 1f;
    // positions
    @SerializedName("x")
    public float mX = POS_DEFAULT;
    @SerializedName("y")
    public float mY = POS_DEFAULT;
    // vars
    @SerializedName("angle")
    public float mAngle = ANGLE_DEFAULT;
    @SerializedName("scale")
    public float mScale = SCALE_DEFAULT;
    @SerializedName("scaleX")
    public float mScaleX = SCALE_DEFAULT;
    @SerializedName("scaleY")
    public float mScaleY = SCALE_DEFAULT;
    @SerializedName("a")
    public float mA = COLOR_DEFAULT;
    @SerializedName("r")
    public float mR = COLOR_DEFAULT;
    @SerializedName("g")
    public float mG = COLOR_DEFAULT;
    @SerializedName("b")
    public float mB = COLOR_DEFAULT;
    @SerializedName("visible")
    public float mVisible = VISIBLE_DEFAULT;

    public void accX(float x) {
        mX += x;
    }

    public void accY(float y) {
        mY += y;
    }

    public void setX(float x) {
        mX = x;
    }

    public void setY(float y) { mY = y; }

    public void accAngle(float angle) {
        mAngle += angle;
    }

    /**
     * Scale and colour accumulate by multiplication, so a factor of 0 wipes out every later
     * factor.
     */
    public void accScale(float scale) {
        mScale *= scale;
    }

    public void accScaleX(float scale) {
        mScaleX *= scale;
    }

    public void accScaleY(float scale) {
        mScaleY *= scale;
    }

    public void accA(float a) {
        mA *= a;
    }

    public void accR(float r) {
        mR *= r;
    }

    public void accG(float g) {
        mG *= g;
    }

    public void accB(float b) {
        mB *= b;
    }

    /**
     * Visibility is replaced, not accumulated, so the last frame applied wins.
     */
    public void setVisible(float visible) {
        mVisible = visible;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public float getAngle() {
        return mAngle;
    }

    public float getScale() {
        return mScale;
    }

    public float getScaleX() { return mScaleX; }

    public float getScaleY() { return mScaleY; }

    public float getVisible() { return mVisible; }

    public float getA() {
        return mA;
    }

    public float getR() {
        return mR;
    }

    public float getG() {
        return mG;
    }

    public float getB() {
        return mB;
    }

    /**
     * Packs the channels into 0xAARRGGBB by truncating channel·255; for example mA 1, mR 0.5, mG
     * 0, mB 1 give 0xFF7F00FF. No clamping is done, so each channel must stay within [0,1] to keep
     * to its own byte.
     */
    public int getColorAsInt() {
        int argb = 0;
        argb |= ((int) (mA * 255.0f)) << 24;
        argb |= ((int) (mR * 255.0f)) << 16;
        argb |= ((int) (mG * 255.0f)) << 8;
        argb |= ((int) (mB * 255.0f));
        return argb;
    }

    /**
     * Copies every field, visibility included, overwriting this frame completely.
     */
    public void set(GL2Frame frame) {
        mX = frame.mX;
        mY = frame.mY;
        mAngle = frame.mAngle;
        mScale = frame.mScale;
        mScaleX = frame.mScaleX;
        mScaleY = frame.mScaleY;
        mA = frame.mA;
        mR = frame.mR;
        mG = frame.mG;
        mB = frame.mB;
        mVisible = frame.mVisible;
    }

    public void acc(GL2Frame frame) {
        accX(frame.mX);
        accY(frame.mY);
        accAngle(frame.mAngle);
        accScale(frame.mScale);
        accScaleX(frame.mScaleX);
        accScaleY(frame.mScaleY);
        accA(frame.mA);
        accR(frame.mR);
        accG(frame.mG);
        accB(frame.mB);
        setVisible(frame.mVisible);
    }

    /**
     * t 0 accumulates left and t 1 accumulates right; for example mX from 0 to 10 at t 0.25 adds
     * 2.5, and scale from 1 to 3 at t 0.5 multiplies by 2.
     */
    public void acc(GL2Frame left, GL2Frame right, float t) {
        accX(left.mX + (right.mX - left.mX) * t);
        accY(left.mY + (right.mY - left.mY) * t);
        accAngle(left.mAngle + (right.mAngle - left.mAngle) * t);
        accScale(left.mScale + (right.mScale - left.mScale) * t);
        accScaleX(left.mScaleX + (right.mScaleX - left.mScaleX) * t);
        accScaleY(left.mScaleY + (right.mScaleY - left.mScaleY) * t);
        accA(left.mA + (right.mA - left.mA) * t);
        accR(left.mR + (right.mR - left.mR) * t);
        accG(left.mG + (right.mG - left.mG) * t);
        accB(left.mB + (right.mB - left.mB) * t);
        setVisible(left.mVisible + (right.mVisible - left.mVisible) * t);
    }

    public void reset() {
        mX = POS_DEFAULT;
        mY = POS_DEFAULT;
        mAngle = ANGLE_DEFAULT;
        mScale = SCALE_DEFAULT;
        mScaleX = SCALE_DEFAULT;
        mScaleY = SCALE_DEFAULT;
        mA = COLOR_DEFAULT;
        mR = COLOR_DEFAULT;
        mG = COLOR_DEFAULT;
        mB = COLOR_DEFAULT;
        mVisible = VISIBLE_DEFAULT;
    }
}
