package com.solronia.camera;

import java.util.List;

/** SKELETON */
public class CameraManager {
    public static class CameraSize {
        public final int width;
        public final int height;

        public CameraSize(int width, int height) { this.width = width; this.height = height; }
    }

    public static class CameraParameters {
        /** For subclasses that supply every value themselves. */
        protected CameraParameters() { }

        /** The legacy API's parameters of an open camera. */
        public CameraParameters(android.hardware.Camera.Parameters parameters) { throw new UnsupportedOperationException(); }

        public String get(String key) { throw new UnsupportedOperationException(); }
        public void set(String key, String value) { throw new UnsupportedOperationException(); }
        public String flatten() { throw new UnsupportedOperationException(); }
        public int getMaxExposureCompensation() { throw new UnsupportedOperationException(); }
        public int getMinExposureCompensation() { throw new UnsupportedOperationException(); }
        public float getExposureCompensationStep() { throw new UnsupportedOperationException(); }
        public void setPictureSize(int width, int height) { throw new UnsupportedOperationException(); }
        public List<CameraSize> getSupportedPictureSizes() { throw new UnsupportedOperationException(); }
        public List<CameraSize> getSupportedPreviewSizes() { throw new UnsupportedOperationException(); }
        public List<CameraSize> getSupportedVideoSizes() { throw new UnsupportedOperationException(); }
        public List<String> getSupportedFocusModes() { throw new UnsupportedOperationException(); }
        public List<String> getSupportedColorEffects() { throw new UnsupportedOperationException(); }
        public String getColorEffect() { throw new UnsupportedOperationException(); }
        public List<int[]> getSupportedPreviewFpsRange() { throw new UnsupportedOperationException(); }
        public List<String> getSupportedAntibanding() { throw new UnsupportedOperationException(); }
        public List<String> getSupportedWhiteBalance() { throw new UnsupportedOperationException(); }
        public List<String> getSupportedSceneModes() { throw new UnsupportedOperationException(); }
        public List<String> getSupportedFlashModes() { throw new UnsupportedOperationException(); }
        public boolean supportsRaw() { throw new UnsupportedOperationException(); }
        public boolean supportsBurst() { throw new UnsupportedOperationException(); }
        public int getMaxNumMeteringAreas() { throw new UnsupportedOperationException(); }
        public int getMaxNumDetectedFaces() { throw new UnsupportedOperationException(); }
        public int getMaxNumFocusAreas() { throw new UnsupportedOperationException(); }
    }
}
