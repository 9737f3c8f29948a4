/*
 * Checks SettingsFileManager, the SharedPreferences behind the inflated preference group, which
 * sends each key either to a global file or to the current camera's file and switches camera files
 * with setLocalId. Edits and reads go through the manager, while mLocalPrefs and mGlobalPrefs are
 * read directly to see where a key landed. saveSettings and loadSettings take a snapshot of the
 * files and put it back, dropping any key added after the snapshot.
 */
package com.solronia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Global and per-camera settings files, and saving them to a file and back.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFileManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eachKeyGoesToItsFile() {
        // Written before inflating, so the manager starts on camera 1's file.
        context.getSharedPreferences("camera_global", Context.MODE_PRIVATE).edit()
                .putString("pref_camera_id_key", "1").commit();
        PreferenceGroup group = new PreferenceInflater(context)
                .inflate(context.getResources().getXml(com.solronia.snaptrial.R.xml.camera_preferences));
        // The group's SharedPreferences is the manager itself.
        SettingsFileManager sfm = (SettingsFileManager) group.getSharedPreferences();
        // A camera's setting is stored in camera 1's file, a general one in the global file.
        group.findPreference("pref_camera_grid_key").setValue("on");
        group.findPreference("pref_theme").setValue("Theme.Camera");
        assertEquals("on", sfm.mLocalPrefs.getString("pref_camera_grid_key", null));
        assertFalse(sfm.mGlobalPrefs.contains("pref_camera_grid_key"));
        assertEquals("Theme.Camera", sfm.mGlobalPrefs.getString("pref_theme", null));

        // Camera 0 has its own value; the default shows until one is stored.
        sfm.setLocalId(context, 0);
        // Camera 0's file has no grid value, so the preference falls back to its default of off.
        assertNull(sfm.getString("pref_camera_grid_key", null));
        assertEquals("off", group.findPreference("pref_camera_grid_key").getValue());
        sfm.edit().putString("pref_camera_grid_key", "off").putInt("pref_version_key", 7).apply();
        // One manager per application: it stays on the camera it was pointed at.
        assertSame(sfm, SettingsFileManager.get(context));
        assertEquals(7, SettingsFileManager.get(context).getInt("pref_version_key", 0));

        // clear() empties the two files the manager points at, not other cameras' files.
        sfm.edit().clear().commit();
        // Both the global file and camera 0's file are empty now.
        assertTrue(sfm.getAll().isEmpty());
        sfm.setLocalId(context, 1);
        // clear left camera 1's file alone.
        assertEquals("on", sfm.getString("pref_camera_grid_key", null));
    }

    @Test
    public void savedSettingsLoadBack() {
        // Nothing saved yet: loading changes nothing and throws nothing.
        SettingsFileManager sfm = SettingsFileManager.get(context);
        // Written before any setLocalId call in this test; the reload below finds it in camera 0's
        // file.
        sfm.edit().putString("pref_camera_grid_key", "on").commit();
        SettingsFileManager.loadSettings(context);
        assertEquals("on", sfm.getString("pref_camera_grid_key", null));

        sfm.edit().putString("pref_theme", "Theme.Camera").putInt("pref_version_key", 7)
                .putBoolean("pref_camera_recordlocation_key", true).commit();
        sfm.setLocalId(context, 1);
        sfm.edit().putString("pref_camera_grid_key", "off").commit();
        // The snapshot holds the theme, version and location values, camera 0's grid on and camera
        // 1's grid off.
        SettingsFileManager.saveSettings(context);

        // These changes come after saving, and loading must undo them.
        sfm.edit().putString("pref_camera_grid_key", "on").putString("pref_theme", "x")
                .remove("pref_version_key").commit();
        sfm.setLocalId(context, 0);
        // Camera 0 lacked this key when the snapshot was taken, so loading removes it instead of
        // keeping it.
        sfm.edit().putString("pref_camera_exposure_key", "2").commit();
        SettingsFileManager.loadSettings(context);

        assertEquals("Theme.Camera", sfm.getString("pref_theme", null));
        assertEquals(7, sfm.getInt("pref_version_key", 0));
        assertEquals("on", sfm.getString("pref_camera_grid_key", null));
        assertTrue(sfm.getBoolean("pref_camera_recordlocation_key", false));
        assertNull(sfm.getString("pref_camera_exposure_key", null));
        sfm.setLocalId(context, 1);
        // Camera 1's grid is back to the saved off.
        assertEquals("off", sfm.getString("pref_camera_grid_key", null));
    }
}
