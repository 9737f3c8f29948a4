package com.solronia.camera;

import android.app.Application;

/** SKELETON */
public final class AltNameUpdater {
    public static void update(Application app) { throw new UnsupportedOperationException(); }
}
