package com.solronia.camera.ui;

import android.widget.FrameLayout;

/** SKELETON: the camera screen's views. */
public class CameraUiHost {
    public RingMenuView ringMenu;
    public PasmView pasmView;
    public FrameLayout popupLayer;
    public PreviewSurfaceView preview;

    public static boolean isLargeScreen() { throw new UnsupportedOperationException(); }
}
