// Stand-in for the SDK util package's helpers: asset copying, list preference lookup and texture
// flipping.
package com.tme.sdk.util;

import android.content.Context;
import android.util.Log;

import com.pelderen.livewallpapers.structs.Texture;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SDKUtil
{
	private static final String TAG = "SDKUtil";

	/**
	 * Copies the asset to the file at path, overwriting it. IO errors are only logged.
	 */
	public static void copyAssets(Context context, String asset, String path)
	{
		try (InputStream in = context.getAssets().open(asset); OutputStream out = new FileOutputStream(path))
		{
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
		}
		catch (IOException e)
		{
			Log.e(TAG, "copyAssets " + asset + " to " + path, e);
		}
	}

	/**
	 * Finds value in the string array valuesRes, puts it into holder and returns the entry at the
	 * same index in entriesRes. An unknown value, null included, falls back to the first value
	 * and its entry.
	 */
	public static String getEntryFor(Context context, String value, int valuesRes, int entriesRes, StringWrapper holder)
	{
		String[] values = context.getResources().getStringArray(valuesRes);

		int index = 0;
		for (int i = 0; i < values.length; i++)
		{
			if (values[i].equals(value))
			{
				index = i;
				break;
			}
		}

		holder.setValue(values[index]);
		return context.getResources().getStringArray(entriesRes)[index];
	}

	/**
	 * Turns the rows upside down in place; a row is w * 4 bytes.
	 */
	public static void flipTexture(Texture texture)
	{
		int rowSize = texture.w * 4;
		byte[] row = new byte[rowSize];
		for (int top = 0, bottom = texture.h - 1; top < bottom; top++, bottom--)
		{
			System.arraycopy(texture.data, top * rowSize, row, 0, rowSize);
			System.arraycopy(texture.data, bottom * rowSize, texture.data, top * rowSize, rowSize);
			System.arraycopy(row, 0, texture.data, bottom * rowSize, rowSize);
		}
	}
}
