/*
 * Static helpers for the live wallpaper. They read its settings from one private SharedPreferences
 * store and push them into the Native layer, keep a slot registry of renderers, and save or
 * restore the chosen background, particle sets and clock hands. Each list-backed setting goes
 * through getSettingsObjectFor, which resolves the stored string against resource value and entry
 * arrays before the sender passes the number on. createRenderer must register a slot before
 * createNative is called for it, and every registry access synchronizes on the registry. Saved
 * choices sit under a preference key that holds an int for a built-in choice or a string name for
 * a serialized file, and each load method picks its path by that type.
 */
package com.pelderen.livewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;

import com.tme.sdk.util.SDKUtil;
import com.tme.sdk.util.StringWrapper;
import com.pelderen.livewallpaper.tb_wallpaper.settings.Background;
import com.pelderen.livewallpaper.tb_wallpaper.settings.ClockHands;
import com.pelderen.livewallpaper.tb_wallpaper.settings.Particle;
import com.pelderen.livewallpapers.structs.Texture;
import com.pelderen.wallpapers.GLWallpaperService;
import com.pelderen.wallpapers.TMERenderer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import theme.goscrenlock.jiubang.com.lwp_native.R;

public class Utils {

    public static final int REAL_TIME_PERMISSION_EXTERNAL_STORAGE = 3;
    /**
     * Slot registry keyed by engine id. Each entry pairs a renderer with a weak reference to the
     * object that requested it, so a collected requester marks its slot as reusable.
     */
    private static final SparseArray<AbstractMap.SimpleEntry<TMERenderer, WeakReference<Object>>> sRendererList = new SparseArray<>();
    /**
     * Upper bound on slot ids scanned by every registry method, so ids run from 0 to 39.
     */
    private static int MAX_NR_ENGINES = 40;

    /**
     * Each particle image is written to this base name with its index appended, e.g.
     * particles.data0, particles.data1.
     */
    private static final String FILE_PARTICLES_AUTO = "particles.data";
    private static final String FILE_PARTICLES_MANUAL = "sparks.data";
    private static final String FILE_WALLPAPER = "wallpaper.data";
    /**
     * Subdirectory of the files directory that holds one file per hand, each with a position
     * followed by a texture.
     */
    private static final String DIR_CLOCK_HANDS = "clockHands";
    private static final String FILE_HAND_HOUR = "hours.dat";
    private static final String FILE_HAND_MINUTE = "minutes.dat";
    private static final String FILE_HAND_SECOND = "seconds.dat";

    /**
     * Last objects saved or loaded by the save and load methods below, read back through the
     * getters. They stay null until one of those runs.
     */
    private static Background mSavedBackgroundObject;
    private static Particle mSavedAutoParticleObject;
    private static Particle mSavedManualParticleObject;

    /**
     * Null when the background was saved as a resource id rather than a Background, since
     * saveBackground stores it through castOrNull.
     */
    public static Background getCurrentBackgroundObject()
    {
        return mSavedBackgroundObject;
    }

    public static Particle getCurrentAutoParticleObject()
    {
        return mSavedAutoParticleObject;
    }

    public static Particle getCurrentManualParticleObject()
    {
        return mSavedManualParticleObject;
    }

    /**
     * Result of getSettingsObjectFor: the parsed value, the display entry shown for it, and the
     * type the value was parsed as.
     */
    static class SettingsObject
    {
        Object value;
        String entry;
        Class<?> type;
    }

    /**
     * Returns the cache directory path with a trailing slash after copying every listed shader
     * asset into it, so native code can load shaders by file path.
     */
    public static String getShadersPath(Context context) {
        String fileName = context.getCacheDir().getAbsolutePath() + "/";
        // If the absolute path already ended in a slash, appending one gives "//", and one of the
        // two is dropped.
        if (fileName.substring(fileName.length() - 2).equals("//")) {
            fileName = fileName.substring(0, fileName.length() - 1);
        }

        String[] files = new String[]{
                "shader.vp",
                "shader.fp",
                "shader_blur.vp",
                "shader_blur.fp",
                "shader_color.vp",
                "shader_color.fp",
                "shader_texture.vp",
                "shader_texture.fp",
                "shader_texture_color.vp",
                "shader_texture_color.fp",
                "shader_texture_life.vp",
                "shader_texture_life.fp",
                "shader_texture_color_life.fp",
                "shader_water.vp",
                "shader_water.fp",
                "hpotter_convolution.vp",
                "hpotter_convolution.fp",
                "drawpathdebug.vp",
                "drawpathdebug.fp",
                "drawpathtrace.vp",
                "drawpathtrace.fp",
                "prelit.vp",
                "prelit.fp",
                "ppcopyflip.vp",
                "ppcopy.fp",
                "ppflip.fp"
        };

        // Each asset name maps to a file of the same name inside the cache directory.
        for (String file : files) {
            String fileInDirPath = new File(fileName, file).getPath();
            SDKUtil.copyAssets(context, file, fileInDirPath);
        }

        return fileName;
    }

    /**
     * Reads the store once and pushes each setting in turn. Toggles go straight to Native; the
     * HPotter flag is delivered per engine through callOnAllEngines.
     */
    public static void sendSettingsToNative(Context context) {
        SharedPreferences prefs = getSharedPrefs(context);

        // Send to native
        sendToggleScrollToNative(prefs, context);
        sendToggleWaterToNative(prefs, context);
        sendFPSToNative(prefs, context);
        sendHueToNative(prefs, context);
        sendNrToNative(prefs, context);
        sendSizeToNative(prefs, context);
        sendSpeedToNative(prefs, context);
        sendTouchToggleToNative(prefs, context);
        sendToggleAutodropToNative(prefs, context);
        sendAutodropNrToNative(prefs, context);
        sendToggleAutocolorToNative(prefs, context);
        sendAutocolorSpeedToNative(prefs, context);
        sendHPotterToNative(prefs, context);
    }

    public static SharedPreferences getSharedPrefs(Context context) {
        return context.getSharedPreferences("wallpaper_settings", Context.MODE_PRIVATE);
    }

    /**
     * Like the other list-backed senders, returns the display entry for the resolved value so a
     * caller can show it as a summary.
     */
    public static String sendSizeToNative(SharedPreferences prefs, Context context) {
        SettingsObject obj = getSettingsObjectFor(prefs, context, Integer.class, R.string.key_size, R.string.size_default,
                R.array.list_size_values, R.array.list_size_entries);
        Native.setShapeSize((int) obj.value);
        return obj.entry;
    }

    public static String sendNrToNative(SharedPreferences prefs, Context context) {
        SettingsObject obj = getSettingsObjectFor(prefs, context, Integer.class, R.string.key_nr, R.string.nr_default,
                R.array.list_nr_values, R.array.list_nr_entries);
        Native.setShapeNr((int) obj.value);
        return obj.entry;
    }

    public static String sendSpeedToNative(SharedPreferences prefs, Context context) {
        SettingsObject obj = getSettingsObjectFor(prefs, context, Integer.class, R.string.key_speed, R.string.speed_default,
                R.array.list_speed_values, R.array.list_speed_entries);
        Native.setShapeSpeed((int) obj.value);
        return obj.entry;
    }

    public static String sendFPSToNative(SharedPreferences prefs, Context context) {
        SettingsObject obj = getSettingsObjectFor(prefs, context, Integer.class, R.string.key_fps, R.string.fps_default,
                R.array.list_fps_values, R.array.list_fps_entries);
        Native.setFPS((int) obj.value);
        return obj.entry;
    }

    /**
     * Resolves the hue through the same value and entry arrays as the other list settings, so an
     * unknown stored value is corrected in the store before it is returned.
     */
    public static int getHuePreset(SharedPreferences prefs, Context context)
    {
        SettingsObject obj = getSettingsObjectFor(prefs, context, Integer.class, R.string.key_hue, R.string.hue_default,
                R.array.list_hue_values, R.array.list_hue_entries);
        return (int) obj.value;
    }

    public static void sendHueToNative(SharedPreferences prefs, Context context) {
        int huePreset = getHuePreset(prefs, context);
        Native.sendHue(huePreset);
    }

    /**
     * Stores the preset as a string because getSettingsObjectFor reads this key with getString.
     */
    public static void sendHueToNative(final int huePreset, SharedPreferences prefs, Context context)
    {
        prefs.edit().putString(context.getResources().getString(R.string.key_hue), String.valueOf(huePreset)).apply();
        Native.sendHue(huePreset);
    }

    /**
     * Touch defaults to enabled when the key was never written.
     */
    public static boolean isTouchEnabled(SharedPreferences prefs, Context context) {
        return prefs.getBoolean(context.getResources().getString(R.string.key_touch), true);
    }

    /**
     * Returns "true" or "false" as text, matching the String return of the list-backed senders.
     */
    public static String sendTouchToggleToNative(SharedPreferences prefs, Context context) {
        boolean toggle = isTouchEnabled(prefs, context);

        Native.toggleTouch(toggle);
        return String.valueOf(toggle);
    }

    public static String sendToggleScrollToNative(SharedPreferences prefs, Context context) {
        // Scrolling defaults to enabled.
        boolean scrollToggle = prefs.getBoolean(context.getString(R.string.key_scrollable), true);

        Native.toggleScroll(scrollToggle);
        return String.valueOf(scrollToggle);
    }

    public static boolean isWaterEnabled(SharedPreferences prefs, Context context) {
        return prefs.getBoolean(context.getString(R.string.key_water), true);
    }

    public static String sendToggleWaterToNative(SharedPreferences prefs, Context context) {
        boolean waterToggle = isWaterEnabled(prefs, context);

        Native.sendWaterToggle(waterToggle);
        return String.valueOf(waterToggle);
    }

    /**
     * Autodrop defaults to enabled; its drop count is a separate list setting sent by
     * sendAutodropNrToNative.
     */
    public static boolean isAutodropEnabled(SharedPreferences prefs, Context context) {
        return prefs.getBoolean(context.getString(R.string.key_autodrop), true);
    }

    public static String sendToggleAutodropToNative(SharedPreferences prefs, Context context) {
        boolean toggle = isAutodropEnabled(prefs, context);

        Native.sendAutodropToggle(toggle);

        return String.valueOf(toggle);
    }

    public static String sendAutodropNrToNative(SharedPreferences prefs, Context context) {
        SettingsObject obj = getSettingsObjectFor(prefs, context, Integer.class, R.string.key_water_nr, R.string.water_nr_default,
                R.array.list_water_nr_values, R.array.list_water_nr_entries);
        Native.sendAutodropNr((int) obj.value);
        return obj.entry;
    }

    public static String sendToggleAutocolorToNative(SharedPreferences prefs, Context context) {
        // Automatic color change defaults to enabled; its speed is sent separately by
        // sendAutocolorSpeedToNative.
        boolean toggle = prefs.getBoolean(context.getString(R.string.key_autocolor), true);

        Native.toggleColorChange(toggle);
        return String.valueOf(toggle);
    }

    public static String sendAutocolorSpeedToNative(SharedPreferences prefs, Context context) {
        SettingsObject obj = getSettingsObjectFor(prefs, context, Integer.class, R.string.key_speed_acc, R.string.speed_acc_default,
                R.array.list_speed_acc_values, R.array.list_speed_acc_entries);
        Native.setColorChangeSpeed((int) obj.value);
        return obj.entry;
    }

    /**
     * Unlike the other toggles, this one defaults to disabled.
     */
    public static boolean isHPotterEnabled(SharedPreferences prefs, Context context) {
        return prefs.getBoolean(context.getString(R.string.key_hpotter), false);
    }

    public static String sendHPotterToNative(SharedPreferences prefs, Context context) {
        final boolean toggle = isHPotterEnabled(prefs, context);

        // The flag is captured as final so each queued callback sends the value read here, even if
        // it runs later on a GL thread.
        callOnAllEngines(new RunnableWithEngineId() {
            @Override
            public void runOnEngine(int engineId) {
                Native.enableHPotter(engineId, toggle);
            }
        });

        return String.valueOf(toggle);
    }

    /**
     * Larger of the default display's width and height, e.g. 1920 for a 1080 by 1920 screen.
     */
    public static int getDeviceMaxSize(Context context) {
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        return Math.max(display.getWidth(), display.getHeight());
    }

    public static Point getDeviceSize(Context context) {
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Reads the stored string, or the default from resources when absent, and lets
     * SDKUtil.getEntryFor resolve it against the value and entry arrays. The resolved value lands
     * in valueHolder and the matching display entry is returned.
     */
    private static SettingsObject getSettingsObjectFor(final SharedPreferences prefs, final Context context, Class<Integer> valueType, int settingResId, int defaultValueResId, int valuesResId, int entriesResId) {
        SettingsObject obj = new SettingsObject();
        final String settingsKey = context.getResources().getString(settingResId);
        String val = prefs.getString(settingsKey, context.getResources().getString(defaultValueResId));
        StringWrapper valueHolder = new StringWrapper();

        String entry = SDKUtil.getEntryFor(context, val, valuesResId, entriesResId, valueHolder);
        // When resolution changed the value, the resolved one is written back so later reads start
        // from it.
        if (!val.equals(valueHolder.getValue())) {
            final SharedPreferences.Editor edit = prefs.edit();
            edit.putString(settingsKey, valueHolder.getValue());
            edit.apply();
        }

        obj.type = valueType;
        obj.entry = entry;
        if (obj.type == Integer.class) {
            try {
                // A resolved value that is not a valid integer yields 0 instead of an exception.
                obj.value = Integer.parseInt(valueHolder.getValue());
            }
            catch (Exception e) {
                obj.value = 0;
            }
        } else if (obj.type == String.class) {
            obj.value = valueHolder.getValue();
        }
        return obj;
    }

    /**
     * Reuses a slot whose referrer has been garbage collected, otherwise creates a new renderer
     * in the first free slot.
     *
     * @return the renderer associated with the referrer, or null if all slots are taken
     */
    @Nullable
    public static TMERenderer createRenderer(Context context, Object nativeEngine) {
        TMERenderer tmeRenderer = null;

        synchronized (sRendererList) {
            int id = -1;

            // Scans slots in order and stops at the first empty one. Example: slot 0 live, slot 1
            // empty, slot 2 collected gives a new renderer with id 1, and slot 2 stays as it is.
            for (int i = 0; i < MAX_NR_ENGINES; i++) {
                AbstractMap.SimpleEntry<TMERenderer, WeakReference<Object>> entry = sRendererList.get(i);

                if (entry != null) {
                    if (entry.getValue().get() == null) {
                        // The slot keeps its renderer and id and only changes owner, so the caller
                        // receives a renderer that was built for an earlier owner.
                        entry.setValue(new WeakReference<>(nativeEngine));

                        return entry.getKey();
                    }
                } else {
                    id = i;
                    break;
                }
            }

            if (id != -1) {
                tmeRenderer = new TMERenderer(context, id);

                sRendererList.put(id, new AbstractMap.SimpleEntry<>(tmeRenderer, new WeakReference<>(nativeEngine)));
            } else {
                // Every one of the slots holds a live owner.
                return null;
            }
        }

        return tmeRenderer;
    }

    /**
     * Runs after createRenderer for the same slot: checks the registry, creates the native engine
     * under that id, then pushes all stored settings to it.
     */
    public static void createNative(Context context, final TMERenderer renderer, final int engineId) {
        Log.d("UiUtils", "createNative " + Thread.currentThread());
        // Global configuration is set up before the first engine is created.
        ConfigUtils.initializeOnce(context);
        AbstractMap.SimpleEntry<TMERenderer, WeakReference<Object>> entry;
        synchronized (sRendererList) {
            entry = sRendererList.get(engineId);
        }

        // Fails fast if the slot is empty or holds a different renderer, which is the case when
        // createRenderer was not called first for this id.
        if (entry == null || entry.getKey() != renderer) {
            throw new RuntimeException("first create renderer than create native");
        }

        Native.createEngine(engineId);

        // Settings are sent only after the engine exists so the native side has a target for them.
        sendSettingsToNative(context);
    }

    public static void destroyRenderer(TMERenderer renderer) {
        synchronized (sRendererList) {
            // Removes the slot that holds this renderer, and prunes each slot met on the way
            // whose referrer was collected.
            for (int i = 0; i < MAX_NR_ENGINES; i++) {
                final AbstractMap.SimpleEntry<TMERenderer, WeakReference<Object>> entry = sRendererList.get(i);

                if (entry != null) {
                    final TMERenderer currentRenderer = entry.getKey();
                    if (currentRenderer == renderer) {
                        sRendererList.remove(i);
                        // Slots after the match are not visited, so any collected entries there
                        // stay until a later scan.
                        break;
                    } else { // GC
                        if (entry.getValue().get() == null) {
                            sRendererList.remove(i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Destroys the renderer that is associated to specific caller
     */
    public static void destroyRendererByReferrer(Object nativeEngine) {
        synchronized (sRendererList) {
            // Like destroyRenderer, this stops at the referrer's slot and prunes each collected
            // slot met on the way.
            for (int i = 0; i < MAX_NR_ENGINES; i++) {
                final AbstractMap.SimpleEntry<TMERenderer, WeakReference<Object>> entry = sRendererList.get(i);

                if (entry != null) {
                    final Object engine = entry.getValue().get();
                    if (engine == null || engine == nativeEngine) {
                        sRendererList.remove(i);
                        // Only a live match ends the scan; collected slots are removed and the
                        // loop moves on.
                        if (engine != null)
                            break;
                    }
                }
            }
        }
    }

    /**
     * Returns the slot id owned by nativeEngine, or -1 if none. Example: slot 0 collected, slot 1
     * owned by nativeEngine gives 1 and empties slot 0.
     */
    public static int getEngineIdByReferrer(Object nativeEngine) {
        synchronized (sRendererList) {
            for (int i = 0; i < MAX_NR_ENGINES; i++) {
                final AbstractMap.SimpleEntry<TMERenderer, WeakReference<Object>> entry = sRendererList.get(i);

                if (entry != null) {
                    final Object engine = entry.getValue().get();
                    if (engine == null) {
                        // Pruning here frees slots for createRenderer as a side effect of lookups.
                        sRendererList.remove(i);
                    } else if (engine == nativeEngine) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Calls back once for each slot whose owner is still alive. For a GLSurfaceView owner the call
     * is queued onto that view's GL thread; for a GLEngine owner it runs at once on the calling
     * thread while the lock is held. Collected owners and other types are skipped.
     */
    public static void callOnAllEngines(final RunnableWithEngineId callback)
    {
        synchronized (sRendererList) {
            for (int i = 0; i < MAX_NR_ENGINES; i++) {
                final AbstractMap.SimpleEntry<TMERenderer, WeakReference<Object>> entry = sRendererList.get(i);

                if (entry != null) {
                    final Object engine = entry.getValue().get();

                    if(engine instanceof GLSurfaceView)
                    {
                        // Copies the loop index, which the anonymous Runnable needs because it may
                        // run after the loop moves on.
                        final int engineId = i;
                        ((GLSurfaceView)engine).queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                callback.runOnEngine(engineId);
                            }
                        });

                    } else if(engine instanceof GLWallpaperService.GLEngine)
                    {
                        callback.runOnEngine(i);
                    }
                }
            }
        }
    }

    /**
     * Converts the drawable to a texture, applies it as the background, and returns the texture so
     * the caller can persist it with saveBackground.
     */
    public static Texture changeBackground(Context context, BitmapDrawable drawable)
    {
        Texture texture = ConfigUtils.getTextureFromDrawable(drawable);
        ConfigUtils.changeBackground(texture);

        return texture;
    }

    /**
     * Value snapshot of the user's choices used for equality checks. Both names must be non-null,
     * since equals and hashCode dereference them.
     */
    public static class WallpaperPreferences
    {
        public final String backgroundName;
        public final String clockHandsName;
        public final int huePreset;
        public final boolean waterEnabled;
        public final boolean particlesEnabled;
        public final boolean rainEnabled;
        public final boolean HPotterEnabled;

        public WallpaperPreferences(String backgroundName,
                                    String clockHandsName,
                                    int huePreset,
                                    boolean waterEnabled,
                                    boolean particlesEnabled,
                                    boolean rainEnabled,
                                    boolean HPotterEnabled)
        {
            this.backgroundName = backgroundName;
            this.clockHandsName = clockHandsName;
            this.huePreset = huePreset;
            this.waterEnabled = waterEnabled;
            this.particlesEnabled = particlesEnabled;
            this.rainEnabled = rainEnabled;
            this.HPotterEnabled = HPotterEnabled;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // instanceof also rejects null, so equals(null) returns false.
            if (!(o instanceof WallpaperPreferences)) return false;

            WallpaperPreferences that = (WallpaperPreferences) o;

            // Primitive fields are compared first, so the string comparisons run only when those
            // all match.
            return  huePreset == that.huePreset &&
                    waterEnabled == that.waterEnabled &&
                    particlesEnabled == that.particlesEnabled &&
                    rainEnabled == that.rainEnabled &&
                    HPotterEnabled == that.HPotterEnabled &&
                    backgroundName.equals(that.backgroundName) &&
                    clockHandsName.equals(that.clockHandsName);
        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier hash over the same fields equals compares, booleans counting
            // as 1 or 0, so equal objects hash alike.
            int result = backgroundName.hashCode();
            result = 31 * result + clockHandsName.hashCode();
            result = 31 * result + huePreset;
            result = 31 * result + (waterEnabled ? 1 : 0);
            result = 31 * result + (particlesEnabled ? 1 : 0);
            result = 31 * result + (rainEnabled ? 1 : 0);
            result = 31 * result + (HPotterEnabled ? 1 : 0);
            return result;
        }
    }

    /**
     * Get container which contains current settings of user
     */
    public static WallpaperPreferences getCurrentWallpaperPreferences(SharedPreferences prefs,
                                                                      Context context) {
        // particlesEnabled is filled from the touch toggle and rainEnabled from the autodrop
        // toggle. Both names come from getters that never return null.
        return new WallpaperPreferences(
                Utils.getSelectedBackground(prefs, context),
                Utils.getSelectedClockHands(prefs, context),
                Utils.getHuePreset(prefs, context),
                Utils.isWaterEnabled(prefs, context),
                Utils.isTouchEnabled(prefs, context),
                Utils.isAutodropEnabled(prefs, context),
                Utils.isHPotterEnabled(prefs, context));
    }

    public static String getSelectedBackground(Context context)
    {
        return getSelectedBackground(getSharedPrefs(context), context);
    }

    /**
     * The key holds an int resource id when a built-in background was chosen and a string name
     * when a Background object was saved. Returns that id as text, the name, or "0".
     */
    public static String getSelectedBackground(SharedPreferences prefs, Context context)
    {
        String key = context.getResources().getString(R.string.key_background);

        try {
            // SharedPreferences throws ClassCastException when the key holds a string, which sends
            // control to the name branch. A missing key returns the default 0.
            return Integer.toString(prefs.getInt(key, 0));
        } catch (ClassCastException e) {

                try {
                    final String name = prefs.getString(key, null);
                    if (!TextUtils.isEmpty(name)) {
                        return name;
                    }
                } catch (ClassCastException e1) {
                }

            // Reached when the stored name is empty or the key holds some other type.
            return "0";
        }
    }

    public static String getSelectedClockHands(Context context)
    {
        return getSelectedClockHands(getSharedPrefs(context), context);
    }

    /**
     * Same int-or-string resolution as getSelectedBackground, applied to the clock hands key.
     */
    public static String getSelectedClockHands(SharedPreferences prefs, Context context)
    {
        String key = context.getResources().getString(R.string.key_clock);

        try {
            return Integer.toString(prefs.getInt(key, 0));
        } catch (ClassCastException e) {

                try {
                    final String name = prefs.getString(key, null);
                    if (!TextUtils.isEmpty(name)) {
                        return name;
                    }
                } catch (ClassCastException e1) {
                }

            return "0";
        }
    }

    /**
     * This function will not return until the entire file is written.
     */
    public static void saveBackground(Context context, Object backgroundTypeOrResource, Texture texture)
    {
        // Cache is set before writing and becomes null for a resource id.
        mSavedBackgroundObject = castOrNull(backgroundTypeOrResource, Background.class);

        SharedPreferences prefs = getSharedPrefs(context);

        // A Background is stored by name in the preferences and serialized together with its
        // texture. Any other argument stores an int, which makes loadBackground skip the file.
        if(backgroundTypeOrResource instanceof Background)
        {
            Background background = (Background)backgroundTypeOrResource;
            prefs.edit().putString(context.getResources().getString(R.string.key_background), background.name).apply();

            saveTexture(context, FILE_WALLPAPER, backgroundTypeOrResource, texture);
        } else
        {
            // A non-Integer, non-Background argument stores 0.
            int drawableRes = backgroundTypeOrResource instanceof Integer? (int)backgroundTypeOrResource : 0;
            prefs.edit().putInt(context.getResources().getString(R.string.key_background), drawableRes).apply();
        }
    }

    /**
     * This function will not return until the entire file is written.
     */
    public static void saveUnifiedParticles(Context context, Particle particle, Texture[] textures)
    {
        // The unified set is kept in the auto particle slot, and loadUnifiedParticle reads it back
        // from the same place.
        saveAutoParticle(context, particle, textures);
    }

    /**
     * This function will not return until the entire file is written.
     */
    public static void saveAutoParticle(Context context, Particle particle, Texture[] textures) {
        // Stores the particle name, writes the particle itself with no texture to particles.data,
        // then one file per image. A null particle stores int 0, which makes loadAutoParticle
        // return null.
        mSavedAutoParticleObject = particle;

        SharedPreferences prefs = getSharedPrefs(context);

        if(particle != null)
        {
            prefs.edit().putString(context.getResources().getString(R.string.key_auto_particle), particle.name).apply();

            saveTexture(context, FILE_PARTICLES_AUTO, particle, null);
            // save all images
            int nextIndex = 0;
            // Auto textures sit after the manual ones (see changeAutoParticleImages), so the last
            // imageList.size() entries are saved. Example: 5 textures, 3 images gives start 2 and
            // writes textures 2 to 4 as particles.data0 to particles.data2.
            int start = textures.length - particle.imageList.size();
            // More images than textures clamps to saving the whole array.
            if(start < 0)
                start = 0;
            for(int i = start; i < textures.length; ++i, ++nextIndex)
            {
                saveTexture(context, FILE_PARTICLES_AUTO + nextIndex, null, textures[i]);
            }
        } else {
            prefs.edit().putInt(context.getResources().getString(R.string.key_auto_particle), 0).apply();
        }
    }

    /**
     * This function will not return until the entire file is written.
     */
    public static void saveManualParticle(Context context, Particle particle, Texture[] textures) {
        // Mirrors saveAutoParticle but takes textures from the front of the array, where
        // changeManualParticleImages places the manual set.
        mSavedManualParticleObject = particle;

        SharedPreferences prefs = getSharedPrefs(context);

        if(particle != null)
        {
            prefs.edit().putString(context.getResources().getString(R.string.key_manual_particle), particle.name).apply();

            saveTexture(context, FILE_PARTICLES_MANUAL, particle, null);
            // save all images
            int nextIndex = 0;
            // Saves min(textures.length, imageList.size()) images, e.g. 5 textures and 3 images
            // saves indexes 0 to 2.
            int count = (textures.length > particle.imageList.size())? particle.imageList.size() : textures.length;
            for(int i = 0; i < count; ++i, ++nextIndex)
            {
                saveTexture(context, FILE_PARTICLES_MANUAL + nextIndex, null, textures[i]);
            }
        } else {
            prefs.edit().putInt(context.getResources().getString(R.string.key_manual_particle), 0).apply();
        }
    }

    /**
     * Deletes every plain file beneath dir, descending into subdirectories. Directory entries
     * themselves are not deleted. A missing path is not a directory, so it only gets a delete call
     * that does nothing.
     */
    public static void deleteRecursively(File dir) {
        if (dir.isDirectory()) {
            for (String filename : dir.list())
                deleteRecursively(new File(dir, filename));
        } else {
            dir.delete();
        }
    }

    /**
     * Marks the default hands by storing int 0 under the clock key and clears saved hand files.
     * With an int stored, loadClockHands hits ClassCastException and returns null.
     */
    public static void saveDefaultClockHands(Context context)
    {
        SharedPreferences prefs = getSharedPrefs(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.remove(context.getResources().getString(R.string.key_clock));
        ed.putInt(context.getResources().getString(R.string.key_clock), 0);
        ed.apply();

        // Clear old data
        File container = new File(context.getFilesDir(), DIR_CLOCK_HANDS);
        deleteRecursively(container);
    }

    /**
     * This function will not return until the entire file is written.
     */
    public static void saveClockHands(Context context, String handsName, Vec2 hourPosition, Texture hourTexture,
                                      Vec2 minutePosition, Texture minuteTexture,
                                      Vec2 secondPosition, Texture secondTexture)
    {
        // Clear old data
        File container = new File(context.getFilesDir(), DIR_CLOCK_HANDS);
        // Clears the earlier hand files, then makes sure the directory exists before writing into
        // it.
        deleteRecursively(container);
        //noinspection ResultOfMethodCallIgnored
        container.mkdirs();

        // Save for new data
        saveTexture(context, new File(DIR_CLOCK_HANDS, FILE_HAND_HOUR).toString(), hourPosition, hourTexture);
        // Each hand file holds its position Vec2 followed by its texture, in the order
        // loadClockHands reads them.
        saveTexture(context, new File(DIR_CLOCK_HANDS, FILE_HAND_MINUTE).toString(), minutePosition, minuteTexture);
        saveTexture(context, new File(DIR_CLOCK_HANDS, FILE_HAND_SECOND).toString(), secondPosition, secondTexture);
        SharedPreferences prefs = getSharedPrefs(context);
        // The name is stored only after all three files are written.
        prefs.edit().putString(context.getResources().getString(R.string.key_clock), handsName).apply();
    }

    /**
     * Returns hour, minute and second hands in that order, each as texture and position, or null
     * if defaults are chosen, the key is missing, or any file fails to load.
     */
    static List<Pair<Texture, Vec2>> loadClockHands(Context context)
    {
        SharedPreferences prefs = getSharedPrefs(context);
        String handsName;
        // An int under the key means saveDefaultClockHands ran, so there are no saved hands.
        try {
            handsName = prefs.getString(context.getResources().getString(R.string.key_clock), null);
        } catch (ClassCastException e) {
            return null;
        }

        if (handsName == null)
            return null;

        List<Pair<Texture, Vec2>> handsData = new ArrayList<>();

        handsData.add(loadTexture(context, new File(DIR_CLOCK_HANDS, FILE_HAND_HOUR).toString(), Vec2.class));
        handsData.add(loadTexture(context, new File(DIR_CLOCK_HANDS, FILE_HAND_MINUTE).toString(), Vec2.class));
        handsData.add(loadTexture(context, new File(DIR_CLOCK_HANDS, FILE_HAND_SECOND).toString(), Vec2.class));

        for (Pair<Texture, Vec2> data : handsData) {
            // loadTexture never returns null; an unreadable or missing file shows up as null
            // members, which rejects the whole set.
            if (data == null || data.first == null || data.second == null)
                return null;
        }

        return handsData;
    }

    /**
     * This function will not return until the entire file is written.
     */
    public static void saveTexture(Context context, String file, Object object, Texture texture)
    {
        // file is relative to the files directory and may name a subdirectory, which must already
        // exist. An existing file is overwritten.
        File path = new File(context.getFilesDir(), file);
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(path));
            // The object is written first and the texture second; either may be null. loadTexture
            // reads them in the same order.
            oos.writeObject(object);
            oos.writeObject(texture);
        } catch (IOException e) {
            Log.d("TB", "save background", e);
        } finally {
            closeQuietly(oos);
        }
    }

    /**
     * An int under the key yields a pair of no texture and the boxed resource id. Otherwise the
     * serialized Background and texture are read from wallpaper.data and cached.
     */
    static Pair<Texture, Object> loadBackground(Context context)
    {
        SharedPreferences prefs = getSharedPrefs(context);
        int method = -1;
        try {
            // A string value throws ClassCastException and leaves -1, sending control to the file
            // branch.
            method = prefs.getInt(context.getResources().getString(R.string.key_background), -1);
        } catch (ClassCastException e) { }

        if(method != -1)
        {
            return new Pair<>(null, method);
        }

        // A missing or unreadable file gives a pair of two nulls, and the cache is cleared.
        Pair<Texture, Object> wallpaperPair = loadTexture(context, FILE_WALLPAPER, Object.class);
        mSavedBackgroundObject = castOrNull(wallpaperPair.second, Background.class);

        return wallpaperPair;
    }

    static Pair<Texture[], Particle> loadUnifiedParticle(Context context)
    {
        return loadAutoParticle(context);
    }

    /**
     * Returns null when an int is stored (no particle chosen) or the particle file is unreadable.
     * Otherwise returns the particle with one texture per image, read from particles.data0,
     * particles.data1 and so on.
     */
    static Pair<Texture[], Particle> loadAutoParticle(Context context)
    {
        SharedPreferences prefs = getSharedPrefs(context);
        int method = -1;
        try {
            method = prefs.getInt(context.getResources().getString(R.string.key_auto_particle), -1);
        } catch (ClassCastException e) { }

        if(method != -1)
        {
            return null;
        }

        Pair<Texture, Particle> loadData = loadTexture(context, FILE_PARTICLES_AUTO, Particle.class);
        Pair<Texture[], Particle> res;

        if(loadData != null && loadData.second != null && loadData.second.imageList != null)
        {
            // The array is sized from the particle's image list, matching how many image files
            // saveAutoParticle wrote when textures were enough.
            res = new Pair<>(new Texture[loadData.second.imageList.size()], loadData.second);

            // load all images
            for(int i = 0; i < res.first.length; ++i)
            {
                Pair<Texture, Object> loadImage = loadTexture(context, FILE_PARTICLES_AUTO + i, Object.class);
                // Image files store a null object then the texture, so only the texture is kept. A
                // missing file leaves that entry null.
                res.first[i] = loadImage.first;
            }
            mSavedAutoParticleObject = res.second;

            return res;
        }

        return null;
    }

    /**
     * Same steps as loadAutoParticle, using the manual key, sparks.data files and the manual
     * cache.
     */
    static Pair<Texture[], Particle> loadManualParticle(Context context)
    {
        SharedPreferences prefs = getSharedPrefs(context);
        int method = -1;
        try {
            method = prefs.getInt(context.getResources().getString(R.string.key_manual_particle), -1);
        } catch (ClassCastException e) { }

        if(method != -1)
        {
            return null;
        }

        Pair<Texture, Particle> loadData = loadTexture(context, FILE_PARTICLES_MANUAL, Particle.class);
        Pair<Texture[], Particle> res;

        if(loadData != null && loadData.second != null && loadData.second.imageList != null)
        {
            res = new Pair<>(new Texture[loadData.second.imageList.size()], loadData.second);

            // load all images
            for(int i = 0; i < res.first.length; ++i)
            {
                Pair<Texture, Object> loadImage = loadTexture(context, FILE_PARTICLES_MANUAL + i, Object.class);
                res.first[i] = loadImage.first;
            }
            mSavedManualParticleObject = res.second;

            return res;
        }

        return null;
    }

    /**
     * Reads an object of type clazz followed by a Texture from a file under the files directory.
     * Never returns null; failures give null members.
     */
    public static <T> Pair<Texture, T> loadTexture(Context context, String file, Class<T> clazz)
    {
        Object object = null;
        Texture texture = null;
        File path = new File(context.getFilesDir(), file);
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(path));
            // A first object of another type throws ClassCastException here, so the texture is not
            // read either.
            object = clazz.cast(ois.readObject());
            texture = (Texture) ois.readObject();
        } catch ( IOException | ClassNotFoundException | ClassCastException e ) {
            Log.d("TB",  "load background", e);
            object = null;
        } finally {
            closeQuietly(ois);
        }
        return new Pair<>(texture, (T)object);
    }

    /**
     * Builds an array whose first slots are left null for the existing manual particles and fills
     * the auto textures after them. Example: 2 manual, 3 drawables gives length 5 with textures in
     * slots 2 to 4. The returned array is the one saveAutoParticle expects.
     */
    public static Texture[] changeAutoParticleImages(BitmapDrawable[] drawables)
    {
        int offset = ConfigUtils.getManualParticleCount();
        Texture[] textures = new Texture[drawables.length + offset];

        for(int i = 0; i < drawables.length; ++i)
        {
            textures[offset + i] = ConfigUtils.getTextureFromDrawable(drawables[i]);
        }

        // The second argument is the number of leading manual slots, the same split used by
        // changeManualParticleImages.
        ConfigUtils.changeParticleImages(textures, offset);

        return textures;
    }

    /**
     * Converts every drawable, applies the set to both particle systems through setParticleSystem,
     * then hands the whole array to changeParticleImages with its length as the split.
     */
    public static Texture[] changeUnifiedParticleImages(BitmapDrawable[] drawables)
    {
        Texture[] textures = new Texture[drawables.length];

        for(int i = 0; i < drawables.length; ++i)
        {
            textures[i] = ConfigUtils.getTextureFromDrawable(drawables[i]);
        }

        ConfigUtils.setParticleSystem(textures, true);
        ConfigUtils.setParticleSystem(textures, false, false);
        ConfigUtils.changeParticleImages(textures, textures.length);

        return textures;
    }

    /**
     * Manual textures fill the front of the array and the trailing slots, sized by the auto
     * particle count, stay null. The split passed on is the manual count.
     */
    public static Texture[] changeManualParticleImages(BitmapDrawable[] drawables)
    {
        int offset = ConfigUtils.getAutoParticleCount();
        Texture[] textures = new Texture[drawables.length + offset];

        for(int i = 0; i < drawables.length; ++i)
        {
            textures[i] = ConfigUtils.getTextureFromDrawable(drawables[i]);
        }

        ConfigUtils.changeParticleImages(textures, drawables.length);

        return textures;
    }

    /**
     * Reloads the default particle textures and splits them in half. With 6 loaded, the split
     * index is 3.
     */
    public static void restoreUnifiedParticleImages(final Context context)
    {
        ArrayList<Texture> textures = ConfigUtils.loadParticles(context, 1024);
        ConfigUtils.changeParticleImages(textures.toArray(new Texture[0]), textures.size() / 2);
    }

    /**
     * Keeps only textures whose first particle system name is StarsParticleSystem, ignoring case,
     * then places them at the front of an array with room for the auto set.
     */
    public static void restoreManualParticleImages(final Context context)
    {
        int offset = ConfigUtils.getAutoParticleCount();
        ArrayList<Texture> manual = ConfigUtils.loadParticles(context, 1024);

        // keep only regular particle systems
        for(int i = 0; i < manual.size(); ++i)
        {
            if(!"StarsParticleSystem".equalsIgnoreCase(manual.get(i).psNames[0]))
            {
                manual.remove(i);
                // Steps back after a removal so the element that shifted into index i is also
                // checked.
                --i;
            }
        }

        Texture[] textures = new Texture[manual.size() + offset];

        // Because the array is longer than the list, toArray copies into it and sets the slot
        // right after the last copied element to null, leaving the auto slots null.
        ConfigUtils.changeParticleImages(manual.toArray(textures), manual.size());
    }

    /**
     * Keeps only textures whose first name is AutoStarsParticleSystem and places them after the
     * manual slots, mirroring changeAutoParticleImages.
     */
    public static void restoreAutoParticleImages(final Context context)
    {
        int offset = ConfigUtils.getManualParticleCount();
        ArrayList<Texture> auto = ConfigUtils.loadParticles(context, 1024);

        // keep only auto particle systems
        for(int i = 0; i < auto.size(); ++i)
        {
            if(!"AutoStarsParticleSystem".equalsIgnoreCase(auto.get(i).psNames[0]))
            {
                auto.remove(i);
                --i;
            }
        }

        // Example: 2 manual and 3 kept auto textures gives length 5 with slots 0 and 1 null.
        Texture[] textures = new Texture[auto.size() + offset];

        for(int i = 0; i < auto.size(); ++i)
        {
            textures[offset + i] = auto.get(i);
        }

        ConfigUtils.changeParticleImages(textures, offset);
    }

    @Nullable
    public static Texture[] changeClockHands(Context context, BitmapDrawable hoursDrawable,
                                             BitmapDrawable minutesDrawable, BitmapDrawable secondsDrawable,
                                             ClockHands clockHands) {
        // If any of the three hand images is missing, the default clock is restored and null is
        // returned, so callers can tell that no custom textures were applied.
        if (hoursDrawable == null || minutesDrawable == null || secondsDrawable == null) {
            ConfigUtils.restoreClock(context);
            return null;
        }

        // Each hand's position from clockHands is passed as a PointF next to its image. The
        // textures ConfigUtils.changeClock returns are what saveClockHands persists.
        return ConfigUtils.changeClock(context,
                hoursDrawable, new PointF(clockHands.hour.x, clockHands.hour.y),
                minutesDrawable, new PointF(clockHands.minute.x, clockHands.minute.y),
                secondsDrawable, new PointF(clockHands.second.x, clockHands.second.y));
    }

    public static boolean isLWPAppliedFromOurFlow(Context context, SharedPreferences prefs)
    {
        // Defaults to false until setLWPAppliedFromOurFlow stores a value.
        return prefs.getBoolean(context.getString(R.string.key_lwp_applied_from_our_flow), false);
    }

    public static void setLWPAppliedFromOurFlow(Context context, boolean value)
    {
        SharedPreferences prefs = getSharedPrefs(context);

        prefs.edit().putBoolean(context.getString(R.string.key_lwp_applied_from_our_flow), value).apply();
    }

    public interface RunnableWithEngineId
    {
        void runOnEngine(int engineId);
    }

    /**
     * Returns obj typed as T when it is an instance of clazz. Null input and wrong types both give
     * null, so a null result does not tell the two apart.
     */
    public static <T> T castOrNull(Object obj, Class<T> clazz) {
        if ((obj == null) || clazz.isInstance(obj)) {
            return (T) obj;
        } else {
            return null;
        }
    }

    /**
     * Simple alternative to {@link java.io.Closeable#close()} which doesn't throw an IOException.
     * Instead the exception is silently ignored.
     *
     * @param closeable The object which implements the close method
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // It's closing, there isn't a lot could do here anyways.
            }
        }
    }

    /**
     * Returns the drawable's own bitmap unless forceRedraw is set or it has none. Otherwise
     * renders the drawable into a new ARGB_8888 bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, boolean forceRedraw) {
        if (!forceRedraw && drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap;
        // Drawables with no intrinsic size report zero or a negative value, so a 1 by 1 bitmap is
        // used instead.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // This changes the drawable's bounds, which stay set after the call.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Draws text centered on the bitmap, one line per newline-separated part, with a shadow. The
     * block is centered vertically using each line's measured bounds.
     */
    public static void writeCenteredTextIntoBitmap(Bitmap bmp, float textSize, int color, float shadowRadius,
                                                   float shadowDx, float shadowDy, int shadowColor, String text)
    {
        Canvas canvas = new Canvas(bmp);

        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // text color
        paint.setColor(color);
        // text align
        paint.setTextAlign(Paint.Align.CENTER);
        // text size in pixels
        paint.setTextSize(textSize);
        paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);

        // Lines are measured first because the vertical start depends on the total height of all
        // lines.
        String[] lines = text.split("\n");
        Rect[] bounds = new Rect[lines.length];

        {
            int i = 0;
            int totalHeight = 0;
            for (String line : lines) {
                bounds[i] = new Rect();
                paint.getTextBounds(line, 0, line.length(), bounds[i]);
                // Bounds height covers the glyphs actually drawn, so lines are stacked without
                // extra leading.
                totalHeight += bounds[i].height();
                ++i;
            }

            float x = bmp.getWidth() * .5f;
            // Top of the text block. Example: height 100 and two lines of 20 each gives 30. With
            // bounds[0].top at -15, the first baseline is 45.
            float y = (bmp.getHeight() - totalHeight) * .5f;

            // first baseline sits below the top of the first line's bounds
            y -= bounds[0].top;

            int lineIndex = 0;
            for (String line : lines) {
                canvas.drawText(line, x, y, paint);
                // Each baseline moves down by that line's own height, so in the example the second
                // baseline is at 65.
                y += bounds[lineIndex].height();
                ++lineIndex;
            }

        }
    }
}
