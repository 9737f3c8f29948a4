/*
 * Checks the popups that the ring opens in CameraActivity: the more settings popup, a paged set of
 * setting lists with tabs, and the list popup of a single preference. Taps go to the window at the
 * item's drawn centre, as a user's would, and the popup layer's children show which popup is open.
 * Some steps idle the main looper for set times so that the delayed steps the popups post can run.
 */
package com.solronia.camera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solronia.camera.CameraActivity;
import com.solronia.camera.ListPreference;
import com.solronia.host.StandInCamera;
import com.solronia.snaptrial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {
    private CameraActivity activity;
    private RingMenuView ring;
    private FrameLayout layer;

    @Before
    public void start() {
        StandInCamera.install(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // Both views are looked up by id from the activity's layout.
        ring = activity.findViewById(R.id.ring_menu);
        layer = activity.findViewById(R.id.popup_layer);
    }

    /** Taps the ring item titled titleRes where it is drawn; returns the item. */
    private MenuItem2 tap(int titleRes) {
        // Only the ring's own items are searched, never a sub-menu's.
        for (MenuItem2 item : ring.items) {
            if (activity.getString(titleRes).equals(item.title)) {
                PointF c = ring.centerOf(item);
                View screen = activity.getWindow().getDecorView();
                screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, c.x, c.y, 0));
                screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, c.x, c.y, 0));
                ShadowLooper.idleMainLooper();
                return item;
            }
        }
        // A missing item fails the test with the title it was looking for.
        throw new AssertionError(activity.getString(titleRes));
    }

    /** The row of key on a list of the more popup (the list shows every row here). */
    private static View row(ListView list, String key) {
        for (int i = 0; i < list.getCount(); i++) {
            // Each list item is the ListPreference itself, matched by its key.
            if (key.equals(((ListPreference) list.getItemAtPosition(i)).mKey)) {
                // The adapter position minus the first visible one gives the child index; when no
                // row has the key, the method returns null.
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        return null;
    }

    /**
     * The settings item opens the more popup; tabs follow the pager; two-entry on/off
     * preferences get switch rows, others menu rows with their entry; optional preferences show
     * only once show-advanced is switched on, which rebuilds the popup on its last page. The
     * ring's settings item toggles the popup, also after a choice made from it.
     */
    @Test
    public void morePopupPagesAndRows() {
        tap(R.string.pref_camera_settings_category);
        MoreSettingPopup pop = (MoreSettingPopup) layer.getChildAt(0);
        ListView main = pop.findViewById(R.id.settingList1);
        // On/off preferences with two entries get a switch row.
        assertTrue(row(main, "pref_crop16x9_key") instanceof InLineSettingSwitch);
        View flash = row(main, "pref_camera_flashmode_key");
        // Menu rows show the current entry, which is Auto for flash here.
        assertEquals("Auto", ((TextView) flash.findViewById(R.id.current_setting)).getText().toString());
        int mainRows = main.getCount();
        // This preference stays hidden until show-advanced is on.
        assertNull(row(main, "pref_chromaflash_key"));

        TextView video = pop.findViewById(R.id.tab2);
        int normal = video.getCurrentTextColor();
        pop.setCurrentItem(1);
        assertEquals(1, pop.getCurrentItem());
        // Only the colour is checked: the tab of the page on show changes colour.
        assertTrue(normal != video.getCurrentTextColor());

        pop.setCurrentItem(3);
        // Idling lets the page switch finish before its list is read.
        ShadowLooper.idleMainLooper();
        ListView general = pop.findViewById(R.id.settingList4);
        InLineSettingSwitch advanced = (InLineSettingSwitch) row(general, "pref_show_advanced_key");
        // Clicking the switch row turns show-advanced on, which replaces the popup.
        general.performItemClick(advanced, general.indexOfChild(advanced), 0);
        ShadowLooper.idleMainLooper();

        MoreSettingPopup rebuilt = (MoreSettingPopup) layer.getChildAt(0);
        assertNotSame(pop, rebuilt);
        assertEquals(3, rebuilt.getCurrentItem());
        ListView main2 = rebuilt.findViewById(R.id.settingList1);
        // Advanced rows now show on the main page.
        assertTrue(main2.getCount() > mainRows);

        // The settings item lies over the popup: a tap closes it. After a choice in a list opened
        // from the popup, one tap opens the menu again.
        tap(R.string.pref_camera_settings_category);
        // One second of looper time lets the close finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, layer.getChildCount());
        tap(R.string.pref_camera_settings_category);
        View flash2 = row(main2, "pref_camera_flashmode_key");
        main2.performItemClick(flash2, main2.indexOfChild(flash2), 0);
        ListView list = layer.getChildAt(0).findViewById(R.id.listpreflayout);
        // Picking the second entry closes the list popup, which was opened from the more popup.
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertEquals(0, layer.getChildCount());
        tap(R.string.pref_camera_settings_category);
        // The rebuilt popup is shown again rather than being built anew.
        assertSame(rebuilt, layer.getChildAt(0));
    }

    /**
     * A ring preference item opens its list popup; the choice reaches the camera's parameters
     * and the item's label. Opened from the ring, the popup stays after the choice until its
     * 5 s hide timer runs out.
     */
    @Test
    public void ringChoiceReachesCamera() {
        MenuItem2 item = tap(R.string.pref_camera_flashmode_title);
        ListPrefSettingPopup pop = (ListPrefSettingPopup) layer.getChildAt(0);
        ListView list = pop.findViewById(R.id.listpreflayout);
        int on = item.preference.findIndexOfValue("on");
        // Clicking on applies it at once.
        list.performItemClick(list.getChildAt(on), on, 0);

        assertEquals("on", Camera.open(0).getParameters().getFlashMode());
        assertEquals(item.preference.mEntries[on], item.label);
        // Four seconds is short of the timer, so the same popup must still be there; one more
        // second goes past it.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertSame(pop, layer.getChildAt(0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, layer.getChildCount());
    }
}
