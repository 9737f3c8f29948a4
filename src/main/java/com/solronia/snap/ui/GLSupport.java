/*
 * Holds one static flag that stays false until code sets it.
 */
package com.solronia.snap.ui;

/**
 * Whether the device renders OpenGL ES 2.0, set by the camera start from the device configuration.
 */
public final class GLSupport {
    public static boolean isAvailable;
}
