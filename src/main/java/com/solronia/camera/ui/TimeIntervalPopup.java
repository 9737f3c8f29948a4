/*
 * Works exactly like ListPrefSettingPopup. Its listener type adds no methods, so an interval
 * listener is simply an item-selected listener under another name.
 */
package com.solronia.camera.ui;

import android.content.Context;
import android.util.AttributeSet;

/** The time-lapse interval chooser: the interval preference's entries as a list. */
public class TimeIntervalPopup extends ListPrefSettingPopup {
    public interface IntervalSelectedListener extends ListPrefSettingPopup.ItemSelectedListener {
    }

    public TimeIntervalPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
