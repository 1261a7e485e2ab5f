/*
 * Describes one textured layer loaded by Gson: texture size, blend, alpha-test and stencil
 * settings mapped to GL constants, an optional shader and a list of slices. linkAndFinalize
 * computes the size reciprocals before finalizing the shader and the slices, because slices
 * convert their pixel coordinates with those reciprocals. update forwards time to each slice.
 * glUpdateResources builds the shader program and a native batch sized by the slice count, and
 * glDestroyResources releases them selectively. The getters expose this render state to callers.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2SlicedLayer;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2KeyFrames.GL2KeyFramesContainer;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Shader.GL2Shader;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import java.util.List;

import static android.opengl.GLES20.*;

public class GL2Layer
{
	/**
	 * Maps the JSON names of comparison functions to their GL constants, which glGet returns.
	 */
	public enum Func
	{
		@SerializedName("never")    NEVER(GL_NEVER),
		@SerializedName("less")     LESS(GL_LESS),
		@SerializedName("lequal")   LEQUAL(GL_LEQUAL),
		@SerializedName("greater")  GREATER(GL_GREATER),
		@SerializedName("gequal")   GEQUAL(GL_GEQUAL),
		@SerializedName("equal")    EQUAL(GL_EQUAL),
		@SerializedName("notEqual") NOTEQUAL(GL_NOTEQUAL),
		@SerializedName("always")   ALWAYS(GL_ALWAYS);

		protected  int mGLValue;

		Func(int glValue)
		{
			this.mGLValue = glValue;
		}

		public int glGet(){ return mGLValue; }
	}

	/**
	 * Maps the JSON names of stencil operations to their GL constants. Note that "inc" and "dec"
	 * map to the non-wrapping GL_INCR and GL_DECR.
	 */
	public enum StencilOp
	{
		@SerializedName("keep")    KEEP(GL_KEEP),
		@SerializedName("zero")    ZERO(GL_ZERO),
		@SerializedName("replace") REPLACE(GL_REPLACE),
		@SerializedName("inc")    INCR(GL_INCR),
		@SerializedName("dec")  DECR(GL_DECR),
		@SerializedName("invert")   INVERT(GL_INVERT);

		protected  int mGLValue;

		StencilOp(int glValue)
		{
			this.mGLValue = glValue;
		}

		public int glGet(){ return mGLValue; }
	}

	/**
	 * Maps the JSON names of blend factors to their GL constants.
	 */
	public enum Blend 
	{
		@SerializedName("zero")    					ZERO(GL_ZERO),
		@SerializedName("one")    					ONE(GL_ONE),
		@SerializedName("srcColor")     			SRC_COLOR(GL_SRC_COLOR),
		@SerializedName("oneMinusSrcColor")  		ONE_MINUS_SRC_COLOR(GL_ONE_MINUS_SRC_COLOR),
		@SerializedName("dstColor") 				DST_COLOR(GL_DST_COLOR),
		@SerializedName("oneMinusDstColor")  		ONE_MINUS_DST_COLOR(GL_ONE_MINUS_DST_COLOR),
		@SerializedName("srcAlpha")  				SRC_ALPHA(GL_SRC_ALPHA),
		@SerializedName("oneMinusSrcAlpha")   		ONE_MINUS_SRC_ALPHA(GL_ONE_MINUS_SRC_ALPHA),
		@SerializedName("dstAlpha")   				DST_ALPHA(GL_DST_ALPHA),
		@SerializedName("oneMinusDstAlpha")    		ONE_MINUS_DST_ALPHA(GL_ONE_MINUS_DST_ALPHA);

		protected  int mGLValue;

		Blend(int glValue)
		{
			this.mGLValue = glValue;
		}

		public int glGet(){ return mGLValue; }
	}

	@SerializedName("name")
	protected String mName;

	@SerializedName("width")
	protected float mWidth;

	@SerializedName("height")
	protected float mHeight;

	/**
	 * The defaults give standard alpha blending: src * srcAlpha + dst * (1 - srcAlpha).
	 */
	@SerializedName("srcBlend")
	protected Blend mSrcBlend = Blend.SRC_ALPHA;
	@SerializedName("dstBlend")
	protected Blend mDstBlend = Blend.ONE_MINUS_SRC_ALPHA;

	@SerializedName("alphaTestRef")
	protected float mAlphaTestRef = 0.0f;

	@SerializedName("stencilEnable")
	protected boolean mIsStencilEnabled = false;
	@SerializedName("stencilFunc")
	protected Func mStencilFunc = Func.ALWAYS;
	@SerializedName("stencilRef")
	protected int mStencilRef = 0;
	/**
	 * A read mask of 255 compares all eight low stencil bits. A write mask of 0 keeps the stencil
	 * buffer unchanged, whatever the stencil ops are.
	 */
	@SerializedName("stencilReadMask")
	protected int mStencilReadMask = 255;
	@SerializedName("stencilWriteMask")
	protected int mStencilWriteMask = 0;
	@SerializedName("stencilStencilFailOp")
	protected StencilOp mStencilStencilFailOp = StencilOp.KEEP;
	@SerializedName("stencilDepthFailOp")
	protected StencilOp mStencilDepthFailOp = StencilOp.KEEP;
	@SerializedName("stencilDepthPassOp")
	protected StencilOp mStencilDepthPassOp = StencilOp.KEEP;

	@SerializedName("shader")
	protected GL2Shader mShader;

	@SerializedName("slices")
	protected List<GL2Slice> mSlices;

	/**
	 * Reciprocals of the layer size, 1.0 until set or linkAndFinalize runs. Slices multiply by
	 * them to reach map space: with a width of 512, x = 256 becomes 0.5.
	 */
	protected transient float mOOWidth = 1.0f;
	protected transient float mOOHeight = 1.0f;

	protected transient long mGLBatcher = 0;
	protected transient int mGLTexture = 0;

	public  String getName() { return mName; }

	public float getWidth() { return mWidth; }

	public float getHeight() { return mHeight; }

	public float getOOWidth() { return mOOWidth; }

	public float getOOHeight() { return mOOHeight; }

	public Blend getSrcBlend() {    return mSrcBlend; }

	public Blend getDstBlend() { return mDstBlend;  }

	public float getAlphaTestRef() { return mAlphaTestRef; }

	public boolean isStencilEnabled() { return mIsStencilEnabled; }

	public Func getStencilFunc() { return mStencilFunc; }

	public int getStencilRef() { return mStencilRef; }

	public int getStencilReadMask() { return mStencilReadMask; }

	public int getStencilWriteMask() { return mStencilWriteMask; }

	public StencilOp getStencilStencilFailOp() { return mStencilStencilFailOp; }

	public StencilOp getStencilDepthFailOp() { return mStencilDepthFailOp; }

	public StencilOp getStencilDepthPassOp() { return mStencilDepthPassOp; }

	/**
	 * Updates the reciprocals that slices read the next time they expand their frames.
	 */
	public void set(float width, float height)
	{
		mWidth = width;
		mHeight = height;

		mOOWidth = 1.0f / mWidth;
		mOOHeight = 1.0f / mHeight;
	}

	public void linkAndFinalize(Context context, GL2VarPool localVarPool, GL2VarPool globalVarPool, List<GL2KeyFramesContainer> keyFramesContainers)
	{
		// Must precede slice linking, because GL2Slice.expandMapFrame reads getOOWidth and
		// getOOHeight.
		mOOWidth = 1.0f / mWidth;
		mOOHeight = 1.0f / mHeight;

		if (mShader != null)
		{
			mShader.linkAndFinalize(context, localVarPool, globalVarPool);
		}

		for (GL2Slice slice : mSlices)
		{
			// Each slice keeps this layer as its back-reference.
			slice.linkAndFinalize(this, localVarPool, globalVarPool, keyFramesContainers);
		}
	}

	public void update(float timeSec)
	{
		if (mSlices == null) return;

		for(GL2Slice slice : mSlices)
		{
			slice.update(timeSec);
		}
	}

	public GL2Slice getSlice(int index)
	{
		return mSlices.get(index);
	}

	/**
	 * Linear search that returns the first slice whose name matches, or null when none does.
	 * sliceName must not be null, since equals is called on it.
	 */
	public GL2Slice getSlice(String sliceName)
	{
		for(GL2Slice slice : mSlices)
		{
			if (slice.mName != null && sliceName.equals(slice.mName))
			{
				return slice;
			}
		}

		return null;
	}

	public GL2Shader getShader() { return mShader; }

	/**
	 * Only stores the handle; no GL call is made here.
	 */
	public void glSetTexture(int glTexture)
	{
		mGLTexture = glTexture;
	}

	/**
	 * glShader stays 0 when there is no shader and is passed to batchNew as is. A batcher is
	 * created on the first call with a nonzero slice count, and afterwards is recreated only when
	 * changedDesiredNumSlices is set. Example: 3 slices request batchNew with 12 and 18.
	 */
	public void glUpdateResources(int engineId, int desiredNumSlices, boolean changedDesiredNumSlices, boolean forceShaderRecompile)
	{
		int glShader = 0;
		if (mShader != null)
		{
			mShader.glUpdateResources(forceShaderRecompile);
			glShader =  mShader.glGetProgram();
		}

		if (0 == mGLBatcher)
		{
			if (desiredNumSlices != 0)
			{
				mGLBatcher = Native.batchNew(engineId, glShader, desiredNumSlices * 4, desiredNumSlices * 6);
			}
		}
		else if (changedDesiredNumSlices)
		{
			// The old batch is deleted and the handle set to 0 first, so a new count of 0 leaves
			// no stale handle.
			Native.batchDelete(mGLBatcher);
			mGLBatcher = 0;

			if (desiredNumSlices != 0)
			{
				mGLBatcher = Native.batchNew(engineId, glShader, desiredNumSlices * 4, desiredNumSlices * 6);
			}
		}
	}

    /**
     * The two flags act independently. destroyOnlyOwnBatcher deletes this layer's batch and clears
     * its handle, and changeShaders releases the shader's GL objects.
     */
    public void glDestroyResources(int engineId, boolean destroyOnlyOwnBatcher, boolean changeShaders)
	{
		if (destroyOnlyOwnBatcher)
		{
			if (mGLBatcher != 0)
			{
				Native.batchDelete(mGLBatcher);
				mGLBatcher = 0;
			}
		}

		if (changeShaders && mShader != null)
		{
			mShader.glDestroyResources();
		}
	}

	public int glGetTexture()
	{
		return mGLTexture;
	}

	/**
	 * Returns 0 while no batch exists.
	 */
	public long glGetBatch()
	{
		return mGLBatcher;
	}
}
