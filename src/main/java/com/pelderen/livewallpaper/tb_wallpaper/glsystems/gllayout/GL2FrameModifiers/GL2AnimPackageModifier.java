package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2FrameModifiers;

import com.google.gson.annotations.SerializedName;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Frame.GL2Frame;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2KeyFrames.GL2KeyFramesContainer;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import java.util.List;

/**
 * Named group of animations that run together on one frame. Owners pick the package named
 * DEFAULT_NAME as current after linking.
 */
public class GL2AnimPackageModifier extends GL2FrameModifier {

    public static final String DEFAULT_NAME = "default";

    @SerializedName("name")
    protected String mName;
    @SerializedName("anims")
    protected List<GL2AnimModifier> mAnims;

    public String getName() {
        return mName;
    }

    @Override
    public void linkAndFinalize(GL2Frame frame, GL2VarPool localVarPool, GL2VarPool globalVarPool, List<GL2KeyFramesContainer> keyFramesContainers) {
        if (mAnims == null) return;
        for (GL2AnimModifier anim : mAnims) anim.linkAndFinalize(frame, localVarPool, globalVarPool, keyFramesContainers);
    }

    /**
     * Anims apply in list order, all accumulating into the same frame.
     */
    @Override
    public void apply(float dt) {
        if (mAnims == null) return;
        for (GL2AnimModifier anim : mAnims) anim.apply(dt);
    }

    public void resetTime() {
        if (mAnims == null) return;
        for (GL2AnimModifier anim : mAnims) anim.resetTime();
    }

    /**
     * A package without anims counts as finished.
     */
    public boolean isTimeAnimFinished() {
        if (mAnims == null) return true;
        for (GL2AnimModifier anim : mAnims)
            if (!anim.isTimeAnimFinished()) return false;
        return true;
    }
}
