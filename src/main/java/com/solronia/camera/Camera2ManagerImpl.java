package com.solronia.camera;

import java.util.List;

/** SKELETON */
public class Camera2ManagerImpl {
    public static class Camera2Parameters extends CameraManager.CameraParameters {
        public Camera2Parameters(android.hardware.camera2.CameraCharacteristics characteristics) { throw new UnsupportedOperationException(); }

        public boolean supportsManualFocus() { throw new UnsupportedOperationException(); }
        public List<int[]> getVideoFpsRanges() { throw new UnsupportedOperationException(); }
    }
}
