/*
 * Loads a layered 2D scene from JSON and runs it per frame. After Gson fills the configured
 * fields, linkAndFinalize wires the controller, key frames, layers, animated variables and slice
 * roots together through one local variable pool plus the caller's global pool. onSurfaceChange
 * then records the surface size and sizes each layer's GL resources by how many draws the roots
 * make with it. Every frame, update runs the controller, animated variables and layers, places and
 * fits the roots, and collects their bounds. draw then fills each layer's batch from the roots and
 * submits it through native code.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout;

import android.content.Context;
import android.view.MotionEvent;

import com.google.gson.annotations.SerializedName;
import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Controller.GL2Controller;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Controller.GL2ControllerFactory;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2KeyFrames.GL2KeyFramesContainer;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Shader.GL2Shader;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2SlicedLayer.GL2Layer;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2SlicedLayer.GL2Slice;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils.GL2Bound2;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import java.util.List;

public class GL2Layout {
    /**
     * How the screen slice's size maps to the surface size; update computes the scale each value
     * yields.
     */
    public enum Fit {
        @SerializedName("contained") CONTAINED,
        @SerializedName("cover") COVER,
        @SerializedName("free") FREE
    }



    @SerializedName("name")
    protected String mName;
    @SerializedName("controllerClass")
    protected String mLinkControllerClassName;
    @SerializedName("screenSlice")
    protected String mLinkScreenSliceName;
    @SerializedName("screenSliceFit")
    protected Fit mScreenSliceFit = Fit.CONTAINED;
    @SerializedName("screenSliceScale")
    protected float mScreenSliceScale = 1;
    @SerializedName("keyFramesContainers")
    protected List<GL2KeyFramesContainer> mKeyFramesContainers;
    @SerializedName("animatedVars")
    protected List<GL2AnimatedVars> mAnimatedVars;
    @SerializedName("layers")
    protected List<GL2Layer> mLayers;
    @SerializedName("items")
    protected List<GL2SliceRoot> mRoots;
    @SerializedName("controllerConf")
    protected GL2Controller.Conf[] mControllerConfs;

    /**
     * Shared by every layer, animated variable and root this layout links, and handed to the
     * controller's declareVars.
     */
    protected transient GL2VarPool mLocalVarPool = new GL2VarPool();
    protected transient GL2Controller mController;
    protected transient GL2Slice mScreenSlice;
    protected transient GL2Bound2 mBound = new GL2Bound2();
    /**
     * Surface size from onSurfaceChange; both stay 0 until it runs, and update and draw both
     * divide by or with them.
     */
    protected transient float mWidth;
    protected transient float mHeight;

    public GL2Layout() {}

    public void rootClearLeafs(GL2SliceRoot sr) {
        sr.clearLeafs();
    }

    /**
     * Links the new leaf with this layout's local pool, key frames and layers, the same context
     * the roots were linked with.
     */
    public void rootAddLeaf(GL2SliceRoot sr, GL2SliceLeaf sl, GL2VarPool globalVarPool) {
        sr.addLeaf(sl, mLocalVarPool, globalVarPool, mKeyFramesContainers, mLayers);
    }

    public void linkAndFinalize(Context context, GL2VarPool globalVarPool) {
        // The controller is built and declares its variables before anything else links, so those
        // variables are already in the pools when layers, animated variables and roots resolve
        // names.
        if(mLinkControllerClassName!=null) mController = GL2ControllerFactory.build(mLinkControllerClassName);
        if(mController!=null) mController.declareVars(mLocalVarPool, globalVarPool, mControllerConfs);
        if(mLinkScreenSliceName!=null) {
            // The first layer holding a slice with this name wins; mLayers and mRoots are iterated
            // without null checks, so a layout must define both.
            for(GL2Layer layer : mLayers) {
                mScreenSlice = layer.getSlice(mLinkScreenSliceName);
                if(mScreenSlice!=null) break;
            }
        }
        if(mKeyFramesContainers!=null) {
            // Key frame containers are finalized before the list is passed to the layers, animated
            // variables and roots below.
            for (GL2KeyFramesContainer kf : mKeyFramesContainers) kf.linkAndFinalize();
        }
        for(GL2Layer layer : mLayers)
            layer.linkAndFinalize(context, mLocalVarPool, globalVarPool, mKeyFramesContainers);
        if(mAnimatedVars!=null) {
            for (GL2AnimatedVars av : mAnimatedVars)
                av.linkAndFinalize(mLocalVarPool, globalVarPool, mKeyFramesContainers);
        }
        for(GL2SliceRoot sr : mRoots)
            sr.linkAndFinalize(mLocalVarPool, globalVarPool, mKeyFramesContainers, mLayers, mRoots);
        // Linked last, receiving the whole layout once every other part is in place.
        if(mController!=null) mController.linkAndFinalize(this);
    }

    public void glUpdateResources(int engineId, boolean changedDesiredNumSlices, boolean forceShaderRecompile) {
        for(GL2Layer layer : mLayers) {
            // Example: if one root draws with a layer three times and another root once, the layer
            // is given 4 and sizes its resources for that count.
            int numLayerDraws = 0;
            for(GL2SliceRoot sr : mRoots)
                numLayerDraws += sr.getNumDrawsWithLayer(layer);
            layer.glUpdateResources(engineId, numLayerDraws, changedDesiredNumSlices, forceShaderRecompile);
        }
    }

    public void glDestroyResources(int engineId, boolean destroyOnlyOwnBatcher, boolean changeShaders) {
        for(GL2Layer layer : mLayers)
            layer.glDestroyResources(engineId, destroyOnlyOwnBatcher, changeShaders);
    }

    public void onTouch(MotionEvent event) {
        if(mController!=null) mController.onTouch(event);
    }

    public void onSurfaceChange(int engineId, float width, float height,
                     boolean changedDesiredNumSlices, boolean forceShaderRecompile) {
        // Stored before the controller and resources are updated, so they and later update and
        // draw calls use the new size.
        mWidth = width;
        mHeight = height;
        if(mController!=null) mController.onSurfaceChange(width, height);
        glUpdateResources(engineId, changedDesiredNumSlices, forceShaderRecompile);
    }

    public void updateController(float deltaTime) {
        if(mController!=null) mController.update(deltaTime);
    }

    public void update(float deltaTime, boolean runController) {
        // Passing false skips the controller here, letting callers run it separately through
        // updateController.
        if(runController) updateController(deltaTime);
        if(mAnimatedVars!=null) for (GL2AnimatedVars av : mAnimatedVars) av.update(deltaTime);
        for(GL2Layer layer : mLayers) layer.update(deltaTime);
        // fit the screen slice into the surface; FREE keeps only the configured scale
        float screenSliceScale = 1;
        if(mScreenSlice!=null) {
            // Example: a 1080x1920 surface and a 1000x1000 slice give scaleX 1.08 and scaleY 1.92;
            // CONTAINED takes 1.08, COVER 1.92, and a screenSliceScale of 0.5 would halve either.
            // With no screen slice the scale stays 1 and screenSliceScale is not applied.
            float scaleX = mWidth/mScreenSlice.getWidth();
            float scaleY = mHeight/mScreenSlice.getHeight();
            switch(mScreenSliceFit) {
                case CONTAINED:
                    screenSliceScale = scaleX < scaleY ? scaleX : scaleY;
                    break;
                case COVER:
                    screenSliceScale = scaleX > scaleY ? scaleX : scaleY;
                    break;
                default:
                    break;
            }
            screenSliceScale *= mScreenSliceScale;
        }

        // Each pass runs over every root before the next pass starts, so roots linked with the
        // full root list see the earlier phases of this frame already done for all roots.
        for(GL2SliceRoot sr : mRoots) {
            sr.rootSetPoseAndScale(screenSliceScale);
            sr.applyModifiers(deltaTime);
        }
        for(GL2SliceRoot sr : mRoots)
            sr.rootPrepareForFit();
        for(GL2SliceRoot sr : mRoots)
            sr.rootFit(mWidth, mHeight);
        // The layout bound is rebuilt every frame as the union of each root's bound after expand.
        mBound.reset();
        for(GL2SliceRoot sr : mRoots) {
            sr.expand(null);
            mBound.add(sr.mBound);
        }
    }

    public void draw() {
        // Inverse surface sizes go to the roots, which add their draws to the layers' batches.
        float invWidth = 1/mWidth;
        float invHeight = 1/mHeight;
        for(GL2SliceRoot sr : mRoots)
            sr.addToBatch(invWidth, invHeight);
        for(GL2Layer layer : mLayers) {
            long batch = layer.glGetBatch();
            // A zero handle means the layer has no batch to draw, so it is skipped; the rest are
            // submitted in list order.
            if(batch==0) continue;
            int textureId = layer.glGetTexture();
            int srcBlend = layer.getSrcBlend().glGet();
            int dstBlend = layer.getDstBlend().glGet();
            float alphaTestRef = layer.getAlphaTestRef();
            boolean stencilEnabled = layer.isStencilEnabled();
            int stencilFunc = layer.getStencilFunc().glGet();
            int stencilRef = layer.getStencilRef();
            int stencilReadMask = layer.getStencilReadMask();
            int stencilWriteMask = layer.getStencilWriteMask();
            int stencilStencilFailOp = layer.getStencilStencilFailOp().glGet();
            int stencilDepthFailOp = layer.getStencilDepthFailOp().glGet();
            int stencilDepthPassOp = layer.getStencilDepthPassOp().glGet();
            GL2Shader shader = layer.getShader();
            // Without a shader, no program is bound here and the draw uses whatever GL state is
            // current.
            if(shader!=null) shader.glBind();
            Native.batchDraw(batch, textureId, srcBlend, dstBlend, alphaTestRef,
                    stencilEnabled, stencilFunc, stencilRef,
                    stencilReadMask, stencilWriteMask, stencilStencilFailOp,
                    stencilDepthFailOp, stencilDepthPassOp);
        }
    }

    public void resetTime() {
        for(GL2SliceRoot sr : mRoots)
            sr.resetTime();
    }

    public boolean isTimeAnimFinished() {
        // True only when every root is finished, which also holds for a layout with no roots.
        for(GL2SliceRoot sr : mRoots)
            if(!sr.isTimeAnimFinished()) return false;
        return true;
    }

    public String getName() {
        return mName;
    }

    public int getNumLayers() {
        return mLayers.size();
    }

    public GL2Layer getLayer(int i) {
        return mLayers.get(i);
    }

    public GL2Layer getLayer(String name) {
        for(GL2Layer layer : mLayers) {
            // Layers without a name are skipped, and null is returned when nothing matches.
            if(layer.getName()==null) continue;
            if(name.equals(layer.getName())) return layer;
        }
        return null;
    }

    public GL2VarPool getLocalVarPool() {
        return mLocalVarPool;
    }

    public GL2Slice getScreenSlice() {
        return mScreenSlice;
    }

    public GL2Controller getController() {
        return mController;
    }

    public GL2Controller.Conf[] getControllerConf() {
        return mControllerConfs;
    }

    public GL2SliceRoot getRoot(int i) {
        return mRoots.get(i);
    }

    public GL2SliceRoot getRoot(String name) {
        for(GL2SliceRoot sr : mRoots) {
            if(name.equals(sr.getName())) return sr;
        }
        return null;
    }

    @Override
    public String toString() {
        // Object's default text, with ":" and the name appended when one is set.
        String s = super.toString();
        if(mName!=null) s += ":" + mName;
        return s;
    }
}
