package com.solronia.snap.util;

/** SKELETON */
public final class StorageUtil {
    public static void refreshStorage() { throw new UnsupportedOperationException(); }
}
