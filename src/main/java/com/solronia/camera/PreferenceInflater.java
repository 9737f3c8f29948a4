package com.solronia.camera;

import android.content.Context;

import org.xmlpull.v1.XmlPullParser;

/** SKELETON */
public class PreferenceInflater {
    final Context mContext;

    public PreferenceInflater(Context context) { mContext = context; }

    public PreferenceGroup inflate(XmlPullParser parser) { throw new UnsupportedOperationException(); }
}
