/*
 * Checks the ring menu of CameraActivity by tapping where centerOf says an item is drawn, so each
 * tap goes through the window's own touch handling. Ring items are MenuItem2 objects bound to
 * preferences of the photo module's group; a tap either toggles a value or opens a sub-menu.
 * onSettingChanged is how a value set in the test reaches the ring. The camera switch rebuilds the
 * ring for the new camera, so items looked up before a switch may no longer be on show.
 */
package com.solronia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.solronia.camera.ui.MenuItem2;
import com.solronia.camera.ui.RingMenuView;
import com.solronia.host.StandInCamera;
import com.solronia.snaptrial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RingMenuTest {
    private CameraActivity activity;
    private RingMenuView ring;

    @Before
    public void start() {
        StandInCamera.install(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The ring view from the UI host; item and tap read its items.
        ring = activity.uiHost.ringMenu;
    }

    private ListPreference pref(String key) {
        return activity.photoModule.preferenceGroup.findPreference(key);
    }

    /** The item titled titleRes among those on show (the open sub-menu's, else the ring's). */
    private MenuItem2 item(int titleRes) {
        // While a sub-menu is open it is what the screen shows, so only its items are searched.
        for (MenuItem2 item : ring.subMenu != null ? ring.subMenu.items : ring.items) {
            // Titles are matched by their string, not by a resource id.
            if (activity.getString(titleRes).equals(item.title)) {
                return item;
            }
        }
        // null means the item is not on show, which the front camera check relies on.
        return null;
    }

    /** A tap on the screen where item is drawn. */
    private void tap(MenuItem2 item) {
        PointF c = ring.centerOf(item);
        View screen = activity.getWindow().getDecorView();
        // A down and an up at the same spot form a tap; both events carry time 0.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, c.x, c.y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, c.x, c.y, 0));
        // Idling the main looper runs whatever the tap posted.
        ShadowLooper.idleMainLooper();
    }

    /**
     * A ring toggle flips its setting and its icon; "more" opens its sub-menu, whose camera
     * switch reopens the front camera with its own settings and ring (no flash there).
     */
    @Test
    public void toggleAndSwitchCamera() {
        MenuItem2 hdr = item(R.string.pref_camera_scenemode_entry_hdr);
        // The icon starts in its off state because HDR starts off.
        assertEquals(R.drawable.ic_hdr_off, hdr.iconRes);
        tap(hdr);
        assertEquals("on", pref("pref_camera_hdr_key").getValue());
        assertEquals(R.drawable.ic_hdr, hdr.iconRes);

        // The back camera's ring has a flash item.
        assertTrue(item(R.string.pref_camera_flashmode_title) != null);
        tap(item(R.string.pref_camera_more_settings));
        // The camera picker is in the more sub-menu, so it can be found only after that tap.
        tap(item(R.string.accessibility_camera_picker));
        assertEquals(1, activity.photoModule.cameraId);
        assertEquals("1", pref("pref_camera_id_key").getValue());
        // Switching closes the sub-menu, and the front camera's ring has no flash item.
        assertNull(ring.subMenu);
        assertNull(item(R.string.pref_camera_flashmode_title));
    }

    /**
     * An item chosen for custom slot 0 sits on the ring at the slot's centre (pi/8) instead
     * of the "more" sub-menu, and the ring stays sorted by angle. The timer item then toggles
     * between 0 and the last delay chosen (kept in pref_camera_timer_default_key). Every ring
     * item of a key shows its current entry.
     */
    @Test
    public void customSlotAndTimerToggle() {
        ListPreference custom = pref("pref_camera_customicon_key");
        custom.setValue("pref_camera_timer_key");
        // Setting the value alone moves no items; onSettingChanged rebuilds the ring.
        activity.photoModule.settingsMenu.onSettingChanged(custom);

        MenuItem2 timer = item(R.string.pref_camera_timer_title);
        assertEquals(Math.PI / 8, timer.angle, 1e-6);
        // pi/8 is the smallest angle, so sorting puts the timer first.
        assertSame(timer, ring.items.get(0));
        for (int i = 1; i < ring.items.size(); i++) {
            assertTrue(ring.items.get(i - 1).angle <= ring.items.get(i).angle);
        }
        // The item is moved out of the sub-menu, not copied.
        assertFalse(item(R.string.pref_camera_more_settings).items.contains(timer));

        ListPreference delay = pref("pref_camera_timer_key");
        delay.setValue("5");
        // This records 5 as the last delay, so the toggle has a value to return to.
        activity.photoModule.settingsMenu.onSettingChanged(delay);
        tap(timer);
        // The first tap goes from 5 to 0, and the second goes back to the remembered 5.
        assertEquals("0", delay.getValue());
        tap(timer);
        assertEquals("5", delay.getValue());

        // A custom slot may repeat a ring preference: both items follow its value.
        ListPreference custom1 = pref("pref_camera_customicon1_key");
        custom1.setValue("pref_camera_whitebalance_key");
        activity.photoModule.settingsMenu.onSettingChanged(custom1);
        ListPreference whiteBalance = pref("pref_camera_whitebalance_key");
        whiteBalance.setValue("daylight");
        activity.photoModule.settingsMenu.onSettingChanged(whiteBalance);
        int shown = 0;
        for (MenuItem2 item : ring.items) {
            // Matched by identity: both items hold the same preference object.
            if (item.preference == whiteBalance) {
                assertEquals(whiteBalance.getEntry(), item.label);
                shown++;
            }
        }
        // The ring's own item and the custom slot 1 item.
        assertEquals(2, shown);
    }
}
