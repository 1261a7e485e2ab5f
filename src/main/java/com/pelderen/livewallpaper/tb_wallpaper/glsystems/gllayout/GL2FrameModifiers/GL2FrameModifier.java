package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2FrameModifiers;

import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Frame.GL2Frame;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2KeyFrames.GL2KeyFramesContainer;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import java.util.List;

/**
 * Changes a frame each tick. linkAndFinalize binds it to the frame it acts on, so apply() takes
 * only the time step.
 */
public abstract class GL2FrameModifier {

    public abstract void linkAndFinalize(GL2Frame frame, GL2VarPool localVarPool, GL2VarPool globalVarPool, List<GL2KeyFramesContainer> keyFramesContainers);

    public abstract void apply(float dt);
}
