package com.solronia.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/** SKELETON */
public class RevealMenuView extends FrameLayout implements Rotatable {
    protected ViewGroup settingList;
    protected TextView titleView;

    public RevealMenuView(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    public void setOrientation(int orientation, boolean animation) { throw new UnsupportedOperationException(); }
    public void refresh() { throw new UnsupportedOperationException(); }
    public void setRevealCenter(float x, float y) { throw new UnsupportedOperationException(); }
    public void setRevealRadius(float radius) { throw new UnsupportedOperationException(); }
    public void setClipOutlines(boolean clip) { throw new UnsupportedOperationException(); }
}
