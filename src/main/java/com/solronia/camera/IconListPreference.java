package com.solronia.camera;

/**
 * A list setting that the ring menu can show as an item of its own.
 */
public class IconListPreference extends ListPreference {
    /** True once the choices were computed from the camera instead of taken from the XML. */
    public boolean mDynamicEntries;
}
