/*
 * Builds CameraActivity after StandInCamera.install and checks its settings menu. Popups go into
 * the UI host's popup layer one at a time, and a choice made in a list popup pushes every stored
 * setting into the parameters that Camera.open(0) returns. The test also follows the storage
 * setting through both pickers, the document tree and the file dialog, to the folder that
 * CameraStorage.directory names. pref reads from the photo module's preference group, so a value
 * set through it is what the module applies next.
 */
package com.solronia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.widget.FrameLayout;

import com.solronia.camera.ui.ListPrefSettingPopup;
import com.solronia.host.StandInCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoModuleTest {
    private CameraActivity activity;
    private CameraSettingsMenu menu;

    @Before
    public void startCamera() {
        StandInCamera.install(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The menu that every test drives, held by the photo module.
        menu = activity.photoModule.settingsMenu;
    }

    private ListPreference pref(String key) {
        return activity.photoModule.preferenceGroup.findPreference(key);
    }

    /** Popups go to the popup layer, one at a time; dismissing empties it. */
    @Test
    public void popupsShowInPopupLayer() {
        FrameLayout layer = activity.uiHost.popupLayer;
        // The more settings page, on its first tab, is the first popup.
        menu.showMoreSettingsPage(0);
        assertEquals(1, layer.getChildCount());
        // Opening a setting's popup replaces the page instead of stacking on top of it.
        menu.onSettingClicked(pref("pref_camera_whitebalance_key"), 0);
        assertEquals(1, layer.getChildCount());
        assertSame(menu.currentPopup, layer.getChildAt(0));
        activity.photoModule.dismissPopup(false, true);
        assertEquals(0, layer.getChildCount());
        assertNull(menu.currentPopup);
        // With nothing to show, showPopup returns false.
        assertEquals(false, activity.photoModule.showPopup(null, false));
    }

    /**
     * A value chosen in a popup reaches the camera's parameters, with the other settings
     * filled from them, the extra parameters and the storage chosen in the file dialog.
     */
    @Test
    public void changedSettingsReachCamera() {
        // These values are set straight on the preferences, with no popup; the white balance
        // choice below is what applies them all.
        pref("pref_camera_picturesize_key").setValue("1920x1080");
        pref("pref_camera_exposure_key").setValue("-6");
        pref("pref_camera_sharpness_key").setValue("24");
        pref("pref_camera_iso_key").setValue("ISO400");
        pref("pref_camera_autoexposure_key").setValue("spot-metering");
        pref("pref_preview_framerate_key").setValue("15000,30000");
        // Extra parameters are key=value pairs separated by semicolons, and each pair is set on
        // the camera as given.
        pref("pref_camera_extra_params_key").setValue("zsl=on; num-snaps-per-shutter=3");
        pref("pref_append_dcim_key").setValue("on");

        ListPreference wb = pref("pref_camera_whitebalance_key");
        menu.onSettingClicked(wb, 0);
        ((ListPrefSettingPopup) menu.currentPopup).onItemClick(null, null,
                wb.findIndexOfValue("daylight"), 0);

        // Reads the parameters back from the camera that the activity configured.
        Camera.Parameters p = Camera.open(0).getParameters();
        assertEquals("daylight", p.getWhiteBalance());
        assertEquals(1920, p.getPictureSize().width);
        assertEquals(-6, p.getExposureCompensation());
        assertEquals("24", p.get("sharpness"));
        assertEquals("ISO400", p.get("iso"));
        assertEquals("spot-metering", p.get("auto-exposure"));
        assertEquals("15000,30000", p.get("preview-fps-range"));
        assertEquals("on", p.get("zsl"));
        assertEquals("3", p.get("num-snaps-per-shutter"));
        // The list popup closes once a choice is made.
        assertEquals(0, activity.uiHost.popupLayer.getChildCount());

        // Storage: a document tree (result 1003) is kept, and the storage follows it...
        String external = Environment.getExternalStorageDirectory().getPath();
        pref("pref_saf_key").setValue("on");
        menu.onSettingClicked(pref("pref_camera_storage_key"), 0);
        // The storage setting starts a picker for a result instead of showing a popup.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.externalstorage.documents/tree/primary%3APictures")));
        // The tree uri's permission is persisted, and the tree's Pictures folder on primary
        // storage becomes the storage root.
        assertEquals(1, activity.getContentResolver().getPersistedUriPermissions().size());
        // With pref_append_dcim_key on, the directory is the chosen root plus DCIM/Camera.
        assertEquals(external + "/Pictures/DCIM/Camera", CameraStorage.directory);
        // ...or the folder chosen in FileDialog (result 1002) does.
        pref("pref_saf_key").setValue("off");
        menu.onSettingClicked(pref("pref_camera_storage_key"), 0);
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK,
                new Intent().putExtra("RESULT_PATH", external + "/X"));
        // The dialog's RESULT_PATH becomes the value of the storage preference itself.
        assertEquals(external + "/X", pref("pref_camera_storage_key").getValue());
        assertEquals(external + "/X/DCIM/Camera", CameraStorage.directory);
    }
}
