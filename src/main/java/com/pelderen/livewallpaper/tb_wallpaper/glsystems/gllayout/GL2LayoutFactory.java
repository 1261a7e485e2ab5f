/*
 * Builds a GL2Layout from a JSON asset by opening the file, letting Gson fill the fields, running
 * linkAndFinalize with the global pool and closing the stream.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class GL2LayoutFactory {
    public GL2LayoutFactory() {}

    public static GL2Layout build(Context context, String path, GL2VarPool globalVarPool) {
        InputStream is = null;
        try {
            is = context.getAssets().open(path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Gson gson = new GsonBuilder().create();
        GL2Layout layout = null;

        try {
            // Any failure here is printed and not rethrown, including an asset that could not be
            // opened and left is null. The result is null if parsing failed, or a partly linked
            // layout if linking threw.
            layout = gson.fromJson(new InputStreamReader(is), GL2Layout.class);
            layout.linkAndFinalize(context, globalVarPool);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            Utils.closeQuietly(is);
        }

        return layout;
    }
}
