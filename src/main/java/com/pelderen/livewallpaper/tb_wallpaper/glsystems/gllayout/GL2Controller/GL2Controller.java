package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Controller;

import android.view.MotionEvent;

import com.google.gson.annotations.SerializedName;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Layout;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

/**
 * Turns input into layout vars. GL2Layout calls declareVars first, before anything resolves var
 * names, and linkAndFinalize last, against the fully linked layout.
 */
public abstract class GL2Controller {

    /**
     * One name/value pair of the layout's "controllerConf". The value stays a string, and each
     * controller parses what it needs.
     */
    public static class Conf {
        @SerializedName("name")
        protected String mName;
        @SerializedName("value")
        protected String mValue;

        public String getName() {
            return mName;
        }

        public String getValue() {
            return mValue;
        }
    }

    /**
     * confs is null when the layout has no "controllerConf".
     */
    public abstract void declareVars(GL2VarPool local, GL2VarPool global, Conf[] confs);

    public abstract void linkAndFinalize(GL2Layout layout);

    public abstract void onTouch(MotionEvent event);

    public abstract void onSurfaceChange(float width, float height);

    public abstract void update(float dt);
}
