package com.solronia.camera;

import android.app.Activity;

/** SKELETON */
public class CameraActivity extends Activity {
    OrientationManager orientationManager;

    public void launchPanorama() { throw new UnsupportedOperationException(); }
}
