package com.solronia.camera;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

/** SKELETON */
public class SettingsFileManager implements SharedPreferences {
    public SharedPreferences mGlobalPrefs;
    public SharedPreferences mLocalPrefs;

    public static SettingsFileManager get(Context context) { throw new UnsupportedOperationException(); }
    public void setLocalId(Context context, int cameraId) { throw new UnsupportedOperationException(); }
    public static void saveSettings(Context context) { throw new UnsupportedOperationException(); }
    public static void loadSettings(Context context) { throw new UnsupportedOperationException(); }

    @Override public Map<String, ?> getAll() { throw new UnsupportedOperationException(); }
    @Override public String getString(String key, String defValue) { throw new UnsupportedOperationException(); }
    @Override public Set<String> getStringSet(String key, Set<String> defValues) { throw new UnsupportedOperationException(); }
    @Override public int getInt(String key, int defValue) { throw new UnsupportedOperationException(); }
    @Override public long getLong(String key, long defValue) { throw new UnsupportedOperationException(); }
    @Override public float getFloat(String key, float defValue) { throw new UnsupportedOperationException(); }
    @Override public boolean getBoolean(String key, boolean defValue) { throw new UnsupportedOperationException(); }
    @Override public boolean contains(String key) { throw new UnsupportedOperationException(); }
    @Override public Editor edit() { throw new UnsupportedOperationException(); }
    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { throw new UnsupportedOperationException(); }
    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { throw new UnsupportedOperationException(); }
}
