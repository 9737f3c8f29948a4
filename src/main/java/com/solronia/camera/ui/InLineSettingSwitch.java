package com.solronia.camera.ui;

import android.content.Context;
import android.util.AttributeSet;

/** SKELETON */
public class InLineSettingSwitch extends SettingItemView {
    public InLineSettingSwitch(Context context, AttributeSet attrs) { super(context, attrs); }

    public void toggle() { throw new UnsupportedOperationException(); }
}
