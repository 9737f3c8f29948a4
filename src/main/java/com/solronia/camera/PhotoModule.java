/*
 * Drives the photo screen's camera. start migrates the stored settings and opens the stored
 * camera. openCamera points the settings files at that camera and fetches its parameters, and
 * reloadPreferences builds the setting group and the menu on them. applySettings copies the
 * group's values into the shared parameters object, pushes it to the camera in one call, then
 * passes on the storage and image options. The menu reports back through the Listener methods,
 * which reapply everything on a change and reopen on a camera switch.
 */
package com.solronia.camera;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solronia.camera.ui.CameraUiHost;
import com.solronia.camera.ui.RevealMenuView;

import java.util.List;

/**
 * The photo module of the camera screen: opens the chosen camera, builds its settings and
 * menus, and applies the settings to the camera. It also declares the project's native CPU and
 * HDR routines (libraries cpudetect and dzalign, loaded by HDRActivity.loadNativeLibraries).
 */
public class PhotoModule implements CameraSettingsBase.Listener {
    /** The online CPU count, set when the native libraries load. */
    public static int cpuCoreCount;
    CameraActivity activity;
    CameraSettingsMenu settingsMenu;
    PreferenceGroup preferenceGroup;
    /**
     * The open camera's parameters, edited in place by applySettings and sent back through
     * CameraHolder.
     */
    CameraManager.CameraParameters parameters;
    int cameraId;
    private final CameraUiHost uiHost;

    public static native int nativeCores();
    public static native boolean nativeHasV7();
    public static native boolean nativeHasNEON();
    /**
     * HdrService loads every frame by index with this before one nativeHDR call, all under the
     * HDRActivity class lock.
     */
    public static native void nativeBitmaptoFrame(Bitmap bitmap, int width, int height, int frameId);
    /**
     * yuv is the caller's output buffer; HdrService sizes it width * height * 3 / 2 for the even
     * sides it passed per frame.
     */
    public static native void nativeHDR(byte[] yuv, int contrast, int cpuCores, int saturation,
            int globalContrast, int antiGhosting, int filterSize, int frameCount, int baseFrame);

    PhotoModule(CameraActivity activity, CameraUiHost uiHost) {
        this.activity = activity;
        this.uiHost = uiHost;
    }

    public static boolean isSupported(String value, List<String> supported) {
        // A null list counts as unsupported, so the check is false.
        return supported != null && supported.indexOf(value) >= 0;
    }

    /** Releases the open camera, so the next start opens it through the chosen API. */
    public static void resetCamera() {
        CameraHolder.instance().release();
    }

    /** Migrates the stored settings, then opens the stored camera and applies its settings. */
    void start() {
        SettingsFileManager sfm = SettingsFileManager.get(activity);
        CameraSettings.upgradeSettings(sfm.mGlobalPrefs);
        openCamera(CameraSettings.getCameraId(sfm));
        applySettings(-1);
    }

    private void openCamera(int id) {
        cameraId = id;
        SettingsFileManager sfm = SettingsFileManager.get(activity);
        // The local file is switched first, so the local migration and any local key read below
        // use this camera's file.
        sfm.setLocalId(activity, id);
        CameraSettings.upgradeLocalSettings(sfm.mLocalPrefs, sfm.mGlobalPrefs, id);
        parameters = CameraHolder.instance().open(activity, id);
        CameraSettings.logParameters(parameters);
        // A default picture size is chosen only when none is stored yet, so an earlier choice
        // survives reopening.
        if (sfm.getString("pref_camera_picturesize_key", null) == null) {
            CameraSettings.setDefaultPictureSize(activity, parameters);
        }
        reloadPreferences();
    }

    /** Builds the settings of the open camera from the stored values, and the menus on them. */
    public void reloadPreferences() {
        // Information for every camera, not only the open one, is read again on each reload.
        Camera.CameraInfo[] infos = new Camera.CameraInfo[CameraHolder.instance().mNumberOfCameras];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = new Camera.CameraInfo();
            Camera.getCameraInfo(i, infos[i]);
        }
        CameraSettings settings = new CameraSettings(activity, parameters, cameraId, infos,
                CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH));
        preferenceGroup = settings.inflatePreferences();
        // The menu object is made once and kept across camera switches; onMenuLayoutChanged
        // rebuilds its contents from the new group each time.
        if (settingsMenu == null) {
            settingsMenu = new CameraSettingsMenu(activity, this, uiHost);
        }
        onMenuLayoutChanged();
        settingsMenu.listener = this;
        activity.setupPasm(preferenceGroup);
    }

    private String value(String key) {
        ListPreference pref = preferenceGroup.findPreference(key);
        // A key absent from the group, such as a hidden or unsupported setting, gives null.
        return pref == null ? null : pref.getValue();
    }

    /** Writes the value of preference key, if the camera offers it, to camera parameter name. */
    private void apply(String key, String name) {
        String v = value(key);
        if (v != null) {
            parameters.set(name, v);
        }
    }

    private static String either(CameraManager.CameraParameters p, String name, String other) {
        // Picks name when the camera reports a value for it, else other: a camera reporting edge
        // but not sharpness gets the sharpness setting under edge.
        return p.get(name) != null ? name : other;
    }

    /**
     * Writes each setting that CameraSettings filled from a camera parameter back to that
     * parameter, then the extra parameters, and sets them on the camera. Hands the storage
     * settings to CameraStorage and the bayer pattern to Dng. The flags are unused: every
     * setting is applied.
     */
    public void applySettings(int flags) {
        CameraManager.CameraParameters p = parameters;
        // The key and value arrays are parallel: setting key i goes to parameter i.
        for (int i = 0; i < CameraSettings.cameraFeatureKeys.length; i++) {
            apply(CameraSettings.cameraFeatureKeys[i], CameraSettings.cameraFeatureValues[i]);
        }
        for (int i = 0; i < CameraSettings.videoFeatureKeys.length; i++) {
            apply(CameraSettings.videoFeatureKeys[i], CameraSettings.videoFeatureValues[i]);
        }
        // The range settings and the lists below use the parameter that CameraSettings read.
        apply("pref_camera_sharpness_key", either(p, "sharpness", "edge"));
        apply("pref_camera_contrast_key", "contrast");
        apply("pref_camera_saturation_key", "saturation");
        apply("pref_camera_luma_key", either(p, "luma-adaptation", "brightness"));
        // iso-speed is used only when a camera lists iso-speed-values but not iso-values; every
        // other camera gets iso.
        apply("pref_camera_iso_key", p.get("iso-values") == null && p.get("iso-speed-values") != null
                ? "iso-speed" : "iso");
        // The first listed parameter wins: auto-exposure, then sony-metering-mode, else metering.
        apply("pref_camera_autoexposure_key", p.get("auto-exposure-values") != null ? "auto-exposure"
                : p.get("sony-metering-mode-values") != null ? "sony-metering-mode" : "metering");
        apply("pref_camera_effect_key", "effect");
        apply("pref_camera_whitebalance_key", "whitebalance");
        apply("pref_camera_scenemode_key", "scene-mode");
        apply("pref_camera_flashmode_key", "flash-mode");
        apply("pref_camera_focusmode_key", "focus-mode");
        apply("pref_camera_antibanding_key", "antibanding");
        String fps = value("pref_preview_framerate_key");
        // The Default choice leaves the camera's preview-fps-range untouched.
        if (fps != null && !"Default".equals(fps)) {
            p.set("preview-fps-range", fps);
        }
        String size = value("pref_camera_picturesize_key");
        if (size != null) {
            CameraSettings.applyPictureSize(size, p.getSupportedPictureSizes(), p);
        }
        // Exposure is read from the settings files, not from value(), and only written when the
        // group holds the exposure setting.
        if (preferenceGroup.findPreference("pref_camera_exposure_key") != null) {
            p.set("exposure-compensation",
                    Integer.toString(CameraSettings.readCameraExposure(SettingsFileManager.get(activity))));
        }
        String extra = value("pref_camera_extra_params_key");
        if (extra != null) {
            // Pairs are split on ; and the first =, with both sides trimmed. "a=1; b = 2;c;=x"
            // sets a to 1 and b to 2, and skips c (no =) and =x (empty name). Being written last,
            // these pairs override every value set above.
            for (String pair : extra.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    p.set(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        CameraHolder.instance().setParameters(p);

        configureStorage();
        String timestamp = value("pref_timestamp");
        // No stored timestamp choice means position 0; a stored one must be numeric.
        CameraStorage.setTimestampPosition(timestamp == null ? 0 : Integer.parseInt(timestamp));
        CameraStorage.setCropTo16x9("on".equals(value("pref_crop16x9_key")));
        String filter = value("pref_postprocessing_key");
        CameraStorage.setFilterName(filter == null ? "off" : filter);
        String bayer = value("pref_bayer_key");
        if (bayer != null) {
            // Dng is told nothing when the group lacks the bayer setting.
            Dng.setBayerPattern(Integer.parseInt(bayer));
        }
    }

    void configureStorage() {
        CameraStorage.configureStorage(activity, value("pref_camera_storage_key"),
                value("pref_append_dcim_key"), value("pref_saf_key"));
    }

    /**
     * Adds a popup to the camera screen's popup layer: the settings menu (fullScreen) fills it,
     * other popups are centred. Returns false for no popup.
     */
    public boolean showPopup(RevealMenuView popup, boolean fullScreen) {
        if (popup == null) {
            return false;
        }
        // A popup already in the layer is left as it is; one held by another parent is detached
        // first, because a view can have only one parent.
        if (popup.getParent() != uiHost.popupLayer) {
            if (popup.getParent() != null) {
                ((ViewGroup) popup.getParent()).removeView(popup);
            }
            int size = fullScreen ? ViewGroup.LayoutParams.MATCH_PARENT
                    : ViewGroup.LayoutParams.WRAP_CONTENT;
            uiHost.popupLayer.addView(popup, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        }
        return true;
    }

    /**
     * Removes every popup from the camera screen; the menu's reveal ends with them, so the next
     * showMenuAt opens the menu. The arguments are unused.
     */
    public void dismissPopup(boolean a, boolean b) {
        uiHost.popupLayer.removeAllViews();
        if (settingsMenu != null) {
            settingsMenu.currentPopup = null;
            settingsMenu.menuRevealPending = false;
        }
    }

    /** 1 restores the settings of every camera, any other mode those of this camera. */
    public void resetSettings(int mode) {
        CameraSettings.restorePreferences(activity, SettingsFileManager.get(activity), parameters,
                mode == 1, cameraId);
    }

    public void showAboutDialog() {
        new AlertDialog.Builder(activity)
                .setMessage(CameraSettings.getVersionInfo(activity))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void onPreferenceChanged() {
        // Any single change reapplies every setting, then passes the group to activity.showPasm.
        applySettings(-1);
        activity.showPasm(preferenceGroup);
    }

    @Override
    public void switchCamera(int id) {
        // Popups close first, since openCamera rebuilds the menu they came from.
        // setCameraIdSetting runs before openCamera, which then switches the local file and
        // reloads.
        dismissPopup(false, true);
        settingsMenu.setCameraIdSetting(id);
        openCamera(id);
        applySettings(-1);
    }

    @Override
    public void onMenuLayoutChanged() {
        // settingsMenu must exist here; reloadPreferences creates it before the first call.
        settingsMenu.buildSettingsMenu(preferenceGroup);
    }
}
