package com.solronia.camera.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.solronia.camera.ListPreference;

/** SKELETON */
public class ListPrefSettingPopup extends RevealMenuView {
    public interface ItemSelectedListener {
        void onPreferenceAction(ListPreference pref);
    }

    public ListPrefSettingPopup(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setPreference(ListPreference pref) { throw new UnsupportedOperationException(); }
    public void setSettingChangedListener(ItemSelectedListener listener) { throw new UnsupportedOperationException(); }
}
