package com.solronia.camera;

/** SKELETON */
public class OrientationManager {
    public int getDisplayRotation() { throw new UnsupportedOperationException(); }
}
