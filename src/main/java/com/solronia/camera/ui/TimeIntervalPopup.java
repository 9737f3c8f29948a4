package com.solronia.camera.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.solronia.camera.IconListPreference;
import com.solronia.camera.ListPreference;

/** SKELETON */
public class TimeIntervalPopup extends RevealMenuView {
    public interface IntervalSelectedListener {
        void onPreferenceAction(ListPreference pref);
    }

    public TimeIntervalPopup(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setPreference(IconListPreference pref) { throw new UnsupportedOperationException(); }
    public void setSettingChangedListener(IntervalSelectedListener listener) { throw new UnsupportedOperationException(); }
}
