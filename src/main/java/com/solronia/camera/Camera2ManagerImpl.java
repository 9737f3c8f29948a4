/*
 * Turns a camera2 CameraCharacteristics into the string-keyed parameter set of the legacy API, so
 * code written against CameraManager.CameraParameters can read either kind. The constructor reads
 * each characteristic once, maps camera2 mode constants through the name tables below, and stores
 * comma-joined strings in one map. The getters parse those strings back on every call. A
 * characteristic that is not reported leaves its key unset, so the list getters return null and
 * the int getters return 0.
 */
package com.solronia.camera;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The camera2 side of the camera: what a camera offers, read from its
 * android.hardware.camera2 characteristics.
 */
public class Camera2ManagerImpl {
    // Legacy names of the camera2 mode constants, indexed by the constant. null has no legacy name.
    // The auto-exposure modes of a camera with a flash are its flash modes (CONTROL_AE_MODE_*).
    static final String[] FLASH_MODES = { null, "off", "auto", "on", "red-eye", null };
    // CONTROL_AF_MODE_*. OFF is "infinity" on a lens that can focus and "fixed" on one that can't.
    static final String[] FOCUS_MODES = { "fixed", "auto", "macro", "continuous-video",
            "continuous-picture", "edof" };
    /**
     * CONTROL_AWB_MODE_*: OFF, index 0, has no legacy name and is never listed.
     */
    static final String[] WHITE_BALANCE_MODES = { null, "auto", "incandescent", "fluorescent",
            "warm-fluorescent", "daylight", "cloudy-daylight", "twilight", "shade" };
    // CONTROL_SCENE_MODE_*. DISABLED, no scene mode, is the legacy "auto".
    static final String[] SCENE_MODES = { "auto", null, "action", "portrait", "landscape", "night",
            "night-portrait", "theatre", "beach", "snow", "sunset", "steadyphoto", "fireworks",
            "sports", "party", "candlelight", "barcode", null, "hdr" };
    /**
     * CONTROL_EFFECT_MODE_*, where OFF at index 0 is the legacy "none".
     */
    static final String[] EFFECTS = { "none", "mono", "negative", "solarize", "sepia", "posterize",
            "whiteboard", "blackboard", "aqua" };
    /**
     * CONTROL_AE_ANTIBANDING_MODE_* and, below, LENS_OPTICAL_STABILIZATION_MODE_*, in constant
     * order.
     */
    static final String[] ANTIBANDING_MODES = { "off", "50hz", "60hz", "auto" };
    static final String[] OIS_MODES = { "off", "on" };

    /**
     * A camera's parameters from its camera2 characteristics, held under the legacy API's
     * parameter names and read back like Camera.Parameters.
     */
    public static class Camera2Parameters extends CameraManager.CameraParameters {
        /**
         * Every value under its legacy key, in insertion order, so flatten lists keys in the order
         * they were first written; overwriting a key keeps its place.
         */
        private final Map<String, String> values = new LinkedHashMap<String, String>();
        /**
         * From LENS_INFO_MINIMUM_FOCUS_DISTANCE, 0 for a fixed-focus lens or a missing key; it
         * picks the name of focus mode OFF and answers supportsManualFocus.
         */
        private final float minimumFocusDistance;
        private final boolean raw;
        private final boolean burst;
        /**
         * High-speed ranges are kept as int pairs beside the map, since they have no legacy key.
         */
        private final List<int[]> videoFpsRanges = new ArrayList<int[]>();

        /**
         * Order matters where a later step reads an earlier one: the focus table needs
         * minimumFocusDistance, and "effect" is written only after effect-values was stored.
         */
        public Camera2Parameters(CameraCharacteristics characteristics) {
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map != null) {
                putSizes("picture-size-values", map.getOutputSizes(ImageFormat.JPEG));
                putSizes("preview-size-values", map.getOutputSizes(ImageFormat.YUV_420_888));
                putSizes("video-size-values", map.getOutputSizes(MediaRecorder.class));
                for (Range<Integer> range : map.getHighSpeedVideoFpsRanges()) {
                    // Scaled by 1000 like the legacy fps ranges: camera2 range [120, 120] becomes
                    // {120000, 120000}.
                    videoFpsRanges.add(new int[] { range.getLower() * 1000, range.getUpper() * 1000 });
                }
            }
            Float distance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            // A missing distance is read as 0, so unboxing null never happens.
            minimumFocusDistance = distance != null ? distance : 0;

            // Without a flash unit no flash-mode-values key is stored, so getSupportedFlashModes
            // returns null.
            if (Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                // "torch" is appended to the named AE modes: modes {1, 2, 3} give
                // "off,auto,on,torch".
                putNames("flash-mode-values", FLASH_MODES,
                        characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES), "torch");
            }
            // A copy, so the shared table keeps "fixed" for the next camera.
            String[] focusModes = FOCUS_MODES.clone();
            if (minimumFocusDistance > 0) {
                focusModes[0] = "infinity";
            }
            putNames("focus-mode-values", focusModes,
                    characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES), null);
            putNames("whitebalance-values", WHITE_BALANCE_MODES,
                    characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES), null);
            putNames("scene-mode-values", SCENE_MODES,
                    characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES), null);
            putNames("effect-values", EFFECTS,
                    characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS), null);
            if (values.containsKey("effect-values")) {
                // A capture request starts with the effect off.
                values.put("effect", "none");
            }
            putNames("antibanding-values", ANTIBANDING_MODES,
                    characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES), null);
            putNames("ois-values", OIS_MODES,
                    characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION), null);

            Range<Integer> exposure = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            Rational step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
            // Both are needed. Compensation stays an index range and the step becomes a float, so
            // [-12, 12] with step 1/6 stores -12, 12 and 0.16666667.
            if (exposure != null && step != null) {
                values.put("min-exposure-compensation", exposure.getLower().toString());
                values.put("max-exposure-compensation", exposure.getUpper().toString());
                values.put("exposure-compensation-step", Float.toString(step.floatValue()));
            }
            // Each count is stored only when reported; a missing one reads back as 0 through
            // getInt.
            putInt("max-num-metering-areas", characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE));
            putInt("max-num-focus-areas", characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF));
            putInt("max-num-detected-faces-hw", characteristics.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT));

            Range<Integer>[] fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if (fpsRanges != null) {
                StringBuilder sb = new StringBuilder();
                for (Range<Integer> range : fpsRanges) {
                    // Each range becomes "(low*1000,high*1000)", so [7, 30] gives "(7000,30000)",
                    // comma-joined with the next.
                    append(sb, "(" + range.getLower() * 1000 + "," + range.getUpper() * 1000 + ")");
                }
                values.put("preview-fps-range-values", sb.toString());
            }

            int[] stabilization = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
            // Always stored: a missing mode array counts as unsupported and gives "false".
            values.put("video-stabilization-supported", Boolean.toString(contains(stabilization,
                    CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_ON)));
            Boolean aeLock = characteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE);
            // Stored only when reported; the other helpers read it as the string "true".
            if (aeLock != null) {
                values.put("auto-exposure-lock-supported", aeLock.toString());
            }
            Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            if (level != null) {
                // Only a legacy-level device may lack pictures taken while recording.
                values.put("video-snapshot-supported", Boolean.toString(
                        level != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY));
            }
            // A null capabilities array leaves both raw and burst false.
            int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            raw = contains(capabilities, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW);
            burst = contains(capabilities, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE);
        }

        /** A lens that can focus nearer than infinity can be focused by hand. */
        public boolean supportsManualFocus() {
            return minimumFocusDistance > 0;
        }

        /** The high-speed video fps ranges, times 1000 like the preview ranges. */
        public List<int[]> getVideoFpsRanges() {
            // A new list on each call, so callers may change it without touching this object; the
            // int arrays inside are the same ones.
            return new ArrayList<int[]>(videoFpsRanges);
        }

        @Override
        public String get(String key) {
            // null for any key that was never stored.
            return values.get(key);
        }

        @Override
        public void set(String key, String value) {
            // Any key may be written, including ones the constructor stored; a new key goes last
            // in flatten's order.
            values.put(key, value);
        }

        @Override
        public String flatten() {
            // Legacy flatten form: entries joined by ';', key and value by '=', as in
            // "picture-size-values=4000x3000,1920x1080;effect=none".
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : values.entrySet()) {
                if (sb.length() > 0) {
                    sb.append(';');
                }
                sb.append(e.getKey()).append('=').append(e.getValue());
            }
            return sb.toString();
        }

        @Override
        public int getMaxExposureCompensation() {
            // getInt parses the stored integer text, giving 0 when the characteristics lacked the
            // range.
            return getInt("max-exposure-compensation");
        }

        @Override
        public int getMinExposureCompensation() {
            return getInt("min-exposure-compensation");
        }

        @Override
        public float getExposureCompensationStep() {
            String step = values.get("exposure-compensation-step");
            // 0 when the characteristics lacked the compensation range or step.
            return step != null ? Float.parseFloat(step) : 0;
        }

        @Override
        public void setPictureSize(int width, int height) {
            // Stored as "WIDTHxHEIGHT", the same form as the size lists, and not checked against
            // picture-size-values.
            values.put("picture-size", width + "x" + height);
        }

        @Override
        public List<CameraManager.CameraSize> getSupportedPictureSizes() {
            return getSizes("picture-size-values");
        }

        @Override
        public List<CameraManager.CameraSize> getSupportedPreviewSizes() {
            return getSizes("preview-size-values");
        }

        @Override
        public List<CameraManager.CameraSize> getSupportedVideoSizes() {
            return getSizes("video-size-values");
        }

        @Override
        public List<String> getSupportedFocusModes() {
            return getList("focus-mode-values");
        }

        @Override
        public List<String> getSupportedColorEffects() {
            return getList("effect-values");
        }

        @Override
        public String getColorEffect() {
            return values.get("effect");
        }

        @Override
        public List<int[]> getSupportedPreviewFpsRange() {
            // Returns null, like the other list getters, when the camera reported no fps ranges.
            String s = values.get("preview-fps-range-values");
            if (s == null) {
                return null;
            }
            // "(15000,30000),(30000,30000)"
            List<int[]> ranges = new ArrayList<int[]>();
            // Dropping the outer parentheses and splitting on "),(" leaves "15000,30000" and
            // "30000,30000", each then split at its comma.
            for (String range : s.substring(1, s.length() - 1).split("\\),\\(")) {
                String[] bounds = range.split(",");
                ranges.add(new int[] { Integer.parseInt(bounds[0]), Integer.parseInt(bounds[1]) });
            }
            return ranges;
        }

        @Override
        public List<String> getSupportedAntibanding() {
            return getList("antibanding-values");
        }

        @Override
        public List<String> getSupportedWhiteBalance() {
            return getList("whitebalance-values");
        }

        @Override
        public List<String> getSupportedSceneModes() {
            return getList("scene-mode-values");
        }

        @Override
        public List<String> getSupportedFlashModes() {
            return getList("flash-mode-values");
        }

        @Override
        public boolean supportsRaw() {
            return raw;
        }

        @Override
        public boolean supportsBurst() {
            return burst;
        }

        @Override
        public int getMaxNumMeteringAreas() {
            return getInt("max-num-metering-areas");
        }

        @Override
        public int getMaxNumDetectedFaces() {
            return getInt("max-num-detected-faces-hw");
        }

        @Override
        public int getMaxNumFocusAreas() {
            return getInt("max-num-focus-areas");
        }

        /**
         * Keeps only the modes the table names, skipping negative, out-of-range and null-named
         * constants, so FLASH_MODES turns {0, 1, 2} into "off,auto". With null modes the key stays
         * unset even when there is an extra. Otherwise it stays unset only when nothing was
         * collected and no extra was given.
         */
        private void putNames(String key, String[] names, int[] modes, String extra) {
            if (modes == null) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            for (int mode : modes) {
                if (mode >= 0 && mode < names.length && names[mode] != null) {
                    append(sb, names[mode]);
                }
            }
            if (extra != null) {
                append(sb, extra);
            }
            if (sb.length() > 0) {
                values.put(key, sb.toString());
            }
        }

        /**
         * Null or empty size arrays leave the key unset, so the matching getter returns null
         * rather than an empty list.
         */
        private void putSizes(String key, Size[] sizes) {
            if (sizes == null || sizes.length == 0) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            for (Size size : sizes) {
                append(sb, size.getWidth() + "x" + size.getHeight());
            }
            values.put(key, sb.toString());
        }

        private void putInt(String key, Integer value) {
            if (value != null) {
                values.put(key, value.toString());
            }
        }

        private int getInt(String key) {
            String value = values.get(key);
            return value != null ? Integer.parseInt(value) : 0;
        }

        private List<String> getList(String key) {
            String value = values.get(key);
            // A fresh mutable list on each call, split back from the comma-joined string.
            return value != null ? new ArrayList<String>(Arrays.asList(value.split(","))) : null;
        }

        private List<CameraManager.CameraSize> getSizes(String key) {
            List<String> list = getList(key);
            if (list == null) {
                return null;
            }
            List<CameraManager.CameraSize> sizes = new ArrayList<CameraManager.CameraSize>();
            for (String s : list) {
                // Splits at the first 'x': "1920x1080" gives width 1920 and height 1080.
                int x = s.indexOf('x');
                sizes.add(new CameraManager.CameraSize(Integer.parseInt(s.substring(0, x)),
                        Integer.parseInt(s.substring(x + 1))));
            }
            return sizes;
        }

        /**
         * Joins with commas, with none before the first value.
         */
        private static void append(StringBuilder sb, String value) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(value);
        }

        /**
         * A null array contains nothing, so absent capabilities read as unsupported.
         */
        private static boolean contains(int[] modes, int mode) {
            if (modes != null) {
                for (int m : modes) {
                    if (m == mode) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
