package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Shader;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarFloat;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import static android.opengl.GLES20.*;

public class GL2ShaderUniformFloat
{
	@SerializedName("name")
	protected String mLinkName;

	@SerializedName("defaultValue")
	protected float mDefaultValue;

	protected transient GL2VarFloat mVar;
	protected transient int mIndex  = -1;

	/**
	 * Looks up the variable through the local pool, passing the global pool along. If none is
	 * found, it is declared in the local pool with the JSON default.
	 */
	public void linkAndFinalize(GL2VarPool localVarPool, GL2VarPool globalVarPool)
	{
		// First look in the local variable pool
		mVar = localVarPool.get(mLinkName, globalVarPool);

		if (mVar == null)
		{
			mVar = localVarPool.declare(mLinkName, mDefaultValue);
		}
	}

	public void glLink(int glProgram)
	{
		mIndex = glGetUniformLocation(glProgram, mLinkName);

		if (-1 == mIndex) Log.d("errand", "Unable to find shader uniform "+ mLinkName);
	}

	public void bind()
	{
		// -1 means the uniform is absent from the program or glLink has not run. Such uniforms are
		// skipped.
		if (mIndex != -1)
		{
			glUniform1f(mIndex, mVar.get());
		}
	}
}
