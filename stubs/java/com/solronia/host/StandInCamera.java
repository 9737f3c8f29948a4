package com.solronia.host;

import android.content.Context;
import android.hardware.Camera;

import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the camera device, which the host (Robolectric) lacks: hands the parameter files
 * of stubs/camera (*.params) to Robolectric's shadow camera (camera info and parameters), to its
 * camcorder profiles, and to the camera2 service through StandInCamera2; installs the device's
 * documents provider (StandInDocumentsProvider).
 */
public final class StandInCamera {
    public static void install(Context context) {
        File[] files = new File(System.getProperty("basedir", "."), "stubs/camera").listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.getName().endsWith(".params")) {
                install(context, read(file));
            }
        }
        StandInDocumentsProvider.install();
    }

    private static void install(Context context, Map<String, String> map) {
        int id = Integer.parseInt(map.get("stand-in.id"));
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Integer.parseInt(map.get("stand-in.facing"));
        info.orientation = Integer.parseInt(map.get("stand-in.orientation"));
        ShadowCamera.addCameraInfo(id, info);

        StringBuilder flat = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            String key = e.getKey();
            if (key.startsWith("stand-in.profile.")) {
                int quality = Integer.parseInt(key.substring("stand-in.profile.".length()));
                int[] v = Arrays.stream(e.getValue().split(",")).mapToInt(Integer::parseInt).toArray();
                ShadowCamcorderProfile.addProfile(id, quality, ShadowCamcorderProfile.createProfile(
                        v[0], quality, v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10]));
            } else if (!key.startsWith("stand-in.")) {
                flat.append(flat.length() == 0 ? "" : ";").append(key).append('=').append(e.getValue());
            }
        }
        // The shadow camera keeps each id's parameters across opens.
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        parameters.unflatten(flat.toString());
        camera.setParameters(parameters);
        camera.release();

        StandInCamera2.register(context, Integer.toString(id), map);
    }

    private static Map<String, String> read(File file) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            for (String line; (line = in.readLine()) != null; ) {
                int eq = line.indexOf('=');
                if (!line.startsWith("#") && eq > 0) {
                    map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(file.toString(), e);
        }
        return map;
    }
}
