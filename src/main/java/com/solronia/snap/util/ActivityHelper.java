/*
 * Two static helpers. initActivity applies the theme and locale stored in SettingsFileManager to
 * an activity. closeSilently closes a resource and discards any failure.
 */
package com.solronia.snap.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.solronia.camera.SettingsFileManager;

import java.io.Closeable;
import java.util.Locale;

/**
 * Helpers shared by the activities.
 */
public final class ActivityHelper {
    /**
     * Applies the stored theme and locale override. Runs before super.onCreate, so the window and
     * the views are built with them.
     */
    public static void initActivity(Activity activity) {
        SettingsFileManager prefs = SettingsFileManager.get(activity);
        // The stored theme is a style name; it applies to an activity whose own theme it varies
        // (Theme.Camera.Light for Theme.Camera), so the HDR editor keeps its theme.
        String theme = prefs.getString("pref_theme", null);
        Resources res = activity.getResources();
        if (theme != null) {
            try {
                int own = activity.getPackageManager()
                        .getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                int id = res.getIdentifier(theme, "style", activity.getPackageName());
                // getIdentifier gives 0 for a style the package lacks, which leaves the theme as
                // it is; any failure in the lookup is only logged.
                if (id != 0 && theme.startsWith(res.getResourceEntryName(own))) {
                    activity.setTheme(id);
                }
            } catch (Exception e) {
                Log.w("ActivityHelper", "theme " + theme + " not applied", e);
            }
        }
        String locale = prefs.getString("pref_locale_override_key", "");
        // An empty value keeps the system locale; otherwise a BCP 47 tag such as "fr-CA" replaces
        // the locale in a copy of the configuration, which then updates these resources.
        if (locale != null && locale.length() > 0) {
            Configuration config = new Configuration(res.getConfiguration());
            config.setLocale(Locale.forLanguageTag(locale));
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    public static void closeSilently(Closeable closeable) {
        // Null input and any exception from close are both ignored.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // nothing to do
            }
        }
    }
}
