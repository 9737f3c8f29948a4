/*
 * Button that adds only a Listener, stored by setListener; its text, drawing and clicks are plain
 * Button behaviour.
 */
package com.solronia.snap.filtershow.editors;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.widget.Button;

/**
 * The HDR editor's control button: it shows the selected control's title and anchors the control
 * menu, which the editor builds and handles itself. The listener is only kept.
 */
public class SwapButton extends Button {
    public interface Listener {
        void onSwapMenuDismissed(MenuItem item);
        void onSwapMenuSelected(MenuItem item);
    }

    private Listener listener;

    /**
     * Two-argument constructor used when the button is inflated from a layout with attributes.
     */
    public SwapButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
