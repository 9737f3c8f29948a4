/*
 * A camera preview SurfaceView that is layered as a media overlay above other surfaces, and can be
 * resized to a square.
 */
package com.solronia.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

public class PreviewSurfaceView extends SurfaceView {
    public PreviewSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Surface setup is skipped in the layout editor.
        if (!isInEditMode()) {
            setZOrderMediaOverlay(true);
            getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    public void setLayoutSize(int size) {
        ViewGroup.LayoutParams params = getLayoutParams();

        // New layout params are set only when a side differs, avoiding a relayout for an unchanged
        // size.
        if ((params.width != size) || (params.height != size)) {
            params.width = size;
            params.height = size;
            setLayoutParams(params);
        }
    }
}
