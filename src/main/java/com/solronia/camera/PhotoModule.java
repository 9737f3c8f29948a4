package com.solronia.camera;

import android.graphics.Bitmap;

import com.solronia.camera.ui.RevealMenuView;

import java.util.List;

/** SKELETON */
public class PhotoModule implements CameraSettingsBase.Listener {
    public static int cpuCoreCount;
    CameraActivity activity;
    CameraSettingsMenu settingsMenu;

    public static native int nativeCores();
    public static native boolean nativeHasV7();
    public static native boolean nativeHasNEON();
    public static native void nativeBitmaptoFrame(Bitmap bitmap, int width, int height, int frameId);
    public static native void nativeHDR(byte[] yuv, int contrast, int cpuCores, int saturation,
            int globalContrast, int antiGhosting, int filterSize, int frameCount, int baseFrame);

    public static boolean isSupported(String value, List<String> supported) { throw new UnsupportedOperationException(); }
    public static void resetCamera() { throw new UnsupportedOperationException(); }

    public void dismissPopup(boolean a, boolean b) { throw new UnsupportedOperationException(); }
    public boolean showPopup(RevealMenuView popup, boolean b) { throw new UnsupportedOperationException(); }
    public void resetSettings(int mode) { throw new UnsupportedOperationException(); }
    public void reloadPreferences() { throw new UnsupportedOperationException(); }
    public void applySettings(int flags) { throw new UnsupportedOperationException(); }
    public void showAboutDialog() { throw new UnsupportedOperationException(); }

    @Override public void onPreferenceChanged() { throw new UnsupportedOperationException(); }
    @Override public void switchCamera(int cameraId) { throw new UnsupportedOperationException(); }
    @Override public void onMenuLayoutChanged() { throw new UnsupportedOperationException(); }
}
