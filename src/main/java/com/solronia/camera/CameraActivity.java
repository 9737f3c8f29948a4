/*
 * Sets up the camera screen in onCreate. Native libraries and the GL capability flag come first,
 * then the layout, orientation tracking, the UI host and the PhotoModule, which is started at
 * once. Last comes a touch listener on the preview that turns drags into settings-menu reveal
 * updates. setupPasm fills the dial from the preference group and stores choices through
 * choosePasm, so the settings menu hears of them. onActivityResult stores chosen folders and has
 * PhotoModule reconfigure storage, and onDestroy releases the shared camera.
 */
package com.solronia.camera;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.solronia.camera.ui.CameraUiHost;
import com.solronia.camera.ui.PasmView;
import com.solronia.snap.ui.GLSupport;
import com.solronia.snap.util.ActivityHelper;
import com.solronia.snaptrial.R;

/**
 * The camera screen: the preview, the PASM dial and the ring menu over the open camera.
 */
public class CameraActivity extends Activity {
    OrientationManager orientationManager;
    PhotoModule photoModule;
    CameraUiHost uiHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityHelper.initActivity(this);
        super.onCreate(savedInstanceState);
        HDRActivity.loadNativeLibraries();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 and above means
        // OpenGL ES 2.0 or later.
        GLSupport.isAvailable = ((ActivityManager) getSystemService(ACTIVITY_SERVICE))
                .getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
        setContentView(R.layout.camera_activity);
        orientationManager = new OrientationManager(this);
        // The UI host must exist before PhotoModule, which is given it, and before the listener
        // below reads its preview and popup layer.
        uiHost = new CameraUiHost(this);
        photoModule = new PhotoModule(this, uiHost);
        photoModule.start();
        uiHost.preview.setOnTouchListener(new View.OnTouchListener() {
            private float startX, startY, dirX, dirY;
            private boolean dragging;

            /**
             * A drag that starts on no ring item while no popup is open reveals the settings
             * menu: phase 0 where it starts, once past the touch slop; 2 with its distance along
             * that first direction (negative behind the start) as the finger moves; 3 on release.
             * A tap does nothing.
             */
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                final CameraSettingsMenu menu = photoModule.settingsMenu;
                // Measured from the last down position; on ACTION_DOWN these values are stale and
                // unused.
                final float dx = e.getX() - startX, dy = e.getY() - startY;
                final float length = (float) Math.hypot(dx, dy);
                final int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = e.getX();
                        startY = e.getY();
                        dragging = false;
                        // Returning false while a popup is open declines the gesture, so the rest
                        // of it never reaches this listener and no reveal starts.
                        return uiHost.popupLayer.getChildCount() == 0;
                    case MotionEvent.ACTION_MOVE:
                        // The direction is fixed once, when the finger first passes the slop, and
                        // every later distance is measured along it.
                        if (!dragging && length >= slop) {
                            dragging = true;
                            dirX = dx / length;
                            dirY = dy / length;
                            // Phase 0 is reported at the start point with distance 0, just before
                            // the first phase-2 update.
                            menu.updateMenuReveal(startX, startY, 0, 0);
                        }
                        if (dragging) {
                            // Projection onto the first direction: after a rightward start (dirX
                            // 1, dirY 0), a finger 30 px right and 40 px down reports 30, and one
                            // 20 px left of the start reports -20.
                            menu.updateMenuReveal(e.getX(), e.getY(), dx * dirX + dy * dirY, 2);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // A gesture that never passed the slop ends here without touching the
                        // menu.
                        if (dragging) {
                            menu.updateMenuReveal(e.getX(), e.getY(), dx * dirX + dy * dirY, 3);
                        }
                }
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // CameraHolder is a process-wide holder, so its camera is released along with this screen.
        CameraHolder.instance().release();
        super.onDestroy();
    }

    /**
     * Gives the dial the modes that pref_pasm_key offers and selects the stored one. While the
     * dial turns, the highlighted mode's title shows; a chosen mode is stored.
     */
    void setupPasm(PreferenceGroup group) {
        final PasmView dial = uiHost.pasmView;
        ListPreference pasm = group.findPreference("pref_pasm_key");
        dial.loadSettings(this);
        // Mode values "0" to "12" that pref_pasm_key does not offer are removed from the dial.
        for (int i = 0; i < 13; i++) {
            if (pasm.findIndexOfValue(Integer.toString(i)) < 0) {
                dial.removeSetting(i);
            }
        }
        String mode = pasm.getValue();
        // With no stored value, mode 0 is selected.
        dial.setSelected(mode == null ? 0 : Integer.parseInt(mode));
        dial.setPasmListener(new PasmView.PasmListener() {
            @Override
            public void onSettingChosen(int setting) {
                choosePasm(setting);
            }

            @Override
            public void onSettingHighlighted(int setting) {
                uiHost.pasmTitle.setText(dial.getTitle());
                // Setting -1 means nothing is highlighted, so the title hides.
                uiHost.pasmTitle.setVisibility(setting == -1 ? View.GONE : View.VISIBLE);
            }
        });
        showPasm(group);
    }

    /** The dial shows while pref_show_pasm_key is "on". */
    void showPasm(PreferenceGroup group) {
        ListPreference show = group.findPreference("pref_show_pasm_key");
        boolean on = show != null && "on".equals(show.getValue());
        uiHost.pasmView.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    /** Stores mode in pref_pasm_key and reports the change to the settings menu. */
    private void choosePasm(int mode) {
        ListPreference pasm = photoModule.preferenceGroup.findPreference("pref_pasm_key");
        pasm.setValue(Integer.toString(mode));
        photoModule.settingsMenu.onSettingChanged(pasm);
    }

    /** Selects the dial's panorama mode, as the dial would. */
    public void launchPanorama() {
        uiHost.pasmView.setSelected(12);
        choosePasm(12);
    }

    /**
     * 1002: the folder chosen in FileDialog becomes the storage location. 1003: the chosen
     * document tree is kept (persisted permission) and used for storage.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or empty results change nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        PreferenceGroup group = photoModule.preferenceGroup;
        if (requestCode == 1002) {
            group.findPreference("pref_camera_storage_key").setValue(data.getStringExtra("RESULT_PATH"));
        } else if (requestCode == 1003) {
            // Taking persistable read and write permission keeps access to the tree across
            // restarts.
            getContentResolver().takePersistableUriPermission(data.getData(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            group.findPreference("pref_saf_key").setValue("on");
        } else {
            // Other request codes skip the storage reconfiguration.
            return;
        }
        // Runs after the preference changed, so storage follows the new value.
        photoModule.configureStorage();
    }
}
