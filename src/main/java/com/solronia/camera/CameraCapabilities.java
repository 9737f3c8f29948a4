/*
 * Static helpers that read capability flags from CameraParameters as the string "true", plus a
 * dp-to-pixel conversion.
 */
package com.solronia.camera;

import android.content.res.Resources;

/**
 * What a camera's parameters say it can do, and the display's pixel scale.
 */
public final class CameraCapabilities {
    public static boolean isAutoExposureLockSupported(CameraManager.CameraParameters p) {
        return "true".equals(p.get("auto-exposure-lock-supported"));
    }

    public static boolean isVideoSnapshotSupported(CameraManager.CameraParameters p) {
        return "true".equals(p.get("video-snapshot-supported"));
    }

    /** Density-independent pixels to pixels of the display. */
    public static int dpToPx(int dp) {
        // Uses the system display density: 16 dp at density 2.625 gives 42 px after rounding.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
