/*
 * Plain mutable holder handed to FilterProcessor on each call; scale 1 means no resize, and
 * renderBitmap needs environment to be set.
 */
package com.solronia.snap.filtershow.pipeline;

import com.solronia.snap.filtershow.filters.FilterEnvironment;

/**
 * How FilterProcessor renders: at what scale, with which filters and processor. renderMode tells
 * the kind of render asked for (2: a saved picture); the colour filters render alike in every mode.
 */
public class PipelineSettings {
    public int renderMode;
    public float scale = 1.0f;
    public FilterEnvironment environment;
    public FilterProcessor processor;
}
