package com.solronia.camera;

import com.solronia.camera.ui.CameraUiHost;
import com.solronia.camera.ui.MenuItem2;
import com.solronia.camera.ui.RingMenuView;

import java.util.ArrayList;
import java.util.List;

/** SKELETON */
public abstract class CameraSettingsBase {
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
    final List<IconListPreference> iconPreferences = new ArrayList<>();

    CameraSettingsBase(CameraActivity activity, CameraUiHost host) {
        this.activity = activity;
        this.menuLayout = host.ringMenu;
    }

    MenuItem2 createMenuItem(int iconResId, String title) { throw new UnsupportedOperationException(); }
    MenuItem2 createPreferenceMenuItem(String prefKey) { throw new UnsupportedOperationException(); }
    boolean addPreferenceItem(String prefKey, float angle, float sweep) { throw new UnsupportedOperationException(); }
    void setDefaultEntryLabel(IconListPreference pref) { throw new UnsupportedOperationException(); }
    public void onKeysUpdated(String... keys) { throw new UnsupportedOperationException(); }
    protected abstract void setCameraIdSetting(int cameraId);
    public void buildSettingsMenu(PreferenceGroup preferenceScreen) { throw new UnsupportedOperationException(); }
    public void onSettingChanged(ListPreference pref) { throw new UnsupportedOperationException(); }
    public void refreshCustomIcons() { throw new UnsupportedOperationException(); }
}
