/*
 * Shows one list of switch rows for preferences taken from a PreferenceGroup. setup keeps each
 * keyed preference whose paired enabler key also resolves, and binds them to the inherited
 * settingList through an adapter that always inflates the switch layout. Row clicks toggle the
 * switch, and row changes go to the MultiSettingListener set with setListener. That listener must
 * be set before any change arrives, since onSettingChanged does not check it for null.
 */
package com.solronia.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solronia.camera.ListPreference;
import com.solronia.camera.PreferenceGroup;
import com.solronia.snaptrial.R;

import java.util.ArrayList;

public class MultiListPrefSettingPopup extends RevealMenuView
        implements AdapterView.OnItemClickListener, SettingItemView.SettingItemListener {
    private MultiSettingListener settingListener;
    ArrayAdapter<ListPreference> settingAdapter;
    private ArrayList<ListPreference> preferences =
            new ArrayList<ListPreference>();

    public interface MultiSettingListener {
        public void onSettingChanged(ListPreference pref);
    }

    PreferenceGroup preferenceGroup;

    public MultiListPrefSettingPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * enablerKeys is read by the same index as settingKeys, so it must be at least as long; a
     * preference is skipped when either key fails to resolve, and calling setup again appends to
     * the existing list.
     */
    public final void setup(PreferenceGroup group, String[] settingKeys, String[] enablerKeys) {
        preferenceGroup = group;
        for (int i = 0; i < settingKeys.length; i++) {
            ListPreference pref = group.findPreference(settingKeys[i]);
            if (pref != null) {
                ListPreference enabler = group.findPreference(enablerKeys[i]);
                if (enabler != null) {
                    preferences.add(pref);
                }
            }
        }

        getContext();
        // The adapter wraps the preferences list itself, so it is created after the list is
        // filled.
        settingAdapter = new MultiSettingListAdapter();
        ((ListView) settingList).setAdapter(settingAdapter);
        ((ListView) settingList).setOnItemClickListener(this);
        ((ListView) settingList).setSelector(android.R.color.transparent);

    }

    private final class MultiSettingListAdapter extends ArrayAdapter<ListPreference> {

        MultiSettingListAdapter() {
            super(MultiListPrefSettingPopup.this.getContext(), 0, preferences);
            getContext();
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            ListPreference pref = preferences.get(position);
            // Every row uses the switch layout, so there is a single view type and any recycled
            // view can be reused as is.
            int layoutResId = R.layout.in_line_setting_switch;
            // Use convertView if it is available.
            SettingItemView item;
            if (view == null) {
                item = (SettingItemView) LayoutInflater.from(getContext())
                        .inflate(layoutResId, parent, false);
            } else {
                item = (SettingItemView) view;
            }
            item.setPreference(pref);
            item.setSettingChangedListener(MultiListPrefSettingPopup.this);
            return item;
        }
    }

    @Override
    public final void onSettingChanged(ListPreference pref) {
        // No null check: calling this before setListener throws.
        settingListener.onSettingChanged(pref);
    }

    @Override
    public final void refresh() {
        // Refreshes the row views currently attached, matched to preferences by child index, then
        // rebinds through the adapter.
        int count = settingList.getChildCount();
        for (int i = 0; i < count; i++) {
            ListPreference pref = preferences.get(i);
            if (pref != null) {
                ((SettingItemView) settingList.getChildAt(i)).updateView();
            }
        }
        settingAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every row comes from the switch layout, so the clicked view is cast to
        // InLineSettingSwitch and toggled.
        preferences.get(position);
        ((InLineSettingSwitch) view).toggle();
    }

    public void setListener(MultiSettingListener listener) {
        settingListener = listener;
    }

    /**
     * Sets the inherited titleView from a string resource.
     */
    public void setTitle(int resId) {
        titleView.setText(resId);
    }
}
