/*
 * Checks what CameraSettings makes of a camera's parameters and of stored settings, on the
 * two-camera device that StandInCamera.install sets up. The settings helper edits the parameters
 * of the chosen camera, builds CameraSettings from them and returns the inflated PreferenceGroup,
 * which the tests search by key. The range and exposure tests check how numeric ranges become list
 * entries. The stored-value tests write SettingsFileManager preferences first, so the values are
 * in place when CameraSettings reads them. The migration test calls upgradeSettings and
 * upgradeLocalSettings directly and reads back the global and per-camera preferences.
 */
package com.solronia.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.CamcorderProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.solronia.host.StandInCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The settings tree trimmed to a camera's parameters, and the migration of stored settings.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
    /**
     * Built fresh for each test; both the settings helper and SettingsFileManager.get take it as
     * their context.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // The native libraries are loaded before anything else runs, and StandInCamera.install is
        // given the activity, so it must come after the activity is built.
        HDRActivity.loadNativeLibraries();
        activity = Robolectric.buildActivity(Activity.class).get();
        StandInCamera.install(activity);
    }

    /**
     * Settings built from the stand-in device's camera id, as the start builds them, with
     * "key=value;..." set on its parameters first (an empty value removes the key).
     */
    private PreferenceGroup settings(int id, String extra) {
        // Edits go to this parameter object before CameraSettings wraps it, so each test sees only
        // the changes it asked for.
        Camera.Parameters p = Camera.open(id).getParameters();
        // An empty string splits to one empty item with no '=' in it, and an item with '=' first
        // is skipped too; either leaves the parameters as they were.
        for (String kv : extra.split(";")) {
            int i = kv.indexOf('=');
            // An '=' at the very end means "key=" with nothing after it: "max-contrast=" removes
            // max-contrast, while "contrast=5" sets contrast to "5".
            if (i > 0 && i == kv.length() - 1) {
                p.remove(kv.substring(0, i));
            } else if (i > 0) {
                p.set(kv.substring(0, i), kv.substring(i + 1));
            }
        }
        // CameraSettings is given the info of every camera on the device, not only the chosen one.
        Camera.CameraInfo[] infos = new Camera.CameraInfo[Camera.getNumberOfCameras()];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = new Camera.CameraInfo();
            Camera.getCameraInfo(i, infos[i]);
        }
        return new CameraSettings(activity, new CameraManager.CameraParameters(p), id, infos,
                CamcorderProfile.get(id, CamcorderProfile.QUALITY_HIGH)).inflatePreferences();
    }

    /**
     * Turns the CharSequence entry values into Strings so that they compare equal to plain string
     * lists.
     */
    private static List<String> values(ListPreference pref) {
        List<String> list = new ArrayList<String>();
        for (CharSequence v : pref.entryValues) {
            list.add(v.toString());
        }
        return list;
    }

    @Test
    public void settingsFollowTheCameraParameters() {
        PreferenceGroup group = settings(0, "");
        // Kept, with only the supported choices in the XML's order, values from the camera.
        assertEquals(Arrays.asList("auto", "incandescent", "fluorescent", "daylight",
                "cloudy-daylight"), values(group.findPreference("pref_camera_whitebalance_key")));
        assertEquals("disable", group.findPreference("pref_camera_redeye_key").getValue());
        assertEquals("continuous-picture",
                values(group.findPreference("pref_camera_focusmode_key")).get(1));
        ListPreference iso = group.findPreference("pref_camera_iso_key");
        assertEquals(Arrays.asList("Auto", "HJR", "100", "200", "400", "800", "1600"),
                Arrays.asList(iso.mEntries).stream().map(Object::toString).toList());
        assertEquals("auto", iso.getValue());
        // The PASM choices are limited by the camera: mode 3 is dropped on this device and mode 5
        // is kept.
        assertFalse(values(group.findPreference("pref_pasm_key")).contains("3"));
        assertTrue(values(group.findPreference("pref_pasm_key")).contains("5"));
        // Removed: what this camera lacks.
        for (String key : new String[] { "pref_chromaflash_key", "pref_camera_lgcam_key",
                "pref_video_frameskip_key", "pref_seccam_key", "pref_mediastore_key" }) {
            assertNull(key, group.findPreference(key));
        }
        // Relabelled.
        ListPreference size = group.findPreference("pref_camera_picturesize_key");
        // The first picture size is both stored and shown as "Fast"; each size after it is
        // labelled with megapixels, aspect ratio and dimensions.
        assertEquals("Fast", size.entryValues[0].toString());
        assertEquals("Fast", size.mEntries[0].toString());
        assertEquals("13M 4:3 (4160x3120)", size.mEntries[1].toString());
        assertEquals("9.5M 16:9 (4160x2340)", size.mEntries[2].toString());
        assertEquals("Default (17Mbps)",
                group.findPreference("pref_video_bitrate_key").mEntries[0].toString());
        assertEquals("Video (1920x1080)",
                group.findPreference("pref_camera_video_preview_size_key").mEntries[0].toString());
        // The custom slots offer exactly what survived, and default to a toggle and settings.
        ListPreference custom = group.findPreference("pref_camera_customicon_key");
        // Compared as sets, because only the membership of the surviving keys matters here, not
        // their order.
        assertEquals(new HashSet<String>(CameraSettings.enabledKeys),
                new HashSet<String>(values(custom)));
        assertEquals("pref_camera_grid_key", custom.getValue());
        assertEquals("settings", group.findPreference("pref_camera_customicon1_key").getValue());
        // What the menus need is still there; switches are on/off.
        for (String key : new String[] { "pref_show_advanced_key", "pref_camera_silent_key",
                "pref_camera_hdr_key", "pref_camera_stable_key", "pref_camera_grid_key",
                "pref_camera_timer_default_key", "pref_camera_id_key", "pref_saf_key" }) {
            assertNotNull(key, group.findPreference(key));
        }
        assertEquals("on", group.findPreference("pref_show_pasm_key").getValue());
        List<String> switches = new ArrayList<String>(Arrays.asList(CameraSettings.customPrefKeys));
        switches.addAll(Arrays.asList(CameraSettings.onScreenIconKeys));
        for (String key : switches) {
            ListPreference pref = group.findPreference(key);
            // Some switch keys may have been removed for this camera, so only the ones still
            // present are checked.
            if (pref != null) {
                assertArrayEquals(key, new CharSequence[] { "Off", "On" }, pref.mEntries);
            }
        }

        // The front camera has no flash, one focus mode and no metering areas.
        group = settings(1, "");
        for (String key : new String[] { "pref_camera_flashmode_key", "pref_camera_focusmode_key",
                "pref_camera_metering_area_key", "pref_raw_key" }) {
            assertNull(key, group.findPreference(key));
        }
        // enabledKeys is static and now holds the result of the camera 1 build just made, which
        // has no focus setting.
        assertFalse(CameraSettings.enabledKeys.contains("pref_camera_focusmode_key"));
    }

    @Test
    public void rangeSettingsComeFromRangesOrValueLists() {
        // contrast runs from 0 to 30 and its max-contrast key is removed; sharpness is removed so
        // edge (0 to 100) is used instead; luma-adaptation is removed so brightness and its value
        // list are used; saturation gets a value that is not a number.
        PreferenceGroup group = settings(0, "contrast=5;contrast-max=30;max-contrast="
                + ";sharpness=;edge=50;edge-max=100;luma-adaptation=;brightness=3"
                + ";brightness-values=1,2,3,4,5;saturation=high");
        // 0..30 in steps of 1 becomes steps of 2: 16 entries labelled from the middle one.
        ListPreference contrast = group.findPreference("pref_camera_contrast_key");
        assertEquals(16, contrast.mEntries.length);
        // The 16 entries hold 30, 28, and so on down to 0. The middle one, 16, is labelled 0 and
        // the others are counted in steps from it: 30 gives (30-16)/2 = 7 and 0 gives -8.
        assertEquals("7", contrast.mEntries[0].toString());
        assertEquals("30", contrast.entryValues[0].toString());
        assertEquals("-8", contrast.mEntries[15].toString());
        // The default is the middle value 16, not the camera's current contrast of 5.
        assertEquals("16", contrast.getValue());
        // No sharpness: edge 0..100 gives steps of 10.
        ListPreference sharpness = group.findPreference("pref_camera_sharpness_key");
        // 0 to 100 in steps of 10 gives 11 entries, and the current edge value of 50 is selected.
        assertEquals(11, sharpness.mEntries.length);
        assertEquals("50", sharpness.getValue());
        // No luma-adaptation: brightness's value list is used as it is.
        ListPreference luma = group.findPreference("pref_camera_luma_key");
        assertEquals(Arrays.asList("1", "2", "3", "4", "5"), values(luma));
        assertEquals("3", luma.getValue());
        // A value that is no number removes the setting.
        assertNull(group.findPreference("pref_camera_saturation_key"));
        assertTrue(CameraSettings.enabledKeys.containsAll(Arrays.asList(
                "pref_camera_contrast_key", "pref_camera_sharpness_key", "pref_camera_luma_key")));
    }

    @Test
    public void exposureEntriesThinFineSteps() {
        PreferenceGroup group = settings(0, "");
        ListPreference exposure = group.findPreference("pref_camera_exposure_key");
        // The values run from 12 down to -12 in steps of 2, which makes 13 entries, and are shown
        // in EV, so the top value of 12 reads 2.0.
        assertEquals(13, exposure.mEntries.length);
        assertEquals("2.0", exposure.mEntries[0].toString());
        assertEquals("12", exposure.entryValues[0].toString());
        assertEquals("-12", exposure.entryValues[12].toString());
        assertEquals("0", exposure.getValue());

        // A range of 0 to 0 removes the exposure setting from both the photo and the video
        // settings.
        group = settings(1, "max-exposure-compensation=0;min-exposure-compensation=0");
        assertNull(group.findPreference("pref_camera_exposure_key"));
        assertNull(group.findPreference("pref_video_exposure_key"));
    }

    @Test
    public void invalidStoredValuesAreReset() {
        // The values are stored before the settings are built, so building has to check them
        // against what the camera offers.
        SettingsFileManager.get(activity).edit()
                .putString("pref_camera_picturesize_key", "123x45")
                .putString("pref_camera_whitebalance_key", "bogus")
                .putString("pref_camera_scenemode_key", "night")
                .putString("pref_video_time_lapse_frame_interval_key", "7")
                .commit();
        PreferenceGroup group = settings(0, "whitebalance-values=daylight,auto");
        // "123x45" is not a supported size, so the value falls back to the first entry, "Fast".
        assertEquals("Fast", group.findPreference("pref_camera_picturesize_key").getValue());
        // "bogus" is reset to "auto" even though the camera lists daylight first, while "night"
        // below is valid and kept.
        assertEquals("auto", group.findPreference("pref_camera_whitebalance_key").getValue());
        assertEquals("night", group.findPreference("pref_camera_scenemode_key").getValue());
        assertEquals("0",
                group.findPreference("pref_video_time_lapse_frame_interval_key").getValue());
    }

    @Test
    public void oldSettingsAreMigrated() {
        SettingsFileManager sfm = SettingsFileManager.get(activity);
        // Version 1 settings in the old forms: a numeric JPEG quality, a boolean location flag, a
        // video quality key and a camera id beyond the two this device has.
        sfm.mGlobalPrefs.edit().putInt("pref_version_key", 1)
                .putString("pref_camera_jpegquality_key", "65")
                .putBoolean("pref_camera_recordlocation_key", true)
                .putString("pref_camera_videoquality_key", "high")
                .putString("pref_camera_id_key", "5").commit();
        CameraSettings.upgradeSettings(sfm.mGlobalPrefs);
        SharedPreferences global = sfm.mGlobalPrefs;
        // The upgrade runs all the way to version 7 in one call: quality 65 becomes "normal", the
        // boolean true becomes "on", the video quality key is dropped and cache-up-to-date is set
        // to 0.
        assertEquals(7, global.getInt("pref_version_key", 0));
        assertEquals("normal", global.getString("pref_camera_jpegquality_key", null));
        assertEquals("on", global.getString("pref_camera_recordlocation_key", null));
        assertFalse(global.contains("pref_camera_videoquality_key"));
        assertEquals(0, global.getInt("cache-up-to-date", -1));
        // The device has two cameras: id 5 goes back to 0.
        assertEquals(0, CameraSettings.getCameraId(global));

        // A version 4 per-camera store holding the advanced flag. After the upgrade the flag is
        // still readable through sfm but is gone from mLocalPrefs, so it has moved out of the
        // per-camera store.
        sfm.mLocalPrefs.edit().putInt("pref_local_version_key", 4)
                .putString("pref_show_advanced_key", "on").commit();
        CameraSettings.upgradeLocalSettings(sfm.mLocalPrefs, global, 0);
        assertEquals("on", sfm.getString("pref_show_advanced_key", null));
        assertFalse(sfm.mLocalPrefs.contains("pref_show_advanced_key"));
        assertEquals(6, sfm.mLocalPrefs.getInt("pref_local_version_key", 0));

        // Switches sfm to camera 1's own preferences before seeding a version 2 store there.
        sfm.setLocalId(activity, 1);
        sfm.mLocalPrefs.edit().putInt("pref_local_version_key", 2)
                .putString("pref_camera_picturesize_key", "1392x1392").commit();
        CameraSettings.upgradeLocalSettings(sfm.mLocalPrefs, global, 1);
        // The old 1392x1392 picture size is dropped during the upgrade from version 2, and the
        // version ends at 6 as before.
        assertNull(sfm.getString("pref_camera_picturesize_key", null));
        assertEquals(6, sfm.getInt("pref_local_version_key", 0));
    }
}
