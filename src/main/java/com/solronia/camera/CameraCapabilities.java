package com.solronia.camera;

/** SKELETON */
public final class CameraCapabilities {
    public static boolean isAutoExposureLockSupported(CameraManager.CameraParameters p) { throw new UnsupportedOperationException(); }
    public static boolean isVideoSnapshotSupported(CameraManager.CameraParameters p) { throw new UnsupportedOperationException(); }
    public static int dpToPx(int dp) { throw new UnsupportedOperationException(); }
}
