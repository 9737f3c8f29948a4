/*
 * Builds a PreferenceGroup from a pull parser by walking every event and turning each recognised
 * setting tag into a ListPreference or subclass filled from its attributes. Every setting shares
 * the group's SharedPreferences, the SettingsFileManager singleton, so values go to the global or
 * per-camera file by key. Titles may be literal text or resource references, while choice arrays
 * must be resources.
 */
package com.solronia.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads res/xml/camera_preferences.xml into a PreferenceGroup whose settings store their values
 * through the current camera's SettingsFileManager. Attributes: key, title, entries, entryValues,
 * defaultValue, optional; title and entries may name resources.
 */
public class PreferenceInflater {
    final Context mContext;

    public PreferenceInflater(Context context) { mContext = context; }

    public PreferenceGroup inflate(XmlPullParser parser) {
        PreferenceGroup group = new PreferenceGroup(SettingsFileManager.get(mContext));
        AttributeSet attrs = Xml.asAttributeSet(parser);
        try {
            // Only start tags of the three setting kinds make settings; any other element,
            // including enclosing ones, is skipped without affecting the walk.
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT;
                    type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                ListPreference pref;
                String name = parser.getName();
                if ("ListPreference".equals(name)) {
                    pref = new ListPreference();
                } else if ("IconListPreference".equals(name)) {
                    pref = new IconListPreference();
                } else if ("TextPreference".equals(name)) {
                    pref = new TextPreference();
                } else {
                    continue;
                }
                pref.sharedPreferences = group.getSharedPreferences();
                pref.mKey = attrs.getAttributeValue(null, "key");
                pref.title = getText(attrs, "title");
                pref.optional = attrs.getAttributeValue(null, "optional");
                pref.defaultValue = attrs.getAttributeValue(null, "defaultValue");
                CharSequence[] entries = getTextArray(attrs, "entries");
                // A literal entries value gives null here, so the setting keeps its empty arrays.
                if (entries != null) {
                    pref.mEntries = entries;
                }
                CharSequence[] values = getTextArray(attrs, "entryValues");
                if (values != null) {
                    pref.entryValues = values;
                }
                // A tag without a key is stored under a null key.
                group.mPreferenceMap.put(pref.mKey, pref);
            }
        } catch (Exception e) {
            // Any parser or resource failure aborts the whole inflation as an
            // IllegalStateException carrying the cause.
            throw new IllegalStateException("Bad preferences XML", e);
        }
        return group;
    }

    private CharSequence getText(AttributeSet attrs, String name) {
        int id = attrs.getAttributeResourceValue(null, name, 0);
        // A resource id wins over the raw text; with neither, the result is null.
        return (id != 0) ? mContext.getResources().getText(id) : attrs.getAttributeValue(null, name);
    }

    private CharSequence[] getTextArray(AttributeSet attrs, String name) {
        int id = attrs.getAttributeResourceValue(null, name, 0);
        return (id != 0) ? mContext.getResources().getTextArray(id) : null;
    }
}
