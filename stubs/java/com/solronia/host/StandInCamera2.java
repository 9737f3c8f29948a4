package com.solronia.host;

import android.content.Context;

import java.util.Map;

/** SKELETON: registers a stand-in camera with the host's camera2 service. */
public final class StandInCamera2 {
    public static void register(Context context, String cameraId, Map<String, String> parameters) {
    }
}
