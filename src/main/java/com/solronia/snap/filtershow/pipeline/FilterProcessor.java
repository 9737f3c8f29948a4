package com.solronia.snap.filtershow.pipeline;

import android.graphics.Bitmap;

/** SKELETON */
public class FilterProcessor {
    public void setFilterName(String name) { throw new UnsupportedOperationException(); }
    public Bitmap wrapBitmap(Bitmap bitmap, PipelineSettings settings) { throw new UnsupportedOperationException(); }
    public Bitmap renderBitmap(Bitmap bitmap, PipelineSettings settings) { throw new UnsupportedOperationException(); }
}
