/*
 * Shows a two-value preference as a switch and flips it on demand. updateView fills the title
 * through the parent row and checks the switch when the current entry's text equals the on string.
 * toggle flips the value, redraws the row and reports the change to the listener.
 */
package com.solronia.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.solronia.snaptrial.R;

/** A row with a switch for a preference whose two entries are on and off. */
public class InLineSettingSwitch extends SettingItemView {
    private CompoundButton switchView;

    public InLineSettingSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        switchView = findViewById(R.id.setting_switch);
    }

    @Override
    public void updateView() {
        super.updateView();
        if (preference != null) {
            final CharSequence entry = preference.getEntry();
            // A null entry, or any text other than the on string, leaves the switch off.
            switchView.setChecked(entry != null
                    && getContext().getString(R.string.setting_on).equals(entry.toString()));
        }
    }

    /** Sets the other of the two values (the first one for an unknown value). */
    public void toggle() {
        final int index = preference.findIndexOfValue(preference.getValue());
        preference.setValueIndex(index == 0 ? 1 : 0);
        updateView();
        listener.onSettingChanged(preference);
    }
}
