/*
 * Robolectric tests of the camera2 path. One test starts CameraActivity with camera2 on against
 * StandInCamera and checks the preferences built from the characteristics. It then switches back
 * to the legacy API. The other feeds hand-set characteristics to Camera2Parameters and checks the
 * legacy names it reports.
 */
package com.solronia.camera;

import android.app.Application;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import com.solronia.host.StandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Camera2Test {
    /**
     * Entry values of the preference at key; an absent key throws here, because findPreference
     * then returns null.
     */
    private static List<CharSequence> values(PreferenceGroup group, String key) {
        return Arrays.asList(group.findPreference(key).entryValues);
    }

    /**
     * With pref_camera2_key on, the start builds the settings from the camera2 characteristics;
     * turning it off in the menu reopens the camera through the legacy API.
     */
    @Test
    public void camera2SettingsThenBackToLegacy() throws CameraAccessException {
        Application app = RuntimeEnvironment.getApplication();
        // Written before the activity is built, since the start reads it to pick the camera2 path.
        SettingsFileManager.get(app).edit().putString("pref_camera2_key", "on").commit();
        StandInCamera.install(app);
        // A lens that lists no stabilisation mode: the settings have no OIS entry.
        shadowOf(app.getSystemService(CameraManager.class).getCameraCharacteristics("0"))
                .set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, new int[0]);
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity activity = controller.get();
        PreferenceGroup group = activity.photoModule.preferenceGroup;
        // isCamera2 is static CameraHolder state, checked again after the switch.
        assertTrue(CameraHolder.isCamera2());

        // Megapixel labels, and no "Fast" entry.
        ListPreference pictureSize = group.findPreference("pref_camera_picturesize_key");
        // The list starts with these two sizes, the 4:3 one first.
        assertEquals("13M 4:3 (4160x3120)", pictureSize.mEntries[0].toString());
        assertEquals("9.5M 16:9 (4160x2340)", pictureSize.mEntries[1].toString());
        assertFalse(values(group, "pref_camera_picturesize_key").contains("Fast"));
        assertNull(group.findPreference("pref_camera_ois_key"));
        // The lens focuses near: manual focus, PASM "3".
        assertTrue(values(group, "pref_pasm_key").contains("3"));
        // The video list is the preview list plus the high-speed range (the driver's 120 fps).
        List<CharSequence> preview = values(group, "pref_preview_framerate_key");
        List<CharSequence> video = values(group, "pref_video_preview_framerate_key");
        // The video list must be the preview list with exactly one extra entry at the end.
        assertEquals(preview, video.subList(0, video.size() - 1));
        // Ranges are "min,max" in thousandths of a frame per second, so this is a fixed 120 fps.
        assertEquals("120000,120000", video.get(video.size() - 1));

        ListPreference camera2 = group.findPreference("pref_camera2_key");
        camera2.setValue("off");
        // Setting the value alone does nothing; onSettingChanged starts the reopen, and idling the
        // looper lets the recreation run.
        activity.photoModule.settingsMenu.onSettingChanged(camera2);
        shadowOf(Looper.getMainLooper()).idle();
        // The controller now holds a new activity, so the group is read from it again.
        assertNotSame(activity, controller.get());
        assertFalse(CameraHolder.isCamera2());
        group = controller.get().photoModule.preferenceGroup;
        assertEquals("Fast", values(group, "pref_camera_picturesize_key").get(0));
        assertFalse(values(group, "pref_pasm_key").contains("3"));
    }

    /**
     * camera2 modes take their legacy names: flash modes only with a flash unit (torch added),
     * focus OFF is "infinity" on a lens that focuses near (manual focus) and "fixed" otherwise,
     * modes without a legacy name are left out.
     */
    @Test
    public void legacyNamesOfCamera2Modes() {
        // Blank characteristics, filled key by key through the shadow.
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(cc);
        // Without FLASH_INFO_AVAILABLE these AE modes give no flash list at all.
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] { 0, 1, 2, 4 });
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] { 0, 4 });
        // Three white-balance modes in, two names out: the mode without a legacy name is dropped.
        s.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] { 0, 1, 6 });
        s.set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[] { 0, 1, 18 });
        Camera2ManagerImpl.Camera2Parameters p = new Camera2ManagerImpl.Camera2Parameters(cc);
        assertNull(p.getSupportedFlashModes());
        assertEquals(Arrays.asList("fixed", "continuous-picture"), p.getSupportedFocusModes());
        assertEquals(Arrays.asList("auto", "cloudy-daylight"), p.getSupportedWhiteBalance());
        assertEquals(Arrays.asList("auto", "hdr"), p.getSupportedSceneModes());
        assertFalse(p.supportsManualFocus());

        // The same object is changed, so a new Camera2Parameters is built to read it.
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // A non-zero minimum focus distance marks a lens that focuses near, which turns focus off
        // into "infinity" and enables manual focus.
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        p = new Camera2ManagerImpl.Camera2Parameters(cc);
        assertEquals(Arrays.asList("off", "auto", "red-eye", "torch"), p.getSupportedFlashModes());
        assertEquals(Arrays.asList("infinity", "continuous-picture"), p.getSupportedFocusModes());
        assertTrue(p.supportsManualFocus());
    }
}
