/*
 * Loads vertex and fragment shader source text from app assets in linkAndFinalize and binds each
 * uniform to a variable pool. glUpdateResources then compiles and links the program on the GL
 * thread. glBind makes the program current and uploads each uniform's current value.
 * linkAndFinalize must run before glUpdateResources, because compilation uses the loaded sources.
 * Load, compile and link failures are only logged, never thrown.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Shader;

import android.content.Context;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import static android.opengl.GLES20.*;

public class GL2Shader
{
	@SerializedName("vertexShader")
	protected String mVertexShaderName;

	@SerializedName("fragmentShader")
	protected String mFragmentShaderName;

	@SerializedName("uniforms")
	protected List<GL2ShaderUniformFloat> mUniforms;

	/**
	 * GL object names. A program name of 0 means nothing has been built yet, and that triggers a
	 * build.
	 */
	protected transient int mVertexShader;
	protected transient int mFragmentShader;
	protected transient int mProgram;

	protected transient String mVertexShaderSrc;
	protected transient String mFragmentShaderSrc;

	public void linkAndFinalize(Context context, GL2VarPool localVarPool, GL2VarPool globalVarPool)
	{
		mVertexShaderSrc = getFile(context, mVertexShaderName);
		if (mVertexShaderSrc == null) Log.d("errand", "Unable to load shader "+mVertexShaderName);

		mFragmentShaderSrc = getFile(context, mFragmentShaderName);
		if (mFragmentShaderSrc == null) Log.d("errand", "Unable to load shader "+ mFragmentShaderName);

		if (mUniforms != null)
		{
			for (GL2ShaderUniformFloat uniform : mUniforms)
			{
				uniform.linkAndFinalize(localVarPool, globalVarPool);
			}
		}
	}

	public void glUpdateResources(boolean force)
	{
		// Unless forced, repeated calls keep the existing program. A forced rebuild first releases
		// the old objects.
		if (force || mProgram == 0)
		{
			if (mProgram != 0) glDestroyResources();

			mVertexShader = glCreateShader(GL_VERTEX_SHADER);
			glShaderSource(mVertexShader, mVertexShaderSrc);
			glCompileShader(mVertexShader);

			// The same one-element array receives both compile statuses and the link status; 0
			// means failure.
			int[] status = new int[1];

			glGetShaderiv(mVertexShader, GL_COMPILE_STATUS, status, 0);
			if (status[0] == 0) Log.d("errand", "shader error: " + glGetShaderInfoLog(mVertexShader));

			mFragmentShader = glCreateShader(GL_FRAGMENT_SHADER);
			glShaderSource(mFragmentShader, mFragmentShaderSrc);
			glCompileShader(mFragmentShader);

			glGetShaderiv(mFragmentShader, GL_COMPILE_STATUS, status, 0);
			if (status[0] == 0) Log.d("errand", "shader error: " + glGetShaderInfoLog(mFragmentShader));

			mProgram = glCreateProgram();
			glAttachShader(mProgram, mVertexShader);
			glAttachShader(mProgram, mFragmentShader);
			glLinkProgram(mProgram);

			glGetProgramiv(mProgram, GL_LINK_STATUS, status, 0);
			if (status[0] == 0) Log.d("errand", "linking error: " + glGetProgramInfoLog(mProgram));

			// Uniform locations are only defined for a linked program, so the lookup happens after
			// glLinkProgram.
			if (mUniforms != null)
			{
				glUseProgram(mProgram);
				for (GL2ShaderUniformFloat uniform : mUniforms) uniform.glLink(mProgram);
			}
		}
	}

	public void glDestroyResources()
	{
		glDetachShader(mProgram, mVertexShader);
		glDetachShader(mProgram, mFragmentShader);
		glDeleteShader(mVertexShader);
		glDeleteShader(mFragmentShader);
		glDeleteProgram(mProgram);
	}

	public int glGetProgram() { return mProgram; }
	
	/**
	 * Each call pushes the current value of every uniform's variable, so variable changes take
	 * effect on the next bind.
	 */
	public void glBind()
	{
		glUseProgram(mProgram);
		if (mUniforms != null)
		{
			for (GL2ShaderUniformFloat uniform : mUniforms) uniform.bind();
		}
	}

	/**
	 * Reads the whole asset line by line. readLine drops line terminators and each line gets '\n'
	 * back, so the result always ends with a newline. Any exception, including a missing asset,
	 * returns null.
	 */
	protected String getFile(Context context, String fileName)
	{
		try (InputStream is = context.getAssets().open(fileName))
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));

			StringBuilder total = new StringBuilder();

			for (String line; (line = reader.readLine()) != null; )
			{
				total.append(line).append('\n');
			}

			return total.toString();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
