/*
 * Switches the app's launcher entries between the alternate alias and the usual one each time
 * update runs, reading both preferences fresh. While pref_altname_key is "on", CameraLauncherAlt
 * is enabled and the chosen launcher disabled; otherwise the two are reversed. Neither change
 * kills the running app.
 */
package com.solronia.camera;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

/**
 * Shows the launcher entry under its other name while pref_altname_key is "on": the launcher
 * alias CameraLauncherAlt takes the place of the one pref_camera_old_icon_key picked.
 */
public final class AltNameUpdater {
    /**
     * Launcher components indexed by the stored pref_camera_old_icon_key value, so "2" picks
     * CameraLauncher43.
     */
    private static final String[] LAUNCHERS = {
        "com.solronia.camera.CameraLauncher",
        "com.solronia.camera.CameraLauncher40",
        "com.solronia.camera.CameraLauncher43",
        "com.solronia.camera.CameraLauncher44",
        "com.solronia.camera.CameraLauncherOld"
    };

    public static void update(Application app) {
        SettingsFileManager prefs = SettingsFileManager.get(app);
        boolean alt = "on".equals(prefs.getString("pref_altname_key", "off"));
        int icon = Integer.parseInt(prefs.getString("pref_camera_old_icon_key", "0"));
        PackageManager pm = app.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(app, "com.solronia.camera.CameraLauncherAlt"),
                alt ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        // An index outside the table leaves every launcher here as it is, so only the alias
        // changes.
        if (icon >= 0 && icon < LAUNCHERS.length) {
            pm.setComponentEnabledSetting(new ComponentName(app, LAUNCHERS[icon]),
                    alt ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }
}
