/*
 * Lists a preference's entries as a single-choice list in the popup's list view and keeps the
 * check on the current value. setPreference needs the inflated list and title, so it must run
 * after inflation. A listener must be set before the first tap, because a tap sets the value by
 * position and passes the preference straight on.
 */
package com.solronia.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solronia.camera.ListPreference;

/** Popup listing a preference's entries; a choice sets its value and is reported. */
public class ListPrefSettingPopup extends RevealMenuView implements AdapterView.OnItemClickListener {
    public interface ItemSelectedListener {
        void onPreferenceAction(ListPreference pref);
    }

    private ListPreference preference;
    private ItemSelectedListener listener;

    public ListPrefSettingPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPreference(ListPreference pref) {
        preference = pref;
        titleView.setText(pref.title);
        // The popup's layout must hold a ListView with id listpreflayout; any other view group
        // fails this cast.
        final ListView list = (ListView) settingList;
        list.setAdapter(new ArrayAdapter<CharSequence>(getContext(),
                android.R.layout.simple_list_item_single_choice, pref.mEntries));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setOnItemClickListener(this);
        // The current value is checked right away, so the list opens on it.
        refresh();
    }

    public void setSettingChangedListener(ItemSelectedListener listener) {
        this.listener = listener;
    }

    /** The current value's entry is the checked one. */
    @Override
    public void refresh() {
        ((ListView) settingList).setItemChecked(
                preference.findIndexOfValue(preference.getValue()), true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        preference.setValueIndex(position);
        listener.onPreferenceAction(preference);
    }
}
