/*
 * Call order matters. buildSettingsMenu must run first, since it stores the group that
 * createPreferenceMenuItem reads and empties the ring and the item list; the subclass then adds
 * its items. Later changes arrive through onSettingChanged or onKeysUpdated, which relabel items
 * by key and then refresh icons. listener must be set before any change is reported, since
 * onSettingChanged calls it unchecked.
 */
package com.solronia.camera;

import com.solronia.camera.ui.CameraUiHost;
import com.solronia.camera.ui.MenuItem2;
import com.solronia.camera.ui.MoreSettingPopup;
import com.solronia.camera.ui.RingMenuView;

import java.util.ArrayList;
import java.util.List;

/**
 * The ring menu's side of the settings: builds its items from the preference group, keeps the
 * items bound to a preference labelled with that preference's current entry, and passes changes
 * on to the listener. The ring reports taps on preference items back through onSettingClicked.
 */
public abstract class CameraSettingsBase implements MoreSettingPopup.SettingListener {
    /** What the camera does when the menus change a setting. */
    public interface Listener {
        void onPreferenceChanged();
        void switchCamera(int cameraId);
        void onMenuLayoutChanged();
    }

    final CameraActivity activity;
    PreferenceGroup preferenceGroup;
    Listener listener;
    RingMenuView menuLayout;
    /**
     * Every IconListPreference of the current group, rebuilt by buildSettingsMenu for the
     * subclass's icon updates.
     */
    final List<IconListPreference> iconPreferences = new ArrayList<>();

    /** The ring items bound to a preference; a key may have several. */
    private final List<MenuItem2> preferenceItems = new ArrayList<>();

    /**
     * The ring comes from the host once; preferenceGroup and listener stay null until set.
     */
    CameraSettingsBase(CameraActivity activity, CameraUiHost host) {
        this.activity = activity;
        this.menuLayout = host.ringMenu;
    }

    /** Sets the icons of the toggle items from their preferences. */
    public abstract void updateIconStates();

    MenuItem2 createMenuItem(int iconResId, String title) {
        final MenuItem2 item = new MenuItem2();
        item.title = title;
        item.setIcon(activity, iconResId);
        return item;
    }

    /**
     * An item that opens its preference's popup when tapped; null when the group lacks the key.
     */
    MenuItem2 createPreferenceMenuItem(String prefKey) {
        final ListPreference pref = preferenceGroup.findPreference(prefKey);
        if (pref == null) {
            return null;
        }
        final MenuItem2 item = new MenuItem2();
        // String.valueOf gives "null" for a missing title instead of failing.
        item.title = String.valueOf(pref.title);
        item.preference = pref;
        // Registered before updateLabel, so the new item gets its label at once.
        preferenceItems.add(item);
        updateLabel(pref);
        return item;
    }

    /** Places a preference item on the ring; false when the group lacks the key. */
    boolean addPreferenceItem(String prefKey, float angle, float sweep) {
        final MenuItem2 item = createPreferenceMenuItem(prefKey);
        if (item == null) {
            return false;
        }
        item.setAngle(angle, sweep);
        menuLayout.addItem(item);
        return true;
    }

    void setDefaultEntryLabel(IconListPreference pref) {
        updateLabel(pref);
    }

    /** Each item of pref's key shows the entry of the current value. */
    private void updateLabel(ListPreference pref) {
        for (MenuItem2 item : preferenceItems) {
            // Items match by key, not by object, so an item bound to another instance with the
            // same key still follows.
            if (item.preference.mKey.equals(pref.mKey)) {
                item.label = pref.getEntry();
                menuLayout.invalidate();
            }
        }
    }

    /** The values of these keys were changed elsewhere: their items follow. */
    public void onKeysUpdated(String... keys) {
        for (String key : keys) {
            final ListPreference pref = preferenceGroup.findPreference(key);
            // Keys the group lacks are skipped, but icons are refreshed either way.
            if (pref != null) {
                updateLabel(pref);
            }
        }
        updateIconStates();
    }

    protected abstract void setCameraIdSetting(int cameraId);

    /** Starts a new menu over the group: the ring is emptied for the subclass to fill. */
    public void buildSettingsMenu(PreferenceGroup preferenceScreen) {
        preferenceGroup = preferenceScreen;
        menuLayout.clear();
        // From here on the ring reports preference taps to this object.
        menuLayout.settingListener = this;
        preferenceItems.clear();
        iconPreferences.clear();
        for (ListPreference pref : preferenceScreen.mPreferenceMap.values()) {
            if (pref instanceof IconListPreference) {
                iconPreferences.add((IconListPreference) pref);
            }
        }
    }

    /**
     * The value is already stored by the preference; the camera takes it, and the ring's labels
     * and icons follow it.
     */
    @Override
    public void onSettingChanged(ListPreference pref) {
        // The camera takes the value before labels and icons change.
        listener.onPreferenceChanged();
        updateLabel(pref);
        updateIconStates();
    }

    public void refreshCustomIcons() {
        // Relabels every bound item, then sets icons, then asks for one more redraw.
        for (MenuItem2 item : preferenceItems) {
            updateLabel(item.preference);
        }
        updateIconStates();
        menuLayout.invalidate();
    }
}
