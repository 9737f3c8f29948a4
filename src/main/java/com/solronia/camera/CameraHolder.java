/*
 * Process-wide holder of one legacy Camera handle, created lazily by instance(). open records
 * which API the settings chose and releases any camera still open. It then returns parameters
 * either wrapped from the newly opened legacy camera or built from camera2 characteristics without
 * opening a device. setParameters reaches only a legacy camera, and the methods touching the
 * handle are synchronized on the holder.
 */
package com.solronia.camera;

import android.app.ActivityManager;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;

/**
 * Holds the one open camera and what the device says about its cameras. The camera opens
 * through the legacy API, or, with pref_camera2_key "on", its parameters come from camera2.
 */
public class CameraHolder {
    private static CameraHolder holder;
    /**
     * Set on each open, so isCamera2 describes the most recent open.
     */
    private static boolean camera2;

    /** Cameras the device reports. */
    public int mNumberOfCameras;
    /** A second camera on one side: more than a back and a front camera. */
    public boolean mSecCamSupported;
    /** Low light (several frames merged) is off on a low-memory device. */
    public boolean mLowLightDisabled;

    private Camera camera;

    public static synchronized CameraHolder instance() {
        if (holder == null) {
            holder = new CameraHolder();
        }
        // Refreshed on every instance() call, not only when the holder is created.
        holder.mNumberOfCameras = Camera.getNumberOfCameras();
        holder.mSecCamSupported = holder.mNumberOfCameras > 2;
        return holder;
    }

    public static boolean isCamera2() {
        return camera2;
    }

    public static boolean isVideoPauseSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Opens camera id through the chosen API and returns its parameters. A camera still open is
     * released first.
     */
    public synchronized CameraManager.CameraParameters open(Context context, int id) {
        // camera2 needs API 21 or later and pref_camera2_key "on"; otherwise the legacy path is
        // taken.
        camera2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && "on".equals(SettingsFileManager.get(context).getString("pref_camera2_key", "off"));
        mLowLightDisabled = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .isLowRamDevice();
        release();
        CameraManager.CameraParameters parameters;
        if (camera2) {
            android.hardware.camera2.CameraManager manager = (android.hardware.camera2.CameraManager)
                    context.getSystemService(Context.CAMERA_SERVICE);
            try {
                parameters = new Camera2ManagerImpl.Camera2Parameters(
                        manager.getCameraCharacteristics(Integer.toString(id)));
            } catch (android.hardware.camera2.CameraAccessException e) {
                // Access failures surface as an unchecked exception naming the camera id.
                throw new RuntimeException("camera " + id, e);
            }
        } else {
            // In the camera2 branch camera stays null, so setParameters and release do nothing for
            // it.
            camera = Camera.open(id);
            parameters = new CameraManager.CameraParameters(camera.getParameters());
        }
        return parameters;
    }

    /** Sets the parameters on the open legacy camera; camera2 reads them from the object. */
    public synchronized void setParameters(CameraManager.CameraParameters p) {
        if (camera != null && p.getParameters() != null) {
            camera.setParameters(p.getParameters());
        }
    }

    public synchronized void release() {
        if (camera != null) {
            camera.release();
        }
        camera = null;
    }
}
