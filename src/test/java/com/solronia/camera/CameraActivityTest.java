/*
 * Robolectric tests that start CameraActivity against StandInCamera, installed before each test.
 * They check the first screen, the one-time migration of stored settings together with the stored
 * camera id, and the PASM dial driven by synthetic touches. The dial test reads the activity back
 * from its controller, because a mode change recreates it.
 */
package com.solronia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.solronia.camera.ui.PasmView;
import com.solronia.host.StandInCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    @Before
    public void installCamera() {
        StandInCamera.install(RuntimeEnvironment.getApplication());
    }

    /**
     * Each call builds a fresh activity, so settings stored by one start are read by the next.
     */
    private static CameraActivity start() {
        return Robolectric.buildActivity(CameraActivity.class).setup().get();
    }

    /** The start builds the back camera's settings, the ring and the dial. */
    @Test
    public void startShowsCameraScreen() {
        CameraActivity a = start();
        // The shadow records the id of the last camera opened.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        PreferenceGroup group = a.photoModule.preferenceGroup;
        // Trimmed to the stand-in back camera: its flash modes, no chroma flash, raw offered.
        assertEquals(5, group.findPreference("pref_camera_flashmode_key").entryValues.length);
        assertNull(group.findPreference("pref_chromaflash_key"));
        assertNotNull(group.findPreference("pref_raw_key"));
        // First run: the largest picture size is stored.
        assertEquals("4160x3120", group.findPreference("pref_camera_picturesize_key").getValue());
        assertTrue(a.uiHost.ringMenu.items.size() >= 5);
        assertEquals(View.VISIBLE, a.uiHost.pasmView.getVisibility());
        assertEquals("Auto", a.uiHost.pasmView.getTitle());
    }

    /**
     * The stored settings migrate once, and the stored camera id picks the camera; switching
     * cameras stores the new id.
     */
    @Test
    public void startMigratesOnceAndOpensStoredCamera() {
        SharedPreferences global = SettingsFileManager.get(RuntimeEnvironment.getApplication()).mGlobalPrefs;
        // Both are written before the start: "65" is an old value that migration rewrites, and id
        // "1" picks the front camera.
        global.edit().putString("pref_camera_jpegquality_key", "65").putString("pref_camera_id_key", "1").commit();
        CameraActivity a = start();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals("normal", global.getString("pref_camera_jpegquality_key", null));
        assertEquals(7, global.getInt("pref_version_key", 0));
        // The front camera has no flash; its own file is migrated and given a picture size.
        assertNull(a.photoModule.preferenceGroup.findPreference("pref_camera_flashmode_key"));
        SharedPreferences local = SettingsFileManager.get(a).mLocalPrefs;
        assertEquals(6, local.getInt("pref_local_version_key", 0));
        assertEquals("2592x1944", local.getString("pref_camera_picturesize_key", null));

        // The old value is written again; the later start must keep it, which shows the stored
        // version stops a second migration.
        global.edit().putString("pref_camera_jpegquality_key", "65").commit();
        // switchCamera also stores id 0, so the later start opens the back camera.
        a.photoModule.switchCamera(0);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertNotNull(a.photoModule.preferenceGroup.findPreference("pref_camera_flashmode_key"));
        start();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals("65", global.getString("pref_camera_jpegquality_key", null));
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the final 0 is the meta state.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The dial offers the camera's modes; turning it shows the title and stores the mode. */
    @Test
    public void pasmDialChoosesMode() {
        ActivityController<CameraActivity> controller =
                Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity a = controller.get();
        PasmView dial = a.uiHost.pasmView;
        // The legacy back camera has no manual focus (3) but raw (5).
        dial.setSelected(3);
        assertEquals("Auto", dial.getTitle());
        dial.setSelected(5);
        assertEquals("Raw", dial.getTitle());
        dial.setSelected(0);

        // Twelve modes, 30 degrees apart: a 30 degree turn from the bottom highlights P.
        float c = dial.getWidth() / 2f;
        float r = c * 0.8f;
        touch(dial, MotionEvent.ACTION_DOWN, c, c + r);
        // This point is 30 degrees from the bottom: sin 30 is 0.5 and cos 30 is about 0.866.
        touch(dial, MotionEvent.ACTION_MOVE, c + r / 2, c + r * 0.866f);
        assertEquals(View.VISIBLE, a.uiHost.pasmTitle.getVisibility());
        assertEquals("Program", a.uiHost.pasmTitle.getText().toString());
        touch(dial, MotionEvent.ACTION_UP, c + r / 2, c + r * 0.866f);
        // Advances the main looper half a second, so the work posted after the release runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals("1", SettingsFileManager.get(a).getString("pref_pasm_key", null));
        // The change recreates the screen, which starts in the chosen mode.
        assertNotSame(a, controller.get());
        assertEquals("Program", controller.get().uiHost.pasmView.getTitle());

        // Eleven modes, 32 degrees apart: from P, a 204 degree turn that passes the top of the
        // dial highlights Night.
        dial = controller.get().uiHost.pasmView;
        dial.removeSetting(12);
        // Touches at 0, 68, 136 and 204 degrees from the bottom; the turn passes the top at 180.
        for (int degrees = 0; degrees <= 204; degrees += 68) {
            double t = Math.toRadians(degrees);
            // sin for x and cos for y put angle 0 at the bottom and turn towards larger x.
            touch(dial, degrees == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    c + r * (float) Math.sin(t), c + r * (float) Math.cos(t));
        }
        // 204 degrees spans 6.375 spacings of 32 degrees.
        assertEquals("Night", controller.get().uiHost.pasmTitle.getText().toString());
    }
}
