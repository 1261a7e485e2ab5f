package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Controller;

import android.view.MotionEvent;

import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Layout;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarFloatMetaData;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

/**
 * Publishes the last touch point as "touchX" and "touchY" (shares of the surface, 0..1), plus the
 * speed, timer and damped vars GL2VarFloatMetaData derives from them.
 */
public class GL2TouchController extends GL2Controller {

    protected static final float START_VALUE = 0.5f;
    protected static final float SENSITIVITY = 0.0001f;

    protected GL2VarFloatMetaData mTouchX;
    protected GL2VarFloatMetaData mTouchY;
    protected float mWidth;
    protected float mHeight;
    // Starts at the centre, so update() before the first touch keeps the start value.
    protected float mLastX = START_VALUE;
    protected float mLastY = START_VALUE;

    @Override
    public void declareVars(GL2VarPool local, GL2VarPool global, Conf[] confs) {
        GL2VarFloatMetaData.Conf dampingConf = new GL2VarFloatMetaData.Conf();
        if (confs != null) dampingConf.set(confs);
        mTouchX = new GL2VarFloatMetaData(local, "touchX", START_VALUE, SENSITIVITY, dampingConf);
        mTouchY = new GL2VarFloatMetaData(local, "touchY", START_VALUE, SENSITIVITY, dampingConf);
    }

    @Override
    public void linkAndFinalize(GL2Layout layout) {
    }

    /**
     * onSurfaceChange must have run first; with a zero size the shares are Infinity or NaN.
     */
    @Override
    public void onTouch(MotionEvent event) {
        mLastX = event.getX() / mWidth;
        mLastY = event.getY() / mHeight;
    }

    @Override
    public void onSurfaceChange(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * Feeds the point every tick, touched or not, so the speed drops to 0 and the rest timers run
     * while the finger is still.
     */
    @Override
    public void update(float dt) {
        mTouchX.update(mLastX, dt);
        mTouchY.update(mLastY, dt);
    }
}
