package com.solronia.camera;

import android.content.SharedPreferences;

import java.util.List;

/** SKELETON */
public class ListPreference {
    public String mKey;
    public CharSequence title;
    public String optional;
    public CharSequence[] mEntries;
    public CharSequence[] entryValues;
    SharedPreferences sharedPreferences;
    String defaultValue;

    public String getValue() { throw new UnsupportedOperationException(); }
    public void setValue(String value) { throw new UnsupportedOperationException(); }
    public int findIndexOfValue(String value) { throw new UnsupportedOperationException(); }
    public void setValueIndex(int index) { throw new UnsupportedOperationException(); }
    public void setEntries(CharSequence[] entries) { throw new UnsupportedOperationException(); }
    public void setEntryValues(CharSequence[] values) { throw new UnsupportedOperationException(); }
    public void setDefaultValue(CharSequence value) { throw new UnsupportedOperationException(); }
    public void filterUnsupported(List<String> supported) { throw new UnsupportedOperationException(); }
    public void onEntriesChanged() { throw new UnsupportedOperationException(); }
}
