/*
 * Holds one setting's key, labels, stored values and default, and reads and writes its current
 * value through the SharedPreferences it was given. mEntries and entryValues are parallel arrays:
 * label i belongs to value i, and lookups go through findIndexOfValue. filterUnsupported narrows
 * both arrays together, then drops a default that no longer has a match.
 */
package com.solronia.camera;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * One setting: a key, a title, its choices (labels in mEntries, stored values in entryValues) and
 * a default. The value lives in the group's SharedPreferences under mKey.
 */
public class ListPreference {
    public String mKey;
    public CharSequence title;
    /** "true" (any case) shows the setting only among the advanced ones; null otherwise. */
    public String optional;
    public CharSequence[] mEntries = new CharSequence[0];
    public CharSequence[] entryValues = new CharSequence[0];
    /**
     * Must be set before getValue or setValue, which use it directly.
     */
    SharedPreferences sharedPreferences;
    String defaultValue;

    /**
     * The stored value, else the default, else null.
     */
    public String getValue() {
        return sharedPreferences.getString(mKey, defaultValue);
    }

    public void setValue(String value) {
        // apply() updates the in-memory value at once and writes the file later, so a following
        // getValue already sees the new value.
        sharedPreferences.edit().putString(mKey, value).apply();
    }

    /**
     * Returns the index of value among entryValues, or -1 for an unknown or null value.
     */
    public int findIndexOfValue(String value) {
        if (value != null) {
            for (int i = 0; i < entryValues.length; i++) {
                // Matching is by text, and with duplicate values the first index wins.
                if (value.equals(entryValues[i].toString())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The entry of the current value; null for an unknown or null value. */
    public CharSequence getEntry() {
        int index = findIndexOfValue(getValue());
        return index >= 0 ? mEntries[index] : null;
    }

    public void setValueIndex(int index) {
        setValue(entryValues[index].toString());
    }

    /**
     * Neither setter checks the array lengths or the default.
     */
    public void setEntries(CharSequence[] entries) {
        mEntries = entries;
    }

    public void setEntryValues(CharSequence[] values) {
        entryValues = values;
    }

    public void setDefaultValue(CharSequence value) {
        // A null value clears the default.
        defaultValue = (value == null) ? null : value.toString();
    }

    /**
     * Keeps only the entries whose value is in supported, in their order.
     */
    public void filterUnsupported(List<String> supported) {
        List<CharSequence> entries = new ArrayList<CharSequence>();
        List<CharSequence> values = new ArrayList<CharSequence>();
        // Example: values {auto, on, off} with supported [off, auto] leave {auto, off} with their
        // labels; a default of on is then dropped.
        for (int i = 0; i < entryValues.length; i++) {
            if (supported.contains(entryValues[i].toString())) {
                entries.add(mEntries[i]);
                values.add(entryValues[i]);
            }
        }
        mEntries = entries.toArray(new CharSequence[entries.size()]);
        entryValues = values.toArray(new CharSequence[values.size()]);
        onEntriesChanged();
    }

    /**
     * A default that is no longer among the values is dropped, so getValue then gives null and
     * the caller picks a value the new list holds.
     */
    public void onEntriesChanged() {
        if (findIndexOfValue(defaultValue) == -1) {
            defaultValue = null;
        }
    }
}
