/*
 * Fixed on/off switches that other code reads to decide which features this build offers; being
 * constants, they cannot change at run time.
 */
package com.solronia.snap.common;

/**
 * What this build of the camera holds. It has no panorama or ghost module, so the extra modes
 * are off.
 */
public final class BuildFlags {
    public static final boolean IMAGE_SIZE_SUPPORTED = true;
    public static final boolean HAS_CAMCORDER_PROFILE = true;
    public static final boolean HAS_TIME_LAPSE = true;
    public static final boolean HAS_EXTRA_MODES = false;
    public static final boolean PANORAMA_SUPPORTED = false;
}
