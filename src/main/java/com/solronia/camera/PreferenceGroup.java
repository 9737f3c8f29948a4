package com.solronia.camera;

import android.content.SharedPreferences;

import java.util.LinkedHashMap;

/** SKELETON */
public class PreferenceGroup {
    public final LinkedHashMap<String, ListPreference> mPreferenceMap = new LinkedHashMap<>();

    public ListPreference findPreference(String key) { throw new UnsupportedOperationException(); }
    public SharedPreferences getSharedPreferences() { throw new UnsupportedOperationException(); }
}
