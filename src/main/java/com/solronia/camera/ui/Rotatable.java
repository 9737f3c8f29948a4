package com.solronia.camera.ui;

/** SKELETON */
public interface Rotatable {
    void setOrientation(int orientation, boolean animation);
}
