/*
 * Holds the settings by key in insertion order along with the SharedPreferences they share;
 * findPreference gives null for a key the map does not hold.
 */
package com.solronia.camera;

import android.content.SharedPreferences;

import java.util.LinkedHashMap;

/**
 * The settings of camera_preferences.xml by key, in file order. Removing a key from
 * mPreferenceMap hides that setting.
 */
public class PreferenceGroup {
    /**
     * Putting an existing key again replaces its setting but keeps its place.
     */
    public final LinkedHashMap<String, ListPreference> mPreferenceMap = new LinkedHashMap<>();
    private final SharedPreferences sharedPreferences;

    public PreferenceGroup(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    public ListPreference findPreference(String key) {
        return mPreferenceMap.get(key);
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }
}
