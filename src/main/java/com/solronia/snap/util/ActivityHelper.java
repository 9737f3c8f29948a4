package com.solronia.snap.util;

import android.app.Activity;

import java.io.Closeable;

/** SKELETON */
public final class ActivityHelper {
    public static void initActivity(Activity activity) { throw new UnsupportedOperationException(); }
    public static void closeSilently(Closeable closeable) { throw new UnsupportedOperationException(); }
}
