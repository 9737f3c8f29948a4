/*
 * Holds public static switches for device quirks that any code may read or set at runtime; each
 * starts false, and hasOisModes is fixed to return false.
 */
package com.solronia.camera;

/**
 * Device quirks. A device without quirks leaves every flag false.
 */
public final class FeatureFlags {
    public static boolean noRangeSettings = false;
    public static boolean noSceneDetect = false;
    public static boolean forceVideoStabilization = false;
    public static boolean noVideoHfr = false;
    public static boolean addFpsRanges = false;
    public static boolean noSaturation = false;
    public static boolean noLuma = false;

    public static boolean hasOisModes() {
        return false;
    }
}
