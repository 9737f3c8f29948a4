/*
 * Reports the rotation of the activity's default display in degrees, reading the window manager on
 * every call, so the value follows rotation as it changes.
 */
package com.solronia.camera;

import android.app.Activity;

/**
 * The rotation of the activity's display.
 */
public class OrientationManager {
    private final Activity activity;

    public OrientationManager(Activity activity) {
        this.activity = activity;
    }

    /** The display's rotation in degrees: 0, 90, 180 or 270. */
    public int getDisplayRotation() {
        // Surface.ROTATION_0 to ROTATION_270 are 0 to 3.
        return activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
    }
}
