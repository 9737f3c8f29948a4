/*
 * Defines the size and parameter types that the settings code uses for either camera API.
 * CameraParameters wraps a legacy Camera.Parameters and forwards each call to it, turning
 * Camera.Size lists into CameraSize lists. The protected constructor wraps nothing, so a subclass
 * built with it must override every accessor its callers use, as
 * Camera2ManagerImpl.Camera2Parameters does. getParameters tells the two apart for CameraHolder:
 * null means there is nothing to set on a legacy camera.
 */
package com.solronia.camera;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera's types as the settings see them: a size, and the parameters of one camera. The
 * legacy API's parameters are wrapped here; the camera2 ones are Camera2ManagerImpl's subclass.
 */
public class CameraManager {
    /** A width and height, equal to any other size of the same width and height. */
    public static class CameraSize {
        public final int width;
        public final int height;

        public CameraSize(int width, int height) { this.width = width; this.height = height; }

        @Override
        public boolean equals(Object o) {
            // Compared by value, so sizes from either API can be matched in lists and sets.
            return o instanceof CameraSize && ((CameraSize) o).width == width
                    && ((CameraSize) o).height == height;
        }

        @Override
        public int hashCode() {
            // Consistent with equals: 1920x1080 hashes to 1920 * 32713 + 1080 = 62810040.
            return width * 32713 + height;
        }
    }

    /** The parameters of one camera, read and written by their driver names. */
    public static class CameraParameters {
        private final Camera.Parameters parameters;

        /** For subclasses that supply every value themselves. */
        protected CameraParameters() {
            // Null here makes getParameters null, which CameraHolder.setParameters skips.
            parameters = null;
        }

        /** The legacy API's parameters of an open camera. */
        public CameraParameters(Camera.Parameters parameters) {
            this.parameters = parameters;
        }

        /** The wrapped legacy parameters, to be set on the camera. */
        Camera.Parameters getParameters() {
            return parameters;
        }

        /**
         * These forwarders all need the wrapped parameters; an object from the protected
         * constructor must override them.
         */
        public String get(String key) { return parameters.get(key); }
        public void set(String key, String value) { parameters.set(key, value); }
        public String flatten() { return parameters.flatten(); }
        public int getMaxExposureCompensation() { return parameters.getMaxExposureCompensation(); }
        public int getMinExposureCompensation() { return parameters.getMinExposureCompensation(); }
        public float getExposureCompensationStep() { return parameters.getExposureCompensationStep(); }
        public void setPictureSize(int width, int height) { parameters.setPictureSize(width, height); }
        public List<CameraSize> getSupportedPictureSizes() { return sizes(parameters.getSupportedPictureSizes()); }
        public List<CameraSize> getSupportedPreviewSizes() { return sizes(parameters.getSupportedPreviewSizes()); }
        public List<CameraSize> getSupportedVideoSizes() { return sizes(parameters.getSupportedVideoSizes()); }
        public List<String> getSupportedFocusModes() { return parameters.getSupportedFocusModes(); }
        public List<String> getSupportedColorEffects() { return parameters.getSupportedColorEffects(); }
        public String getColorEffect() { return parameters.getColorEffect(); }
        public List<int[]> getSupportedPreviewFpsRange() { return parameters.getSupportedPreviewFpsRange(); }
        public List<String> getSupportedAntibanding() { return parameters.getSupportedAntibanding(); }
        public List<String> getSupportedWhiteBalance() { return parameters.getSupportedWhiteBalance(); }
        public List<String> getSupportedSceneModes() { return parameters.getSupportedSceneModes(); }
        public List<String> getSupportedFlashModes() { return parameters.getSupportedFlashModes(); }
        public int getMaxNumMeteringAreas() { return parameters.getMaxNumMeteringAreas(); }
        public int getMaxNumDetectedFaces() { return parameters.getMaxNumDetectedFaces(); }
        public int getMaxNumFocusAreas() { return parameters.getMaxNumFocusAreas(); }

        /** Raw capture needs a bayer picture format (see Dng.bayerPatternNames). */
        public boolean supportsRaw() {
            String formats = get("picture-format-values");
            // A picture format list with any "bayer-" entry counts as raw-capable, and a missing
            // list counts as none.
            return formats != null && formats.contains("bayer-");
        }

        /** The driver's burst takes a number of shots per shutter press. */
        public boolean supportsBurst() {
            // Only the key's presence matters, not its value.
            return get("num-snaps-per-shutter") != null;
        }

        private static List<CameraSize> sizes(List<Camera.Size> list) {
            // null stays null, so a missing list stays distinct from an empty one.
            if (list == null) {
                return null;
            }
            List<CameraSize> sizes = new ArrayList<CameraSize>(list.size());
            for (Camera.Size s : list) {
                sizes.add(new CameraSize(s.width, s.height));
            }
            return sizes;
        }
    }
}
