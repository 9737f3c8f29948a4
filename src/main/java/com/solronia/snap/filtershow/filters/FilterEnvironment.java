package com.solronia.snap.filtershow.filters;

import android.content.Context;
import android.content.res.Resources;

import java.util.List;

/** SKELETON */
public class FilterEnvironment {
    public static void initialize(Resources res) { throw new UnsupportedOperationException(); }
    public static FilterEnvironment getInstance() { throw new UnsupportedOperationException(); }
    public List<String> getFilters() { throw new UnsupportedOperationException(); }
    public void loadStandardFilters(Context context) { throw new UnsupportedOperationException(); }
    public void resetLoaded() { throw new UnsupportedOperationException(); }
    public void loadUserFilters(Context context) { throw new UnsupportedOperationException(); }
    public void finishLoading() { throw new UnsupportedOperationException(); }
}
