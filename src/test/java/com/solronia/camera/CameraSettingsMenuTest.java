/*
 * Robolectric tests of CameraSettingsMenu, driven through its own entry points and through
 * synthetic touches on the window. Before each test, StandInCamera is installed and CameraActivity
 * is built. attach must run again after any action that may recreate the activity, because
 * activity, menu and layer would otherwise point at the old instance. Popups are found as children
 * of the popup layer. The main looper is idled after each action, so posted work and animations
 * finish before the assertions.
 */
package com.solronia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;

import com.solronia.camera.ui.InLineSettingSwitch;
import com.solronia.camera.ui.MultiListPrefSettingPopup;
import com.solronia.camera.ui.RevealMenuView;
import com.solronia.camera.ui.TimeIntervalPopup;
import com.solronia.host.StandInCamera;
import com.solronia.host.StandInDocumentsProvider;
import com.solronia.snap.filtershow.data.FilterStackDatabase;
import com.solronia.snap.util.FileDialog;
import com.solronia.snaptrial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingsMenuTest {
    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;
    private CameraSettingsMenu menu;
    private FrameLayout layer;

    @Before
    public void start() {
        StandInCamera.install(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        attach();
    }

    /** Follows the activity, which some actions recreate. */
    private void attach() {
        // Idling first lets a pending recreation finish before controller.get is read.
        ShadowLooper.idleMainLooper();
        activity = controller.get();
        menu = activity.photoModule.settingsMenu;
        layer = activity.uiHost.popupLayer;
    }

    private ListPreference pref(String key) {
        return activity.photoModule.preferenceGroup.findPreference(key);
    }

    private void click(String key) {
        // Looks the preference up afresh, then runs the work the click posted.
        menu.onSettingClicked(pref(key), 0);
        ShadowLooper.idleMainLooper();
    }

    /** Picks the entry at index in the list of the open popup. */
    private ListView choose(int index) {
        // getChildAt counts only visible rows, so index matches the position only while the list
        // shows from its top.
        ListView list = menu.currentPopup.findViewById(R.id.listpreflayout);
        list.performItemClick(list.getChildAt(index), index, 0);
        return list;
    }

    /**
     * Restore this camera clears its own settings only, restore all the global ones too;
     * saved settings load back and reach the camera; the extra parameters typed in the dialog
     * reach the camera.
     */
    @Test
    public void restoreSaveLoadAndExtraParameters() {
        pref("pref_camera_whitebalance_key").setValue("daylight");
        pref("pref_show_advanced_key").setValue("on");
        // Restoring the current camera resets white balance but keeps the global advanced switch.
        click("pref_restore_current_key");
        attach();
        assertEquals("auto", pref("pref_camera_whitebalance_key").getValue());
        assertEquals("on", pref("pref_show_advanced_key").getValue());
        // A full restore, run on the front camera, resets the global advanced switch too.
        activity.photoModule.switchCamera(1);
        click("pref_restore_key");
        attach();
        assertEquals("off", pref("pref_show_advanced_key").getValue());
        // Restored on the front camera, the back camera keeps its own default size.
        activity.photoModule.switchCamera(0);
        assertEquals("4160x3120", pref("pref_camera_picturesize_key").getValue());

        pref("pref_camera_whitebalance_key").setValue("daylight");
        click("pref_save_settings_key");
        pref("pref_camera_whitebalance_key").setValue("auto");
        click("pref_load_settings_key");
        assertEquals("daylight", pref("pref_camera_whitebalance_key").getValue());
        // Reading camera 0's parameters back checks that the loaded value was applied as well as
        // stored.
        assertEquals("daylight", Camera.open(0).getParameters().getWhiteBalance());

        click("pref_camera_extra_params_key");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("zsl=on;num-snaps-per-shutter=3");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("3", Camera.open(0).getParameters().get("num-snaps-per-shutter"));
    }

    /**
     * The custom settings popup toggles its switch rows; the time-lapse popup and the
     * post-processing list (built-in filters, then the saved filter stacks) set the chosen value
     * and close; the about list opens the version dialog or the store page.
     */
    @Test
    public void settingPopups() {
        click("pref_custom_settings_key");
        // The popup is the layer's first child, and its rows are ListPreferences shown as switch
        // rows.
        ListView rows = ((MultiListPrefSettingPopup) layer.getChildAt(0))
                .findViewById(R.id.listpreflayout);
        ListPreference first = (ListPreference) rows.getItemAtPosition(0);
        String before = first.getValue();
        InLineSettingSwitch row = (InLineSettingSwitch) rows.getChildAt(0);
        rows.performItemClick(row, 0, 0);
        assertNotEquals(before, first.getValue());
        // The switch must be checked exactly when the new value is "on".
        assertEquals("on".equals(first.getValue()),
                ((Switch) row.findViewById(R.id.setting_switch)).isChecked());
        // Closes the custom popup, so the next popup is again the layer's first child.
        activity.photoModule.dismissPopup(false, true);

        click("pref_video_time_lapse_frame_interval_key");
        assertTrue(layer.getChildAt(0) instanceof TimeIntervalPopup);
        // Row 3 carries 5000; choosing it closes the popup and empties the layer.
        choose(3);
        assertEquals("5000", pref("pref_video_time_lapse_frame_interval_key").getValue());
        assertEquals(0, layer.getChildCount());

        ContentValues stack = new ContentValues();
        stack.put("stack_id", "Warm");
        // The blob holds the text "vivid,sepia" as bytes, the same text FilterEnvironment turns
        // into a stack key.
        stack.put("stack", "vivid,sepia".getBytes());
        FilterStackDatabase stacks = new FilterStackDatabase(activity);
        stacks.getWritableDatabase().insert("filterstack", null, stack);
        // A saved stack without its blob is listed too.
        stack.put("stack_id", "Empty");
        stack.putNull("stack");
        stacks.getWritableDatabase().insert("filterstack", null, stack);
        stacks.close();
        click("pref_postprocessing_key");
        // Row 5 is the first saved stack after the built-in filters; it shows the stack_id, while
        // the stored value is the stack text.
        ListView filters = choose(5);
        assertEquals("Warm", filters.getItemAtPosition(5).toString());
        assertEquals("vivid,sepia", pref("pref_postprocessing_key").getValue());

        click("pref_about_key");
        choose(1);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        click("pref_about_key");
        choose(0);
        // The store page is a market URI carrying this package's name.
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * The storage location comes from the file dialog (result 1002), which browses folders
     * from its start path; with the storage access framework on, from a document tree (1003)
     * of the device's documents provider, which then receives the pictures.
     */
    @Test
    public void storageLocation() {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // DCIM must exist for the dialog to list it.
        dcim.mkdirs();
        click("pref_camera_storage_key");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1002, started.requestCode);
        // The dialog starts one level above DCIM, so DCIM appears as a row to enter.
        assertEquals(dcim.getParent(), started.intent.getStringExtra("START_PATH"));

        FileDialog dialog = Robolectric.buildActivity(FileDialog.class, started.intent).setup().get();
        // FileDialog builds its views in code, so they are reached by position: 0 is the path
        // label, 1 the OK button and 2 the folder list.
        LinearLayout screen = (LinearLayout) ((FrameLayout) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ListView folders = (ListView) screen.getChildAt(2);
        for (int i = 0; i < folders.getCount(); i++) {
            if ("DCIM".equals(folders.getItemAtPosition(i))) {
                // A null row view is enough, since FileDialog reads only the position.
                folders.performItemClick(null, i, 0);
                break;
            }
        }
        screen.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        // Delivers the dialog's result to the camera activity under request 1002.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                shadowOf(dialog).getResultIntent());
        assertEquals(dcim.getPath(), pref("pref_camera_storage_key").getValue());

        // With pref_saf_key on, the same click starts the document-tree picker instead of
        // FileDialog.
        pref("pref_saf_key").setValue("on");
        click("pref_camera_storage_key");
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1003, started.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri(StandInDocumentsProvider.AUTHORITY, "primary:Snap")));
        // Saving now writes into the chosen tree, which StandInDocumentsProvider maps to Snap
        // under external storage.
        String path = CameraStorageTest.save("IMG_9", CameraStorageTest.jpeg(16, 16, Color.RED),
                ImageFormat.JPEG, 16, 16, 0, null, null);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Snap/IMG_9.jpg"),
                new File(path));
        assertTrue(new File(path).length() > 0);
    }

    /** Alpha of the popup's pixel (x, y) as it draws now. */
    private static int alpha(View v, int x, int y) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // The unsigned shift keeps only the alpha byte, 0 to 255.
        return b.getPixel(x, y) >>> 24;
    }

    private void touch(int action, float x, float y) {
        // Sent to the decor view, so the touch reaches the menu as a finger on the screen would.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The drag reveal: phase 0 shows the more popup at radius 0, phase 2 follows the finger,
     * phase 3 short of a third of the width collapses and dismisses it, past it opens it whole,
     * as a drag on the screen does (a tap does nothing). showMenuAt then collapses it, and reopens
     * it revealed from the corner nearest the touch.
     */
    @Test
    public void revealPhasesAndCorners() {
        menu.updateMenuReveal(160, 235, 0, 0);
        ShadowLooper.idleMainLooper();
        RevealMenuView pop = (RevealMenuView) layer.getChildAt(0);
        // At radius 0 nothing is drawn, even at the reveal centre.
        assertEquals(0, alpha(pop, 160, 235));
        menu.updateMenuReveal(160, 235, 100, 2);
        assertTrue(alpha(pop, 160, 235) > 0);
        // (10, 10) is about 270 pixels from the centre, outside radius 100.
        assertEquals(0, alpha(pop, 10, 10));
        menu.updateMenuReveal(160, 235, 100, 3);
        // A second of looper time covers the collapse animation and the removal of the popup.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, layer.getChildCount());

        touch(MotionEvent.ACTION_DOWN, 160, 135);
        touch(MotionEvent.ACTION_UP, 160, 135);
        // A tap with no movement opens nothing.
        assertEquals(0, layer.getChildCount());
        touch(MotionEvent.ACTION_DOWN, 160, 135);
        // A 200-pixel drag down opens the popup again, reusing the same RevealMenuView.
        touch(MotionEvent.ACTION_MOVE, 160, 335);
        touch(MotionEvent.ACTION_UP, 160, 335);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertSame(pop, layer.getChildAt(0));
        assertTrue(alpha(pop, 10, 10) > 0);
        // showMenuAt while the popup is open collapses it instead of moving it.
        menu.showMenuAt(300, 460);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, layer.getChildCount());

        // With the Choreographer paused, frames run only as the looper clock advances, so six 16
        // ms steps stop the reveal partway.
        ShadowChoreographer.setPaused(true);
        menu.showMenuAt(5, 460);
        for (int frame = 0; frame < 6; frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
        assertSame(pop, layer.getChildAt(0));
        // Partway through, the popup shows near the lower-left touch but not at the far
        // upper-right corner, so the reveal grows from the nearest corner.
        assertTrue(alpha(pop, 5, 465) > 0);
        assertEquals(0, alpha(pop, 315, 5));
    }

    /** The ui-builder keys (the theme here) recreate the activity; other keys do not. */
    @Test
    public void uiBuilderKeysRecreate() {
        // The grid key is no ui-builder key, so the activity stays the same.
        menu.onSettingChanged(pref("pref_camera_grid_key"));
        ShadowLooper.idleMainLooper();
        assertSame(activity, controller.get());
        menu.onSettingChanged(pref("pref_theme"));
        ShadowLooper.idleMainLooper();
        assertNotSame(activity, controller.get());
    }
}
