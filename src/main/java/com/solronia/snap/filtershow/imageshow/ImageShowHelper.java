package com.solronia.snap.filtershow.imageshow;

import android.graphics.Rect;

/** SKELETON */
public class ImageShowHelper {
    public Rect bounds;

    public static ImageShowHelper getInstance() { throw new UnsupportedOperationException(); }
}
