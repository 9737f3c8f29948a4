/*
 * Implements SharedPreferences over two Android preference files. A key goes to the current
 * camera's local file when it is in localKeys, and to the global file otherwise. get keeps one
 * instance per application context and picks the local file from the stored camera id; setLocalId
 * repoints it when the camera changes. Reads and edits route per key, getAll merges both files,
 * and listeners are attached to both. Export and import failures are logged rather than thrown.
 */
package com.solronia.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The stored settings: one global file, and one local file per camera id for the settings that
 * belong to a camera (cameraPrefKeys and those filled from the camera's parameters). Each key is
 * read from and written to the file it belongs to. saveSettings and loadSettings copy every file
 * to and from one JSON file on the device's storage.
 */
public class SettingsFileManager implements SharedPreferences {
    public SharedPreferences mGlobalPrefs;
    /**
     * The local file of the current camera id; replaced by setLocalId, so an editor made earlier
     * keeps writing to the old file.
     */
    public SharedPreferences mLocalPrefs;

    private static final String GLOBAL_NAME = "camera_global";
    private static final String SAVED_NAME = "camera_settings.json";
    /**
     * Only these ids have their local files exported by saveSettings; a local file under any other
     * id is left out.
     */
    private static final int[] CAMERA_IDS =
            { 0, 1, 100, 101, 200, 201, 300, 301, 400, 401, 500, 501, 1000, 1001 };

    /** Keys kept in the local (per camera) file; every other key is global. */
    static final Set<String> localKeys = new HashSet<String>();
    static {
        Collections.addAll(localKeys, CameraSettings.cameraPrefKeys);
        Collections.addAll(localKeys, CameraSettings.cameraFeatureKeys);
        Collections.addAll(localKeys, CameraSettings.videoFeatureKeys);
        // Keys named here besides the CameraSettings arrays; a key missing from the set is stored
        // globally for all cameras.
        Collections.addAll(localKeys, "pref_local_version_key", "pref_video_exposure_key",
                "pref_camera_flashmode_key", "pref_camera_video_flashmode_key",
                "pref_camera_video_focusmode_key", "pref_camera_antibanding_key",
                "pref_camera_effect_key", "pref_camera_ois_key", "pref_bayer_key",
                "pref_preview_framerate_key", "pref_video_preview_framerate_key",
                "pref_camera_preview_size_key", "pref_camera_video_size_key",
                "pref_camera_video_preview_size_key", "pref_panorama_preview_size_key",
                "pref_video_snapshot_key");
    }

    /** The application's one manager, and the application it was made for. */
    private static SettingsFileManager instance;
    private static Context application;

    /**
     * The application's one manager: the global file and the local file of the camera stored as
     * pref_camera_id_key, until setLocalId points it at another camera.
     */
    public static synchronized SettingsFileManager get(Context context) {
        // A new manager is made when the application context differs by identity, dropping any
        // local id set on the old one.
        if (instance == null || application != context.getApplicationContext()) {
            application = context.getApplicationContext();
            instance = new SettingsFileManager();
            instance.mGlobalPrefs = globalPrefs(context);
            // The first local file comes from the camera id read from the global file.
            instance.setLocalId(context, CameraSettings.getCameraId(instance.mGlobalPrefs));
        }
        return instance;
    }

    public void setLocalId(Context context, int cameraId) {
        mLocalPrefs = localPrefs(context, cameraId);
    }

    private static SharedPreferences globalPrefs(Context context) {
        return context.getSharedPreferences(GLOBAL_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences localPrefs(Context context, int cameraId) {
        return context.getSharedPreferences(GLOBAL_NAME + "_" + cameraId, Context.MODE_PRIVATE);
    }

    private static File savedFile(Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, and the export then
        // goes to internal storage. Save and load each resolve the path this way at the time of
        // the call.
        return new File(dir != null ? dir : context.getFilesDir(), SAVED_NAME);
    }

    private SharedPreferences prefsOf(String key) {
        return localKeys.contains(key) ? mLocalPrefs : mGlobalPrefs;
    }

    /**
     * Writes the global file and every non-empty local file, as {"global": {...}, "<id>": {...}}.
     */
    public static void saveSettings(Context context) {
        try {
            JSONObject all = new JSONObject();
            all.put("global", new JSONObject(
                    globalPrefs(context).getAll()));
            for (int id : CAMERA_IDS) {
                Map<String, ?> local = localPrefs(context, id).getAll();
                // Empty local files are left out, so a camera without local settings has no entry.
                if (!local.isEmpty()) {
                    all.put(Integer.toString(id), new JSONObject(local));
                }
            }
            // The export overwrites any earlier file; any failure is only logged, so callers
            // cannot tell it happened.
            FileOutputStream out = new FileOutputStream(savedFile(context));
            try {
                out.write(all.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.e("SettingsFileManager", "saveSettings failed", e);
        }
    }

    /**
     * Replaces each file held in the saved settings with its saved contents.
     */
    public static void loadSettings(Context context) {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            FileInputStream in = new FileInputStream(savedFile(context));
            try {
                byte[] buf = new byte[4096];
                // read returns -1 at the end; the loop stops on any count not above zero.
                for (int n; (n = in.read(buf)) > 0; ) {
                    data.write(buf, 0, n);
                }
            } finally {
                in.close();
            }
            JSONObject all = new JSONObject(data.toString("UTF-8"));
            for (Iterator<String> names = all.keys(); names.hasNext(); ) {
                String name = names.next();
                // Every name besides global must parse as a camera id. A non-numeric one throws,
                // ending the import with earlier files already committed and later ones untouched.
                SharedPreferences prefs = "global".equals(name)
                        ? globalPrefs(context)
                        : localPrefs(context, Integer.parseInt(name));
                // clear() runs before the puts at commit, so keys absent from the saved file are
                // removed from that file.
                SharedPreferences.Editor editor = prefs.edit().clear();
                JSONObject values = all.getJSONObject(name);
                for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object v = values.get(key);
                    // Numbers keep the type org.json gave them when parsing: Integer goes to
                    // putInt, Long to putLong and any other Number to putFloat.
                    if (v instanceof Integer) {
                        editor.putInt(key, (Integer) v);
                    } else if (v instanceof Long) {
                        editor.putLong(key, (Long) v);
                    } else if (v instanceof Number) {
                        editor.putFloat(key, ((Number) v).floatValue());
                    } else if (v instanceof Boolean) {
                        editor.putBoolean(key, (Boolean) v);
                    } else if (v instanceof JSONArray) {
                        // An array becomes a string set, each element read with getString; order
                        // is not kept.
                        Set<String> set = new HashSet<String>();
                        for (int i = 0; i < ((JSONArray) v).length(); i++) {
                            set.add(((JSONArray) v).getString(i));
                        }
                        editor.putStringSet(key, set);
                    } else {
                        editor.putString(key, v.toString());
                    }
                }
                // Each file is committed synchronously before the next one is handled.
                editor.commit();
            }
        } catch (Exception e) {
            Log.e("SettingsFileManager", "loadSettings failed", e);
        }
    }

    @Override public Map<String, ?> getAll() {
        Map<String, Object> all = new HashMap<String, Object>(mGlobalPrefs.getAll());
        // Local entries are added last, so a key present in both files reports the local value.
        all.putAll(mLocalPrefs.getAll());
        return all;
    }
    @Override public String getString(String key, String defValue) { return prefsOf(key).getString(key, defValue); }
    @Override public Set<String> getStringSet(String key, Set<String> defValues) { return prefsOf(key).getStringSet(key, defValues); }
    @Override public int getInt(String key, int defValue) { return prefsOf(key).getInt(key, defValue); }
    @Override public long getLong(String key, long defValue) { return prefsOf(key).getLong(key, defValue); }
    @Override public float getFloat(String key, float defValue) { return prefsOf(key).getFloat(key, defValue); }
    @Override public boolean getBoolean(String key, boolean defValue) { return prefsOf(key).getBoolean(key, defValue); }
    @Override public boolean contains(String key) { return prefsOf(key).contains(key); }
    /**
     * Each call gives a fresh FileEditor tied to the files current at that moment.
     */
    @Override public Editor edit() { return new FileEditor(); }

    /**
     * Registration binds to the local file current at the time; a later setLocalId does not move
     * it.
     */
    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) {
        mGlobalPrefs.registerOnSharedPreferenceChangeListener(l);
        mLocalPrefs.registerOnSharedPreferenceChangeListener(l);
    }

    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) {
        mGlobalPrefs.unregisterOnSharedPreferenceChangeListener(l);
        mLocalPrefs.unregisterOnSharedPreferenceChangeListener(l);
    }

    /** Sends each change to the file its key belongs to; clear() empties both files. */
    private final class FileEditor implements Editor {
        /**
         * Both underlying editors are made up front, from the files current when edit() was
         * called.
         */
        private final Editor global = mGlobalPrefs.edit();
        private final Editor local = mLocalPrefs.edit();

        /**
         * The same localKeys test as prefsOf, so a value is read back from the file it was written
         * to.
         */
        private Editor of(String key) { return localKeys.contains(key) ? local : global; }

        @Override public Editor putString(String key, String value) { of(key).putString(key, value); return this; }
        @Override public Editor putStringSet(String key, Set<String> values) { of(key).putStringSet(key, values); return this; }
        @Override public Editor putInt(String key, int value) { of(key).putInt(key, value); return this; }
        @Override public Editor putLong(String key, long value) { of(key).putLong(key, value); return this; }
        @Override public Editor putFloat(String key, float value) { of(key).putFloat(key, value); return this; }
        @Override public Editor putBoolean(String key, boolean value) { of(key).putBoolean(key, value); return this; }
        @Override public Editor remove(String key) { of(key).remove(key); return this; }
        @Override public Editor clear() { global.clear(); local.clear(); return this; }
        /**
         * The non-short-circuit & makes both commits run even when the local one fails; the result
         * is true only if both succeeded.
         */
        @Override public boolean commit() { return local.commit() & global.commit(); }
        @Override public void apply() { local.apply(); global.apply(); }
    }
}
