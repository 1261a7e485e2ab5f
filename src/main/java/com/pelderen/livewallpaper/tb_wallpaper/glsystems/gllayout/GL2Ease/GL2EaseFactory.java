package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Ease;

import android.util.Log;

/**
 * Eases by the timing names used in layout JSON. The instances are stateless, so they are shared.
 */
public class GL2EaseFactory {

    protected static final GL2Ease LINEAR = new GL2Ease() {
        @Override
        public float get(float t) {
            return t;
        }
    };

    protected static final GL2Ease EASE_IN = new GL2Ease() {
        @Override
        public float get(float t) {
            return t * t;
        }
    };

    protected static final GL2Ease EASE_OUT = new GL2Ease() {
        @Override
        public float get(float t) {
            float u = 1f - t;
            return 1f - u * u;
        }
    };

    // Quadratic in up to 0.5, then quadratic out; both halves meet at (0.5, 0.5).
    protected static final GL2Ease EASE_IN_OUT = new GL2Ease() {
        @Override
        public float get(float t) {
            if (t < 0.5f) return 2f * t * t;
            float u = 1f - t;
            return 1f - 2f * u * u;
        }
    };

    /**
     * An unknown name is logged and gives null, which callers treat as linear.
     */
    public static GL2Ease get(String name) {
        if ("linear".equals(name)) return LINEAR;
        if ("easeIn".equals(name)) return EASE_IN;
        if ("easeOut".equals(name)) return EASE_OUT;
        if ("easeInOut".equals(name)) return EASE_IN_OUT;
        Log.e("errand", "Unknown timing " + name);
        return null;
    }
}
