package com.solronia.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.solronia.camera.ListPreference;

/** SKELETON */
public class SettingItemView extends LinearLayout {
    public interface SettingItemListener {
        void onSettingChanged(ListPreference pref);
    }

    public SettingItemView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setPreference(ListPreference pref) { throw new UnsupportedOperationException(); }
    public void setSettingChangedListener(SettingItemListener listener) { throw new UnsupportedOperationException(); }
    public void updateView() { throw new UnsupportedOperationException(); }
}
