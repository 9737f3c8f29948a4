package com.solronia.camera;

/** SKELETON */
public class IconListPreference extends ListPreference {
    public boolean mDynamicEntries;
}
