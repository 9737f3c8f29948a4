package com.solronia.host;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.HighSpeedVideoConfiguration;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Rational;

import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for a device's camera2 HAL, which the host (Robolectric's camera2 service) lacks:
 * registers a stand-in camera's CameraCharacteristics, built from the same legacy camera
 * parameters (stubs/camera/*.params, names as the legacy API has them) that StandInCamera gives
 * the host's legacy camera.
 */
public final class StandInCamera2 {
    // camera2 constant of each legacy name: its index in these lists (the app reads them back).
    private static final List<String> FLASH_MODES = Arrays.asList(null, "off", "auto", "on", "red-eye");
    private static final List<String> FOCUS_MODES = Arrays.asList("fixed", "auto", "macro",
            "continuous-video", "continuous-picture", "edof");
    private static final List<String> WHITE_BALANCE_MODES = Arrays.asList(null, "auto",
            "incandescent", "fluorescent", "warm-fluorescent", "daylight", "cloudy-daylight",
            "twilight", "shade");
    private static final List<String> SCENE_MODES = Arrays.asList("auto", null, "action",
            "portrait", "landscape", "night", "night-portrait", "theatre", "beach", "snow", "sunset",
            "steadyphoto", "fireworks", "sports", "party", "candlelight", "barcode", null, "hdr");
    private static final List<String> EFFECTS = Arrays.asList("none", "mono", "negative",
            "solarize", "sepia", "posterize", "whiteboard", "blackboard", "aqua");
    private static final List<String> ANTIBANDING_MODES = Arrays.asList("off", "50hz", "60hz", "auto");

    // The HAL formats of JPEG outputs (BLOB) and of SurfaceTexture and MediaRecorder outputs.
    private static final int FORMAT_BLOB = 0x21;
    private static final int FORMAT_IMPLEMENTATION_DEFINED = 0x22;

    public static void register(Context context, String cameraId, Map<String, String> parameters) {
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(cc);

        // Pictures are JPEG, the preview is YUV, videos use the video sizes or, when the
        // camera lists none, the preview sizes (as the legacy API means).
        String videoSizes = parameters.get("video-size-values");
        if (videoSizes == null) {
            videoSizes = parameters.get("preview-size-values");
        }
        // Every output gets neither a minimum frame duration nor a stall duration, because the map
        // below is given empty duration arrays. A camera2 device lists a minimum frame duration
        // for each of its outputs.
        List<StreamConfiguration> outputs = new ArrayList<StreamConfiguration>();
        for (String size : list(parameters.get("picture-size-values"))) {
            outputs.add(output(FORMAT_BLOB, size));
        }
        for (String size : list(parameters.get("preview-size-values"))) {
            outputs.add(output(ImageFormat.YUV_420_888, size));
        }
        for (String size : list(videoSizes)) {
            outputs.add(output(FORMAT_IMPLEMENTATION_DEFINED, size));
        }
        // The legacy high-frame-rate recording rates of 120 fps and more (camera2's floor) are
        // the high-speed video rates, at each video size.
        List<HighSpeedVideoConfiguration> highSpeed = new ArrayList<HighSpeedVideoConfiguration>();
        for (String fps : list(parameters.get("video-hfr-values"))) {
            if (fps.matches("\\d+") && Integer.parseInt(fps) >= 120) {
                int rate = Integer.parseInt(fps);
                for (String size : list(videoSizes)) {
                    StreamConfiguration c = output(FORMAT_IMPLEMENTATION_DEFINED, size);
                    highSpeed.add(new HighSpeedVideoConfiguration(c.getWidth(), c.getHeight(), rate, rate, rate / 30));
                }
            }
        }
        // The host's StreamConfigurationMapBuilder has no high-speed configurations, so the
        // map is built as it builds it, with them.
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
                outputs.toArray(new StreamConfiguration[0]), new StreamConfigurationDuration[0],
                new StreamConfigurationDuration[0], null, null, null, null, null, null, null, null,
                null, null, null, null, highSpeed.toArray(new HighSpeedVideoConfiguration[0]), null, false));

        // The near end of the legacy focus distances (metres) is the nearest focus, in diopters.
        List<String> distances = list(parameters.get("focus-distances"));
        float nearest = distances.isEmpty() ? 0 : Float.parseFloat(distances.get(0));
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, nearest > 0 ? 1 / nearest : 0f);

        // A camera always has auto exposure on (the legacy flash "off"); the other flash modes
        // are auto-exposure modes, and torch needs only a flash unit.
        List<String> flash = list(parameters.get("flash-mode-values"));
        Set<Integer> aeModes = new LinkedHashSet<Integer>();
        aeModes.add(CameraCharacteristics.CONTROL_AE_MODE_ON);
        aeModes.addAll(modes(flash, FLASH_MODES));
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, aeModes.size() > 1 || flash.contains("torch"));
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, ints(aeModes));
        List<String> focus = list(parameters.get("focus-mode-values"));
        Collections.replaceAll(focus, "infinity", "fixed");
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, ints(modes(focus, FOCUS_MODES)));
        s.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES,
                ints(modes(list(parameters.get("whitebalance-values")), WHITE_BALANCE_MODES)));
        s.set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES,
                ints(modes(list(parameters.get("scene-mode-values")), SCENE_MODES)));
        s.set(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS,
                ints(modes(list(parameters.get("effect-values")), EFFECTS)));
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES,
                ints(modes(list(parameters.get("antibanding-values")), ANTIBANDING_MODES)));

        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE,
                new Range<Integer>(integer(parameters, "min-exposure-compensation"),
                        integer(parameters, "max-exposure-compensation")));
        float step = parameters.get("exposure-compensation-step") != null
                ? Float.parseFloat(parameters.get("exposure-compensation-step")) : 0;
        // A step such as 0.166667 is 1/6.
        int inverse = step > 0 ? Math.round(1 / step) : 0;
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, inverse > 0 && Math.abs(1 / step - inverse) < 0.01
                ? new Rational(1, inverse) : new Rational(Math.round(step * 1000000), 1000000));
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, integer(parameters, "max-num-metering-areas"));
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, integer(parameters, "max-num-focus-areas"));
        s.set(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, integer(parameters, "max-num-detected-faces-hw"));

        // "(15000,30000),(30000,30000)" in fps times 1000.
        List<Range<Integer>> fps = new ArrayList<Range<Integer>>();
        String fpsValues = parameters.get("preview-fps-range-values");
        if (fpsValues != null) {
            for (String range : fpsValues.substring(1, fpsValues.length() - 1).split("\\),\\(")) {
                String[] bounds = range.split(",");
                fps.add(new Range<Integer>(Integer.parseInt(bounds[0]) / 1000, Integer.parseInt(bounds[1]) / 1000));
            }
        }
        @SuppressWarnings("unchecked")
        Range<Integer>[] fpsRanges = fps.toArray(new Range[0]);
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fpsRanges);

        s.set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES,
                "true".equals(parameters.get("video-stabilization-supported")) ? new int[] { 0, 1 } : new int[] { 0 });
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION,
                parameters.get("ois-values") != null ? new int[] { 0, 1 } : new int[] { 0 });
        s.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE,
                "true".equals(parameters.get("auto-exposure-lock-supported")));
        // A camera with video-snapshot-supported reports LIMITED here. Android's camera2 layer
        // over a legacy camera always reports LEGACY.
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                "true".equals(parameters.get("video-snapshot-supported"))
                        ? CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED
                        : CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        // Raw when a legacy picture format is a Bayer pattern, burst when the driver takes
        // several shots per shutter press.
        Set<Integer> capabilities = new LinkedHashSet<Integer>();
        // Only these keys are set. Keys that every camera2 device reports, such as
        // SENSOR_INFO_ACTIVE_ARRAY_SIZE, are missing.
        capabilities.add(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE);
        String pictureFormats = parameters.get("picture-format-values");
        if (pictureFormats != null && pictureFormats.contains("bayer-")) {
            // RAW is declared, but the stream configuration map gets no RAW_SENSOR output sizes. A
            // camera2 device with this capability lists them.
            capabilities.add(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW);
        }
        if (parameters.get("num-snaps-per-shutter") != null) {
            capabilities.add(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE);
        }
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, ints(capabilities));

        // The camera info: the legacy facing 1 is the front, the rest the back.
        s.set(CameraCharacteristics.LENS_FACING, "1".equals(parameters.get("stand-in.facing"))
                ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, integer(parameters, "stand-in.orientation"));

        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera(cameraId, cc);
    }

    private static List<String> list(String values) {
        return values == null || values.isEmpty() ? new ArrayList<String>()
                : new ArrayList<String>(Arrays.asList(values.split(",")));
    }

    private static StreamConfiguration output(int format, String size) {
        int x = size.indexOf('x');
        return new StreamConfiguration(format, Integer.parseInt(size.substring(0, x)),
                Integer.parseInt(size.substring(x + 1)), false);
    }

    private static Set<Integer> modes(List<String> names, List<String> table) {
        Set<Integer> modes = new LinkedHashSet<Integer>();
        for (String name : names) {
            if (table.indexOf(name) >= 0) {
                modes.add(table.indexOf(name));
            }
        }
        return modes;
    }

    private static int[] ints(Set<Integer> set) {
        int[] a = new int[set.size()];
        int i = 0;
        for (int v : set) {
            a[i++] = v;
        }
        return a;
    }

    private static int integer(Map<String, String> parameters, String key) {
        String value = parameters.get(key);
        return value != null ? Integer.parseInt(value) : 0;
    }
}
