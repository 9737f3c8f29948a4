/*
 * Binds one preference to a settings row. setPreference stores it and calls updateView, which
 * shows the title and, if the layout has a current_setting view, the entry. Subclasses add their
 * own controls by overriding updateView and report changes through the listener.
 */
package com.solronia.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solronia.camera.ListPreference;
import com.solronia.snaptrial.R;

/** A row of a settings list: the preference's title and, where the row has room, its entry. */
public class SettingItemView extends LinearLayout {
    public interface SettingItemListener {
        void onSettingChanged(ListPreference pref);
    }

    protected ListPreference preference;
    protected SettingItemListener listener;
    private TextView titleView;
    private TextView entryView;

    public SettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = findViewById(R.id.title);
        // This is null when the row's layout has no entry view, which is why updateView checks it.
        entryView = findViewById(R.id.current_setting);
    }

    public void setPreference(ListPreference pref) {
        preference = pref;
        updateView();
    }

    public void setSettingChangedListener(SettingItemListener listener) {
        this.listener = listener;
    }

    /** The entry of an unknown value is the value itself. */
    public void updateView() {
        if (preference == null) {
            // Before a preference is set there is nothing to show.
            return;
        }
        titleView.setText(preference.title);
        if (entryView != null) {
            final CharSequence entry = preference.getEntry();
            entryView.setText(entry != null ? entry : preference.getValue());
        }
    }
}
