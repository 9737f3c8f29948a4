package com.solronia.camera;

/** SKELETON */
public class CameraHolder {
    public int mNumberOfCameras;
    public boolean mSecCamSupported;
    public boolean mLowLightDisabled;

    public static CameraHolder instance() { throw new UnsupportedOperationException(); }
    public static boolean isCamera2() { throw new UnsupportedOperationException(); }
    public static boolean isVideoPauseSupported() { throw new UnsupportedOperationException(); }
}
