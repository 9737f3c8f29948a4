/*
 * Exposes this app's generated Theme_GalleryBase attribute array under the snap package's name.
 */
package com.solronia.snap;

import com.solronia.snaptrial.R;

/**
 * Resource ids shared with the gallery side: the theme attributes that tabbed popups read.
 */
public final class SnapR {
    public static final class styleable {
        public static final int[] Theme_GalleryBase = R.styleable.Theme_GalleryBase;
    }
}
