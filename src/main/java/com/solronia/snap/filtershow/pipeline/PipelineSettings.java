package com.solronia.snap.filtershow.pipeline;

import com.solronia.snap.filtershow.filters.FilterEnvironment;

/** SKELETON */
public class PipelineSettings {
    public int renderMode;
    public float scale;
    public FilterEnvironment environment;
    public FilterProcessor processor;
}
