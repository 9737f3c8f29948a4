/*
 * One eagerly made shared instance whose public bounds field callers set; null bounds means no
 * crop.
 */
package com.solronia.snap.filtershow.imageshow;

import android.graphics.Rect;

/**
 * Shared state of the image being processed: bounds is the part of it that FilterProcessor
 * renders.
 */
public class ImageShowHelper {
    private static final ImageShowHelper instance = new ImageShowHelper();

    public Rect bounds;

    public static ImageShowHelper getInstance() {
        return instance;
    }
}
