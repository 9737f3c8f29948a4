/*
 * Collects the camera screen's main views from an activity and reports whether the device's screen
 * is large. The constructor only looks views up, so the activity must already show its layout, and
 * an id the layout lacks leaves its field null.
 */
package com.solronia.camera.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solronia.snaptrial.R;

/** The camera screen's views (layout camera_activity). */
public class CameraUiHost {
    public RingMenuView ringMenu;
    public PasmView pasmView;
    /** Title of the dial's highlighted mode, shown while the dial turns. */
    public TextView pasmTitle;
    public FrameLayout popupLayer;
    public PreviewSurfaceView preview;

    /** The views of an activity showing camera_activity. */
    public CameraUiHost(Activity activity) {
        ringMenu = activity.findViewById(R.id.ring_menu);
        pasmView = activity.findViewById(R.id.pasm);
        pasmTitle = activity.findViewById(R.id.pasm_title);
        popupLayer = activity.findViewById(R.id.popup_layer);
        preview = activity.findViewById(R.id.preview);
    }

    /** A large or extra large screen, which has room for the camera settings on the ring. */
    public static boolean isLargeScreen() {
        // The size comes from the system resources, not the activity's, with only the size bits
        // masked out. The size constants rise from small to extra large, so greater-or-equal
        // matches both large sizes.
        int size = Resources.getSystem().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
