/*
 * Turns a frame's angle, uniform scale and per-axis scales into two world-space axis vectors, and
 * moves the stored position so that a given pivot point lands where the frame's position was. It
 * then records the packed colour and the axis-aligned box around a width-by-height quad. The
 * overloads that take a GL2ExpandedFrame compose a child onto an already expanded parent: the
 * child's local origin is mapped through the parent's axes, and its angle, scales and optionally
 * colour are combined with the parent's before the axes are rebuilt. Every expand path ends in
 * updateBound, so the getters reflect the last expand call.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Frame;

import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils.GL2Bound2;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils.GL2Point2;

public class GL2ExpandedFrame extends GL2Frame {

    protected transient float mPivotX = 0f;
    protected transient float mPivotY = 0f;
    /**
     * Image of the local unit x vector, (cos·scale·scaleX, sin·scale·scaleX); it starts as the
     * identity axis.
     */
    protected transient GL2Point2 mXAxis = new GL2Point2(1f, 0f);
    protected transient GL2Point2 mYAxis = new GL2Point2(0f, 1f);
    protected transient GL2Bound2 mBound = new GL2Bound2();
    protected transient int mColor = 0xFFFFFFFF;

    public GL2Point2 getXAxis() {
        return mXAxis;
    }

    public GL2Point2 getYAxis() {
        return mYAxis;
    }

    public GL2Bound2 getBound() {
        return mBound;
    }

    public int getColor() {
        return mColor;
    }

    public void expand(float pivotX, float pivotY, float width, float height) {
        // Example: angle 90, scale 1, scaleX 2, scaleY 1 give xAxis (0,2) and yAxis (-1,0), up to
        // float rounding; pivot (10,5) then adds 5 to mX and subtracts 20 from mY.
        double angleInRadians = (mAngle * Math.PI) / 180.0;
        float a = ((float) Math.cos(angleInRadians)) * mScale;
        float b = ((float) Math.sin(angleInRadians)) * mScale;
        mXAxis.set(a * mScaleX, b * mScaleX);
        mYAxis.set(-b * mScaleY, a * mScaleY);
        // The pivot is recorded before the shift, so it is the point the pivot of the quad now
        // sits on.
        mPivotX = mX;
        mPivotY = mY;
        mX -= mXAxis.x * pivotX + mYAxis.x * pivotY;
        mY -= mXAxis.y * pivotX + mYAxis.y * pivotY;
        mColor = getColorAsInt();
        updateBound(width, height);
    }

    public void expand(GL2Frame frame, float pivotX, float pivotY, float width, float height) {
        // Copies every field of frame, visibility included, so any earlier expansion held here is
        // discarded.
        super.set(frame);
        expand(pivotX, pivotY, width, height);
    }

    public void expand(GL2ExpandedFrame frame, float pivotX, float pivotY, float width, float height, boolean applyColor) {
        // The first pass uses only this frame's own values to find its origin relative to the
        // pivot, in the parent's local space.
        double a0 = (mAngle * Math.PI) / 180.0;
        float a0c = ((float) Math.cos(a0)) * mScale;
        float a0s = ((float) Math.sin(a0)) * mScale;
        mXAxis.set(a0c * mScaleX, a0s * mScaleX);
        mYAxis.set(-a0s * mScaleY, a0c * mScaleY);
        float localX = mX - mXAxis.x * pivotX - mYAxis.x * pivotY;
        float localY = mY - mXAxis.y * pivotX - mYAxis.y * pivotY;
        // The parent's mX and mY already hold its shifted origin, so the child lands inside the
        // parent's rotated and scaled space.
        mX = frame.mX + frame.mXAxis.x * localX + frame.mYAxis.x * localY;
        mY = frame.mY + frame.mXAxis.y * localX + frame.mYAxis.y * localY;
        // Angles add and scales multiply; the axes must be rebuilt afterwards from these combined
        // values, not reused from the first pass.
        mAngle += frame.mAngle;
        mScale *= frame.mScale;
        mScaleX *= frame.mScaleX;
        mScaleY *= frame.mScaleY;
        // With applyColor false the child keeps its own channels.
        if (applyColor) {
            mA *= frame.mA;
            mR *= frame.mR;
            mG *= frame.mG;
            mB *= frame.mB;
        }
        double a1 = (mAngle * Math.PI) / 180.0;
        float a1c = ((float) Math.cos(a1)) * mScale;
        float a1s = ((float) Math.sin(a1)) * mScale;
        mXAxis.set(a1c * mScaleX, a1s * mScaleX);
        mYAxis.set(-a1s * mScaleY, a1c * mScaleY);
        mPivotX = mX + mXAxis.x * pivotX + mYAxis.x * pivotY;
        mPivotY = mY + mXAxis.y * pivotX + mYAxis.y * pivotY;
        mColor = getColorAsInt();
        updateBound(width, height);
    }

    public void expand(GL2Frame frame, GL2ExpandedFrame ancestor, float pivotX, float pivotY, float width, float height, boolean applyColor) {
        // Copying frame first makes the composition start from frame's values rather than from
        // this object's previous result.
        super.set(frame);
        expand(ancestor, pivotX, pivotY, width, height, applyColor);
    }

    /**
     * Adds all four corners of the parallelogram spanned by width along the x axis and height
     * along the y axis, so the box grows with rotation; with axes (0,2) and (-1,0), width 10,
     * height 5 and origin (0,0), the corners are (0,0), (-5,20), (0,20) and (-5,0).
     */
    protected void updateBound(float width, float height) {
        mBound.reset();
        mBound.add(mX, mY);
        mBound.add(mX + mXAxis.x * width + mYAxis.x * height, mY + mXAxis.y * width + mYAxis.y * height);
        mBound.add(mX + mXAxis.x * width, mY + mXAxis.y * width);
        mBound.add(mX + mYAxis.x * height, mY + mYAxis.y * height);
    }
}
