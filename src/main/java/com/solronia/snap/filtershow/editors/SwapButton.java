package com.solronia.snap.filtershow.editors;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.widget.Button;

/** SKELETON */
public class SwapButton extends Button {
    public interface Listener {
        void onSwapMenuDismissed(MenuItem item);
        void onSwapMenuSelected(MenuItem item);
    }

    public SwapButton(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setListener(Listener listener) { throw new UnsupportedOperationException(); }
}
