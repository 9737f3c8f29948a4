/*
 * Builds the camera settings screen from what the open camera reports, and keeps stored settings
 * in a form the rest of the app can read. inflatePreferences inflates the preference XML into a
 * PreferenceGroup and passes it to initPreferences. initPreferences queries the CameraParameters
 * given to the constructor, removes entries the device cannot use and fills list entries and
 * values. It also collects the kept keys in the static enabledKeys list, which then feeds the two
 * custom-icon pickers. Static helpers migrate stored settings by version number, reset them and
 * restart the activity, pick a default picture size and check video qualities against
 * CamcorderProfile. Because enabledKeys and hasNeon are static, each initPreferences run replaces
 * them for every reader.
 */
package com.solronia.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Build;
import android.util.Log;

import com.solronia.snap.common.BuildFlags;
import com.solronia.snaptrial.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds one camera's parameters, its id, the info array for all cameras and a recording profile.
 * Instances exist to fill a preference group, while the persistence helpers are static and take
 * their inputs as arguments.
 */
public final class CameraSettings {
    private final Context mContext;
    /**
     * Capabilities of the open camera. initPreferences returns at once when this is null, and
     * inflatePreferences then hands back the group without pruning.
     */
    private final CameraManager.CameraParameters parameters;
    /**
     * Keys offered in the custom-icon pickers. initPreferences starts it as a new empty list on
     * each run, and because it is static the camera set up last decides its contents for everyone.
     */
    public static List<String> enabledKeys;
    /**
     * Localised default text, loaded at the start of initPreferences. setDefaultEntryLabel and the
     * size and fps lists all put it in their first entry, so it must be loaded before they run.
     */
    public String defaultLabel;
    /**
     * Camera index passed to every CamcorderProfile.hasProfile lookup. It also gates the
     * device-specific quality ids, which are added only for camera 0.
     */
    private final int cameraId;
    /**
     * Only its length is read. With fewer than two cameras, the camera picker and the switch
     * button preference are removed.
     */
    private final Camera.CameraInfo[] cameraInfos;
    /**
     * Recording profile whose frame size, bit rates, frame rate, codecs, channel count and sample
     * rate appear in the default-entry labels. It is dereferenced without a null check.
     */
    private final CamcorderProfile profile;
    /**
     * Index i of cameraFeatureKeys pairs with index i of cameraFeatureValues, the camera parameter
     * name. Keep both arrays the same length and order.
     */
    public static final String[] cameraFeatureKeys = {
        "pref_camera_denoise_key",
        "pref_camera_dis_key",
        "pref_camera_redeye_key",
        "pref_shutter_key",
        "pref_chromaflash_key",
        "pref_mce_key",
        "pref_camera_lensshade_key",
        "pref_camera_rt_hdr_key"
    };
    /**
     * Camera parameter names. initPreferenceList reads name + "-values" for the choices and the
     * bare name for the current value, e.g. "denoise-values" and "denoise".
     */
    public static final String[] cameraFeatureValues = {
        "denoise",
        "dis",
        "redeye-reduction",
        "shutter",
        "chroma-flash",
        "mce",
        "lensshade",
        "rt-hdr"
    };
    /**
     * Video toggles handled by the same initPreferenceList pass. They must stay aligned index by
     * index with videoFeatureValues, since a mismatch would read the wrong parameter for a key.
     */
    public static final String[] videoFeatureKeys = {
        "pref_camera_video_hdr_key",
        "pref_camera_video_hfr_key",
        "pref_camera_preview_format_key",
    };
    /**
     * For "video-hfr", initPreferenceList rewrites two specific reported lists to include an "off"
     * choice before filtering.
     */
    public static final String[] videoFeatureValues = {
        "video-hdr",
        "video-hfr",
        "preview-format"
    };
    /**
     * Seven keys in the same order as onScreenKeys, so one index picks the matching entry in both
     * arrays.
     */
    public static final String[] onScreenIconKeys = {
        "pref_show_pasm_key",
        "pref_show_flash_icon_key",
        "pref_camera_showmenuicon_key",
        "pref_show_switch_key",
        "pref_show_video_key",
        "pref_onscreen_metering_area_icon_key",
        "pref_onscreen_focus_area_icon_key"
    };
    /**
     * Counterpart of onScreenIconKeys. Keep both arrays the same length and order when adding an
     * on-screen control.
     */
    public static final String[] onScreenKeys = {
        "pref_show_pasm_key",
        "pref_camera_flashmode_key",
        "pref_camera_showmenuicon_key",
        "pref_show_switch_key",
        "pref_show_video_key",
        "pref_onscreen_metering_area_key",
        "pref_onscreen_focus_area_key"
    };
    /**
     * Thirty keys in the same order as cameraPrefKeys, so index i of one matches index i of the
     * other. For example, index 8 pairs the custom GPS key with the record-location key, and index
     * 17 pairs the custom video quality key with pref_video_quality_key.
     */
    public static final String[] customPrefKeys = {
        "pref_custom_picturesize_key",
        "pref_custom_exposure_key",
        "pref_custom_iso_key",
        "pref_custom_scenemode_key",
        "pref_custom_timer_key",
        "pref_custom_burst_key",
        "pref_custom_focusmode_key",
        "pref_custom_white_balance_key",
        "pref_custom_gps_key",
        "pref_custom_zebra_key",
        "pref_custom_metering_area_key",
        "pref_custom_lowlight_key",
        "pref_custom_autolowlight_key",
        "pref_custom_saturation_key",
        "pref_custom_contrast_key",
        "pref_custom_luma_key",
        "pref_custom_sharpness_key",
        "pref_custom_videoquality_key",
        "pref_custom_silent_key",
        "pref_custom_hdr_key",
        "pref_custom_raw_key",
        "pref_custom_clamp_key",
        "pref_custom_ghost_key",
        "pref_custom_horizon_key",
        "pref_custom_grid_key",
        "pref_custom_stable_key",
        "pref_custom_autoexposure_key",
        "pref_custom_postprocessing_key",
        "pref_custom_rt_hdr_key",
        "pref_custom_camera2_key"
    };
    public static int prefsVersion = 8;
    /**
     * Keys of the stored camera settings. Add or remove entries only together with customPrefKeys,
     * so the two arrays keep the same 30 indices.
     */
    public static final String[] cameraPrefKeys = {
        "pref_camera_picturesize_key",
        "pref_camera_exposure_key",
        "pref_camera_iso_key",
        "pref_camera_scenemode_key",
        "pref_camera_timer_key",
        "pref_camera_burst_key",
        "pref_camera_focusmode_key",
        "pref_camera_whitebalance_key",
        "pref_camera_recordlocation_key",
        "pref_zebra_key",
        "pref_camera_metering_area_key",
        "pref_lowlight_key",
        "pref_autolowlight_key",
        "pref_camera_saturation_key",
        "pref_camera_contrast_key",
        "pref_camera_luma_key",
        "pref_camera_sharpness_key",
        "pref_video_quality_key",
        "pref_camera_silent_key",
        "pref_camera_hdr_key",
        "pref_raw_key",
        "pref_camera_clamp_key",
        "pref_camera_ghost_key",
        "pref_camera_horizon_key",
        "pref_camera_grid_key",
        "pref_camera_stable_key",
        "pref_camera_autoexposure_key",
        "pref_postprocessing_key",
        "pref_camera_rt_hdr_key",
        "pref_camera2_key"
    };
    /**
     * Set from PhotoModule.nativeHasNEON during initPreferences. It stays false until
     * initPreferences has run at least once in the process.
     */
    public static boolean hasNeon = false;
    /**
     * Stores references only. Nothing is read from the camera until initPreferences or
     * inflatePreferences runs, and the Activity also serves as the Context for resources and
     * strings.
     */
    public CameraSettings(Activity context, CameraManager.CameraParameters parameters,
            int cameraId, Camera.CameraInfo[] cameraInfos,
            CamcorderProfile profile) {
        mContext = context;
        this.parameters = parameters;
        this.cameraId = cameraId;
        this.cameraInfos = cameraInfos;
        this.profile = profile;
    }

    /**
     * Returns the stored exposure compensation index. A missing key reads as "0", and unparsable
     * text is logged and also yields 0, so callers always get a number.
     */
    public static int readCameraExposure(SettingsFileManager sfm) {
        String exposureChoice = sfm.getString("pref_camera_exposure_key",
                "0");
        try {
            return Integer.parseInt(exposureChoice);
        }
        catch (Exception e) {
            Log.e("CameraSettings", "Invalid exposure: " + exposureChoice);
            return 0;
        }
    }

    /**
     * Builds a short label such as "13M 4:3" from a size: megapixels rounded to the nearest half,
     * plus an aspect-ratio tag when width over height lies within 0.05 of one of five known
     * ratios.
     */
    private static String formatMegapixels(CameraManager.CameraSize size) {
        float MP = size.height * size.width / 1000000f;
        // Round to nearest half-MP to improve readability
        MP = (float)Math.round(MP * 2f) / 2f;
        // Whole values print without a decimal point, e.g. "13". Half values use the float text,
        // e.g. 4.5 prints as "4.5".
        String mpStr = (MP == (int) MP) ? String.format("%d", (int) MP) :
                String.format("%s", MP);
        // Only landscape sizes can match the tags below. A portrait 3000x4000 gives 0.75, which is
        // near no target, so it gets no tag.
        double aspectRatio = (double) size.width / size.height;
        String aspectStr = "";
        // Checks run in order, so a ratio within 0.05 of two targets takes the earlier tag. 1.29
        // is 0.04 from both 1.33 and 1.25 and becomes 4:3. 1920x1080 gives 1.777 and becomes 16:9.
        if (Math.abs(aspectRatio - 1.33) < 0.05) {
            aspectStr = " 4:3";
        } else if(Math.abs(aspectRatio - 1.66) < 0.05) {
            aspectStr = " 5:3";
        } else if(Math.abs(aspectRatio - 1.77) < 0.05) {
            aspectStr = " 16:9";
        } else if(Math.abs(aspectRatio - 1.25) < 0.05) {
            aspectStr = " 5:4";
        } else if(Math.abs(aspectRatio - 1.5) < 0.05) {
            aspectStr = " 3:2";

        }
        // Sizes under 0.25 MP round to 0 and return an empty string, e.g. 320x240 (0.0768 MP).
        // Callers treat the empty string as no label and keep the plain "WxH" text.
        return (MP > 0) ? mpStr + "M" + aspectStr : "";
    }

    /**
     * Stores the size chosen by getDefaultPictureSize under the picture size key. When no size can
     * be derived, because the parameters or their size list are null, nothing is written.
     */
    public static void setDefaultPictureSize(Context context, CameraManager.CameraParameters parameters) {
        String value = getDefaultPictureSize(parameters);
        if (value != null) {
            SharedPreferences.Editor editor = SettingsFileManager.get(context).edit();
            editor.putString(
                    "pref_camera_picturesize_key", value);
            editor.apply();
        }
    }

    /**
     * Clears stored settings and recreates the activity, so context must be an Activity for the
     * final cast. With resetAll, every listed per-camera file and the global file are wiped, and
     * then the selected camera, version marker and default picture size are written again.
     * Otherwise only camera cid's local file is cleared.
     */
    public static void restorePreferences(Context context,
            SettingsFileManager sfm, CameraManager.CameraParameters parameters, boolean resetAll,
            int cid) {
        // Read before clearing, because the full reset below wipes the global file that holds the
        // selected camera id.
        int currentCameraId = getCameraId(sfm);
        // Fixed set of per-camera ids whose local files a full reset visits. A local file for an
        // id not in this array keeps its contents.
        int cids[] = { 0, 1, 100, 101, 200, 201, 300, 301, 400, 401, 500, 501, 1000, 1001 };
        if (resetAll) {
            for (int i = 0; i < cids.length; i++) {
                int id = cids[i];
                Log.i("CameraSettings", "restorePreferences:" + id);
                // setLocalId points mLocalPrefs at that id's file, so each loop pass clears a
                // different file. commit is synchronous, so each clear finishes before the next
                // switch.
                sfm.setLocalId(context, id);
                sfm.mLocalPrefs.edit().clear().commit();
            }
            // apply writes to disk in the background, but the in-memory values are cleared at
            // once, so the reads in upgradeSettings below see an empty global file.
            sfm.mGlobalPrefs.edit().clear().apply();
        }
        else {
            // A partial reset leaves the global file and the selected camera untouched, and leaves
            // mLocalPrefs pointing at cid's file.
            sfm.setLocalId(context, cid);
            sfm.mLocalPrefs.edit().clear().commit();
        }
        if (resetAll) {
            // Points the local file back at the camera that was active, then writes back what the
            // clear removed: the version marker and migrated defaults, the default picture size
            // and the camera id.
            sfm.setLocalId(context, currentCameraId);
            upgradeSettings(sfm.mGlobalPrefs);
            setDefaultPictureSize(context, parameters);
            setCameraId(sfm, currentCameraId);
        }
        ((Activity) context).recreate();
    }

    /**
     * Migrates the global settings file step by step to version 7, then checks the stored camera
     * id. Each step raises version so later steps run in the same pass: a version 1 file runs the
     * jpeg, location and video key steps and ends at 7. All edits share one editor and are applied
     * together with the new version number.
     */
    public static void upgradeSettings(SharedPreferences sharedPref) {
        int version;
        try {
            // getInt throws ClassCastException when the key holds another type. That case is
            // treated like a file with no version.
            version = sharedPref.getInt("pref_version_key", 0);
        }
        catch (Exception ex) {
            version = 0;
        }
        if (version != 7) {
            SharedPreferences.Editor editor = sharedPref.edit();
            // A missing or unreadable version enters the chain at step 1, so an empty file gets
            // default jpeg and location values.
            if (version == 0) {
                version = 1;
            }
            if (version == 1) {
                // Change jpeg quality {65,75,85} to {normal,fine,superfine}
                String quality = sharedPref.getString("pref_camera_jpegquality_key", "85");
                editor.putString("pref_camera_jpegquality_key",
                        quality.equals("65") ? "normal" : quality.equals("75") ? "fine" : "superfine");
                version = 2;
            }
            if (version == 2) {
                // Change record location from boolean to String
                boolean recordLocation = sharedPref.getBoolean(
                        "pref_camera_recordlocation_key", false);
                editor.putString("pref_camera_recordlocation_key",
                        recordLocation ? "on" : "off");
                version = 3;
            }
            // Version 3 jumps straight to 5, so the step for 5 and 6 below also runs for it in the
            // same pass.
            if (version == 3) {
                editor.remove("pref_camera_videoquality_key");
                editor.remove("pref_camera_video_duration_key");
                version = 5;
            }
            if (version == 5 || version == 6) {
                // Reached by files that were at 5 or 6, and by every file that started at 3 or
                // lower, since those all arrive here at 5.
                editor.putInt("cache-up-to-date", 0);
            }
            // The stamp is written whenever the stored version was not 7, whatever steps ran. A
            // file at 4 gets only the stamp.
            editor.putInt("pref_version_key", 7);
            editor.apply();
        }
        // Check if current camera id is valid
        int cid = getCameraId(sharedPref);
        // Id 0 is always accepted. Any other id outside 0 to count-1 is reset to 0, e.g. a stored
        // 2 on a two-camera device.
        if (cid != 0) {
            int cnt = CameraHolder.instance().mNumberOfCameras;
            if (cid < 0 || cid >= cnt) {
                setCameraId(sharedPref, 0);
            }
        }
    }

    /**
     * Stores the id as a String, the form getCameraId parses back.
     */
    private static void setCameraId(SharedPreferences sharedPref, int value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("pref_camera_id_key", Integer.toString(value));
        editor.apply();
    }

    /**
     * Brings one camera's local file to version 6. Unlike upgradeSettings, the steps do not chain:
     * only the step matching the stored version runs before version 6 is stamped. So a file at 1
     * drops only the video quality key, and the picture size, storage and advanced steps are
     * skipped.
     */
    public static void upgradeLocalSettings(SharedPreferences sharedPref, SharedPreferences globalSP,
            int cid) {
        int version;
        try {
            // A value of another type makes getInt throw ClassCastException, which is handled like
            // a missing version.
            version = sharedPref.getInt("pref_local_version_key", 0);
        }
        catch (Exception ex) {
            version = 0;
        }
        if (version != 6) {
            SharedPreferences.Editor editor = sharedPref.edit();
            // Versions 0 and 5 match no step below and only receive the stamp.
            if (version == 1) {
                editor.remove("pref_video_quality_key");
            }
            if (version == 2) {
                // Removes the stored picture size only when it is exactly that square size; any
                // other stored size is kept.
                if ("1392x1392".equals(sharedPref.getString(
                        "pref_camera_picturesize_key", null))) {
                    editor.remove("pref_camera_picturesize_key");
                }
            }
            if (version == 3) {
                editor.remove("pref_camera_storage_key");
                editor.remove("pref_append_dcim_key");
            }
            // The advanced flag moves from camera 0's local file to the global file. For other
            // cameras this step is skipped, and their local copy stays in place.
            if (version == 4 && cid == 0) {
                String advanced = sharedPref.getString("pref_show_advanced_key", "false");
                // Goes through a separate editor on globalSP that is applied at once,
                // independently of the local editor below.
                globalSP.edit().putString("pref_show_advanced_key", advanced).apply();
                editor.remove("pref_show_advanced_key");
            }
            editor.putInt("pref_local_version_key", 6);
            editor.apply();
        }
    }

    /**
     * Falls back to the first entry when the stored value is not among the current entry values,
     * e.g. after filtering to supported values has removed the stored one.
     */
    private static void resetInvalidValue(ListPreference listPref) {
        if (listPref.findIndexOfValue(listPref.getValue()) == -1) {
            listPref.setValueIndex(0);
        }
    }

    /**
     * Rewrites only the first entry's label to defaultLabel plus the real value in brackets, e.g.
     * defaultLabel + " (20Mbps)"; the entry value stays as it was. The array from mEntries is
     * changed in place and then set back. A null preference is ignored, so callers can pass
     * preferences that are absent from the XML.
     */
    private void setDefaultEntryLabel(ListPreference listPref, String label) {
        if (listPref != null) {
            CharSequence[] labels = listPref.mEntries;
            labels[0] = defaultLabel + " (" + label + ")";
            listPref.setEntries(labels);
        }
    }

    /**
     * Builds exposure entries from the camera's compensation range, largest first. Labels are EV
     * values to one decimal and values are raw indices. Fine steps are thinned so the list stays
     * short.
     */
    private void initExposureEntries(PreferenceGroup group, IconListPreference pref) {
        final int max = parameters.getMaxExposureCompensation();
        final int min = parameters.getMinExposureCompensation();
        // A range of 0 to 0 means the camera has no exposure compensation, so the preference is
        // removed.
        if (max == 0 && min == 0) {
            removePreference(group, pref.mKey);
            return;
        }
        float step = parameters.getExposureCompensationStep();
        // Steps under 0.26 EV keep every second index and steps under 0.11 keep every fifth.
        // Example: a step of 1/6 with range -12 to 12 gives factor 2 and 13 entries, labelled
        // "2.0" down to "-2.0".
        int factor = 1;
        if (step < 0.26) {
            factor = 2;
        }
        if (step < 0.11) {
            factor = 5;
        }
        // Integer division drops a partial step. A range of -3 to 3 with factor 2 gives 4 entries
        // at indices -3, -1, 1 and 3.
        int cnt = (max - min) / factor + 1;
        try {
            CharSequence entries[] = new CharSequence[cnt];
            CharSequence entryValues[] = new CharSequence[cnt];
            for (int i = 0; i < cnt; i++) {
                // Filled from the end, so index 0 holds the highest value. A maximum that whole
                // factors cannot reach from min is not listed.
                entries[cnt - i - 1] = String.format("%1.1f", (min + i * factor) * step);
                entryValues[cnt - i - 1] = Integer.toString(min + i * factor);
            }
            pref.mDynamicEntries = true;
            pref.setEntries(entries);
            pref.setEntryValues(entryValues);
        } catch (Exception e) {
            // Remove the preference if the reported values can't be used
            e.printStackTrace();
            // Reached when max is below min by more than one factor, because a negative cnt makes
            // the array allocation throw.
            removePreference(group, pref.mKey);
        }
    }

    /**
     * Keeps a list preference only when the device offers a real choice. A null or single-value
     * list removes it. Otherwise the entries are filtered to the supported values, and the
     * preference is removed if one or fewer remain. A surviving preference whose stored value was
     * filtered out falls back to its first entry.
     */
    private static void setEntriesOrRemove(PreferenceGroup group, ListPreference pref,
            List<String> all) {
        // Example: white balance reported only as "auto" is a single value, so the preference is
        // removed without filtering.
        if (all != null && all.size() > 1) {
            pref.filterUnsupported(all);
            if (pref.mEntries.length <= 1) {
                removePreference(group, pref.mKey);
            } else {
                resetInvalidValue(pref);
            }
        } else {
            removePreference(group, pref.mKey);
        }
    }

    /**
     * Appends each quality id this camera has a profile for, in the order 2K, 8K UHD, dciQuality,
     * 1080p, 720p, 480p. An exception for one id is logged and that id is skipped, so the other
     * ids are still checked.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void addVideoQualities(ArrayList<String> list) {
        int dciQuality = 4096;
        int fsList[] = { CamcorderProfile.QUALITY_1080P,
                CamcorderProfile.QUALITY_720P,
                CamcorderProfile.QUALITY_480P };
        int[] allList = {
                CamcorderProfile.QUALITY_2K,
                CamcorderProfile.QUALITY_8KUHD,
                dciQuality,
                fsList[0],
                fsList[1],
                fsList[2],
        };
        for (int i = 0; i < allList.length; i++) {
            int q = allList[i];
            try {
                if (CamcorderProfile.hasProfile(cameraId, q)) {
                    list.add(Integer.toString(q));
                }
            }
            catch (Exception ex) {
                Log.i("CameraSettings", "Exception getting quality:" + q);
            }
        }
    }

    /**
     * For each key and parameter pair, fills the preference from "<name>-values" and seeds it from
     * "<name>". A pair whose preference is not in the group is skipped, and one whose list or
     * current value is missing is removed. Example: "dis-values" of "disable,enable" with "dis" of
     * "disable" keeps two choices and seeds "disable" when nothing is stored.
     */
    private void initPreferenceList(String[] prefKeys, String[] valueKeys, PreferenceGroup group) {
        for (int i = 0; i < prefKeys.length; i++) {
            String key = prefKeys[i];
            ListPreference pref = group.findPreference(key);
            if (pref == null) {
                continue;
            }
            String values = parameters.get(valueKeys[i] + "-values");
            // An empty string would split into one empty item and remove the preference, so both
            // the empty case and that exact three-rate list gain an "off" choice first.
            if ("video-hfr".equals(valueKeys[i])) {
                if ("".equals(values) || "60,90,120".equals(values)) {
                    values = "off,60,90,120";
                }
            }
            String defValue = parameters.get(valueKeys[i]);
            // The list and the current value are both required. A camera that lists choices but
            // reports no current value loses the preference.
            if (values == null || defValue == null) {
                removePreference(group, prefKeys[i]);
            } else {
                List<String> supported = Arrays.asList(values.split(","));
                setEntriesOrRemove(group, pref, supported);
                // Seeding comes after filtering and only fills an unset value, so a stored user
                // choice is kept.
                if (pref.getValue() == null) {
                    pref.setValue(defValue);
                }
            }
        }
    }

    /**
     * Turns a numeric camera parameter into a centred list of steps, or uses the parameter's
     * explicit "-values" list. Returns true when the preference was filled. On false it removes
     * the preference only when needRemove is set, which lets a caller try a second parameter name
     * on the same preference before giving up.
     */
    private boolean initRangeSetting(PreferenceGroup group, IconListPreference pref,
            String key, boolean needRemove) {
        String defValue = parameters.get(key);
        String max = parameters.get(key + "-max");
        String min = parameters.get(key + "-min");
        String step = parameters.get(key + "-step");
        Log.i("CameraSettings", "BCS:" + key + "," + defValue + "," + max + "," + min);
        // FeatureFlags.noRangeSettings rejects every range setting, whatever the camera reports.
        if (defValue == null || FeatureFlags.noRangeSettings) {
            if (needRemove) {
                removePreference(group, pref.mKey);
            }
            return false;
        }
        String values = parameters.get(key + "-values");
        // Labels and values are the same strings here, and no middle default is set, unlike the
        // numeric path below.
        if (values != null) {
            // An explicit value list takes priority over a numeric range
            List<String> supported = Arrays.asList(values.split(","));
            pref.mDynamicEntries = true;
            CharSequence entries[] = supported
                    .toArray(new CharSequence[supported.size()]);
            pref.setEntries(entries);
            pref.setEntryValues(entries);
            if (pref.getValue() == null) {
                pref.setValue(defValue);
                Log.i("CameraSettings", "BCS setValue " + key + ":" + defValue);
            }
            return true;
        }
        try {
            // A non-numeric current value cannot be placed on a numeric scale, so the setting is
            // rejected.
            Integer.parseInt(defValue);
        } catch (Exception ex) {
            if (needRemove) {
                removePreference(group, pref.mKey);
            }
            return false;
        }
        // Falls back to the alternate "max-<key>" and "min-<key>" names. A minimum still missing
        // after that defaults to 0.
        if (max == null) {
            max = parameters.get("max-" + key);
        }
        if (min == null) {
            min = parameters.get("min-" + key);
        }
        if (min == null) {
            min = "0";
        }
        // Without any maximum, only luma-adaptation continues, using max-brightness or else 10.
        if (max == null) {
            if ("luma-adaptation".equals(key)) {
                max = parameters.get("max-brightness");
                if (max == null) {
                    max = "10";
                }
            } else {
                if (needRemove) {
                    removePreference(group, pref.mKey);
                }
                return false;
            }
        }
        if (step == null) {
            step = "1";
        }
        int maxValue = 0;
        int minValue = 0;
        int stepValue = 0;
        try {
            maxValue = Integer.parseInt(max);
            minValue = Integer.parseInt(min);
            stepValue = Integer.parseInt(step);
        } catch (Exception e) {
            if (needRemove) {
                removePreference(group, pref.mKey);
            }
            return false;
        }
        // Coarsens fine scales. A maximum of 30 steps by 2 (16 entries from 0). Any other maximum
        // above 19 steps by max/10, e.g. 0 to 100 steps by 10 and gives 11 entries.
        if (stepValue == 1 && maxValue == 30) {
            stepValue = 2;
        }
        if (stepValue == 1 && maxValue > 19) {
            stepValue = maxValue / 10;
        }
        // A reported step of 0 would divide by zero in the count below, so it is rejected.
        if (stepValue == 0) {
            if (needRemove) {
                removePreference(group, pref.mKey);
            }
            return false;
        }
        // Labels count from the middle index. Example: 0 to 6 with step 1 gives 7 entries labelled
        // 3 down to -3, with values 6 down to 0; index is 3, so the default value is "3". With an
        // even count the middle rounds up: 16 entries give labels 7 to -8.
        int cnt = (maxValue - minValue) / stepValue + 1;
        int index = cnt / 2;
        try {
            CharSequence entries[] = new CharSequence[cnt];
            CharSequence entryValues[] = new CharSequence[cnt];
            for (int i = 0; i < cnt; i++) {
                entries[cnt - 1 - i] = String.format("%d", i - index);
                entryValues[cnt - 1 - i] = Integer.toString(minValue
                        + i * stepValue);
            }
            pref.mDynamicEntries = true;
            pref.setEntries(entries);
            pref.setEntryValues(entryValues);
            // The default is the middle of the scale, not the camera's current value. The current
            // value only seeds a preference with no stored value.
            pref.setDefaultValue(entryValues[cnt - 1 - index]);
            if (pref.getValue() == null) {
                pref.setValue(defValue);
                Log.i("CameraSettings", "BCS setValue " + key + ":" + defValue);
            }
            return true;
        } catch (Exception e) {
            // Remove the preference if the reported values can't be used
            e.printStackTrace();
            // Also reached when min exceeds max by more than one step, since the negative count
            // makes allocation throw.
            if (needRemove) {
                removePreference(group, pref.mKey);
            }
            return false;
        }
    }

    /**
     * Removes by key from the group's map and reports whether the key was there. Removing an
     * absent key changes nothing, so callers remove without checking first.
     */
    private static boolean removePreference(PreferenceGroup group, String key) {
        return group.mPreferenceMap.remove(key) != null;
    }

    /**
     * Parses a "WxH" choice and applies it only if it is among sizes. "Fast" resolves to the
     * default size first, and if none can be derived the call returns true without changing
     * anything. A value with no "x" returns false, while non-numeric text around the "x" throws
     * NumberFormatException to the caller.
     */
    public static boolean applyPictureSize(String v, List<CameraManager.CameraSize> sizes,
            CameraManager.CameraParameters params) {
        if ("Fast".equals(v)) {
            v = getDefaultPictureSize(params);
            if (v == null) {
                return true; // no change
            }
        }
        int index = v.indexOf('x');
        if (index == -1)
            return false;
        int width = Integer.parseInt(v.substring(0, index));
        int height = Integer.parseInt(v.substring(index + 1));
        // Both dimensions must match exactly, so "4000x3000" does not match a 3000x4000 entry, and
        // false tells the caller nothing was set.
        for (CameraManager.CameraSize size : sizes) {
            if (size.width == width && size.height == height) {
                params.setPictureSize(width, height);
                return true;
            }
        }
        return false;
    }

    /**
     * Ids are stored as Strings. A missing key reads as camera 0, and non-numeric text throws
     * NumberFormatException.
     */
    public static int getCameraId(SharedPreferences pref) {
        return Integer.parseInt(pref.getString("pref_camera_id_key", "0"));
    }

    /**
     * Same parsing and fallback to 0 as readCameraExposure, but for the video exposure key.
     */
    public static int readVideoExposure(SettingsFileManager sfm) {
        String exposureChoice = sfm.getString("pref_video_exposure_key",
                "0");
        try {
            return Integer.parseInt(exposureChoice);
        }
        catch (Exception e) {
            Log.e("CameraSettings", "Invalid exposure: " + exposureChoice);
            return 0;
        }
    }

    /**
     * Devices with fewer than two cameras lose the picker. Otherwise the values become "0" to
     * "n-1" in cameraInfos order; only the values are replaced, and the labels stay as inflated.
     */
    private void initCameraIdEntries(PreferenceGroup group, IconListPreference pref) {
        int numOfCameras = cameraInfos.length;
        if (numOfCameras < 2) {
            removePreference(group, pref.mKey);
            return;
        }
        CharSequence entryValues[] = new CharSequence[numOfCameras];
        for (int i = 0; i < numOfCameras; ++i) {
            entryValues[i] = String.valueOf(i);
        }
        pref.setEntryValues(entryValues);
    }

    /**
     * Appends 2160p and the high-speed ids this camera has a profile for, in the listed order.
     * initPreferences calls it only from Lollipop on, after the base and device-specific ids.
     */
    private void addExtraVideoQualities(ArrayList<String> list) {
        int[] extra = {
                CamcorderProfile.QUALITY_2160P,
                CamcorderProfile.QUALITY_HIGH_SPEED_2160P,
                CamcorderProfile.QUALITY_HIGH_SPEED_1080P,
                CamcorderProfile.QUALITY_HIGH_SPEED_720P,
                CamcorderProfile.QUALITY_HIGH_SPEED_480P
        };
        for (int i = 0; i < extra.length; i++) {
            int q = extra[i];
            try {
                if (CamcorderProfile.hasProfile(cameraId, q)) {
                    list.add(Integer.toString(q));
                }
            }
            catch (Exception ex) {
                Log.i("CameraSettings", "Exception getting quality:" + q);
            }
        }
    }

    /**
     * Returns the limit from the integer resource, or 0 when the resource is absent.
     */
    public static int getMaxVideoRecordingLength(Context context) {
        int maxVideoRecordingLength = 0;
        try {
            maxVideoRecordingLength = context.getResources().getInteger(R.integer.max_video_recording_length);
        } catch (Resources.NotFoundException ex) {
        }
        return maxVideoRecordingLength;
    }

    /**
     * Returns videoQuality when it parses as an integer and this camera has a profile for it. In
     * every other case, including builds without camcorder profiles, it returns the QUALITY_HIGH
     * id as a String. A null or non-numeric input makes Integer.valueOf throw
     * NumberFormatException, which falls through to the same fallback.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static String validateQuality(int cameraId, String videoQuality) {
        if (BuildFlags.HAS_CAMCORDER_PROFILE) {
            try {
                if (CamcorderProfile.hasProfile(cameraId, Integer.valueOf(videoQuality))) {
                    return videoQuality;
                }
            }
            catch (NumberFormatException nfe) {
            }
        }
        return Integer.toString(CamcorderProfile.QUALITY_HIGH);
    }

    /**
     * Picks the largest non-square size by pixel count and returns it as "WxH". The first entry
     * seeds the search, replaced by the second when it is square. Later entries win only with a
     * strictly larger area, so ties keep the earlier size. Example: 2000x2000, 1600x1200,
     * 2048x1536 gives "2048x1536". Null parameters or a null list give null.
     */
    private static String getDefaultPictureSize(CameraManager.CameraParameters parameters) {
        CameraManager.CameraSize defaultSize = null;
        if (parameters != null) {
            List<CameraManager.CameraSize> internalSizes = parameters.getSupportedPictureSizes();
            if (internalSizes != null) {
                defaultSize = internalSizes.get(0);
                // This replacement lets a square first entry give way to the rest of the list. A
                // list whose only entry is square returns that square size.
                if (defaultSize.height == defaultSize.width && internalSizes.size() > 1) {
                    defaultSize = internalSizes.get(1);
                }
                for (int i = 1; i < internalSizes.size(); i++) {
                    CameraManager.CameraSize s = internalSizes.get(i);
                    if ((s.height != s.width)
                            && s.height * s.width > defaultSize.height * defaultSize.width) {
                        defaultSize = s;
                    }
                }
            }
        }
        return (defaultSize == null) ? null : (defaultSize.width + "x" + defaultSize.height);
    }

    /**
     * Appends the 1080p, 720p and 480p ids this camera has a profile for, in that order. This is
     * the list used when 4K is not allowed.
     */
    private void addBaseVideoQualities(ArrayList<String> list) {
        int fsList[] = { CamcorderProfile.QUALITY_1080P,
                CamcorderProfile.QUALITY_720P,
                CamcorderProfile.QUALITY_480P };
        int defaultList[] = {
                fsList[0],
                fsList[1],
                fsList[2],
        };
        for (int i = 0; i < defaultList.length; i++) {
            int q = defaultList[i];
            try {
                if (CamcorderProfile.hasProfile(cameraId, q)) {
                    list.add(Integer.toString(q));
                }
            }
            catch (Exception ex) {
                Log.i("CameraSettings", "Exception getting quality:" + q);
            }
        }
    }

    /**
     * Formats the app version name and four device build fields into the version_format string,
     * then appends the OS release on a new line. If the package lookup fails, an empty PackageInfo
     * is used, so the version name passed in is null.
     */
    public static String getVersionInfo(Context context) {
        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            pInfo = new PackageInfo();
        }
        String info = String.format(context.getResources().getString(R.string.version_format), pInfo.versionName, Build.MANUFACTURER, Build.BOARD, Build.MODEL, Build.PRODUCT);
        return info + "\n" + Build.VERSION.RELEASE;
    }

    /**
     * Turns sizes into "WxH" strings in the same order. applyPictureSize parses this form back,
     * and initPreferences relies on index i matching sizes index i.
     */
    private static List<String> formatSizes(List<CameraManager.CameraSize> sizes) {
        List<String> list = new ArrayList<String>();
        for(CameraManager.CameraSize s: sizes) {
            list.add(String.format("%dx%d", s.width, s.height));
        }
        return list;
    }

    /**
     * Logs each ";"-separated item of the flattened parameters at debug level. The TreeSet sorts
     * the items and drops duplicates, so output order is stable.
     */
    public static void logParameters(CameraManager.CameraParameters parameters) {
        if (parameters == null) {
            Log.d("CameraSettings", "Parameters: null");
            return;
        }
        Set<String> keys = new TreeSet<String>();
        keys.addAll(Arrays.asList(parameters.flatten().split(";")));
        for (String s : keys) {
            Log.d("CameraSettings", "Parameters: " + s);
        }
    }

    /**
     * Prunes and fills the inflated group for the current camera. It looks up preferences once,
     * starts enabledKeys as a new list, then works feature by feature. Each block either removes a
     * preference the device cannot use or replaces its entries and values with what the camera
     * reports, seeding a value only when none is stored. The custom-icon pickers are filled near
     * the end, after the other blocks have added their keys to enabledKeys.
     */
    public final void initPreferences(PreferenceGroup group) {
        if (parameters == null || group == null) {
            return;
        }
        // Keys absent from the XML give null here. The casts below require those keys to be
        // declared as IconListPreference.
        ListPreference videoQuality = group.findPreference("pref_video_quality_key");
        ListPreference videoTimeLapse = group.findPreference("pref_video_time_lapse_frame_interval_key");
        ListPreference pictureSize = group.findPreference("pref_camera_picturesize_key");
        ListPreference about = group.findPreference("pref_about_key");
        ListPreference whiteBalance = group.findPreference("pref_camera_whitebalance_key");
        IconListPreference sceneMode = (IconListPreference) group.findPreference("pref_camera_scenemode_key");
        ListPreference flashMode = group.findPreference("pref_camera_flashmode_key");
        ListPreference focusMode = group.findPreference("pref_camera_focusmode_key");
        ListPreference videoFocusMode = group.findPreference("pref_camera_video_focusmode_key");
        ListPreference antiBanding = group.findPreference("pref_camera_antibanding_key");
        IconListPreference exposure = (IconListPreference) group.findPreference("pref_camera_exposure_key");
        IconListPreference videoExposure = (IconListPreference) group.findPreference("pref_video_exposure_key");
        IconListPreference cameraIdPref = (IconListPreference) group.findPreference("pref_camera_id_key");
        ListPreference videoFlash = group.findPreference("pref_camera_video_flashmode_key");
        IconListPreference sharpness = (IconListPreference) group
                .findPreference("pref_camera_sharpness_key");
        IconListPreference contrast = (IconListPreference) group
                .findPreference("pref_camera_contrast_key");
        IconListPreference saturation = (IconListPreference) group
                .findPreference("pref_camera_saturation_key");
        IconListPreference luma = (IconListPreference) group
                .findPreference("pref_camera_luma_key");
        ListPreference iso = group.findPreference("pref_camera_iso_key");
        ListPreference colorEffect = group.findPreference("pref_camera_effect_key");
        ListPreference fpsprev = group.findPreference("pref_preview_framerate_key");
        ListPreference fpsvid = group.findPreference("pref_video_preview_framerate_key");
        IconListPreference autoExposure = (IconListPreference) group.findPreference("pref_camera_autoexposure_key");
        ListPreference videoSize = group.findPreference("pref_camera_video_size_key");
        ListPreference previewSize = group.findPreference("pref_camera_preview_size_key");
        ListPreference videoPreviewSize = group.findPreference("pref_camera_video_preview_size_key");
        ListPreference videoBitrate = group.findPreference("pref_video_bitrate_key");
        ListPreference videoFramerate = group.findPreference("pref_video_framerate_key");
        ListPreference videoCodec = group.findPreference("pref_video_codec_key");
        ListPreference videoFormat = group.findPreference("pref_video_format_key");
        ListPreference videoChannels = group.findPreference("pref_audio_channels_key");
        ListPreference audioCodec = group.findPreference("pref_audio_codec_key");
        ListPreference audioBitrate = group.findPreference("pref_audio_bitrate_key");
        ListPreference audioSamplerate = group.findPreference("pref_audio_samplerate_key");
        ListPreference hdrContrast = group.findPreference("pref_camera_hdr_contrast_key");
        ListPreference hdrExposure = group.findPreference("pref_camera_hdr_exposure_key");
        ListPreference hdrGContrast = group.findPreference("pref_camera_hdr_globalcontrast_key");
        ListPreference hdrUnderexpose = group.findPreference("pref_camera_hdr_underexposure_key");
        ListPreference hdrSaturation = group.findPreference("pref_camera_hdr_saturation_key");
        ListPreference hdrAntighost = group.findPreference("pref_camera_hdr_antighost_key");
        ListPreference hdrShotTime = group.findPreference("pref_hdr_shottime_key");
        ListPreference pasm = group.findPreference("pref_pasm_key");
        IconListPreference videoSnapshot = (IconListPreference) group.findPreference("pref_video_snapshot_key");
        IconListPreference sceneDetect = (IconListPreference) group.findPreference("pref_camera_scenedetect_key");
        ListPreference panoramaPreviewSize = group.findPreference("pref_panorama_preview_size_key");
        IconListPreference customIcon = (IconListPreference) group.findPreference("pref_camera_customicon_key");
        IconListPreference customIcon1 = (IconListPreference) group.findPreference("pref_camera_customicon1_key");

        // Removed on every device, before any capability check.
        removePreference(group, "pref_mediastore_key");
        // pref_saf_key is kept only from API 20 (KitKat Watch) on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            removePreference(group, "pref_saf_key");
        }
        if (!CameraCapabilities.isAutoExposureLockSupported(parameters)) {
            removePreference(group, "pref_exposurelocking_key");
        }

        // Loaded before any default-entry label or list is built, because all of them read it.
        defaultLabel = mContext.getResources().getString(R.string.pref_default);
        // A new list, so keys added for a previously set up camera are not carried over.
        enabledKeys = new ArrayList<String>();
        if (!CameraHolder.isCamera2()) {
            enabledKeys.add("pref_camera_fastpic_key");
        }
        enabledKeys.add("pref_camera_silent_key");
        enabledKeys.add("pref_camera_burst_key");
        enabledKeys.add("pref_camera_timer_key");
        enabledKeys.add("pref_camera_grid_key");
        enabledKeys.add("pref_camera_stable_key");
        enabledKeys.add("pref_camera_picturesize_key");
        enabledKeys.add("pref_camera_scenemode_key");
        enabledKeys.add("pref_camera_whitebalance_key");
        enabledKeys.add("pref_camera_horizon_key");
        enabledKeys.add("pref_video_quality_key");
        // On a single-camera device, an unset switch-button setting is stored as "off" and its
        // preference is then removed; a stored choice is left as it is.
        if (cameraInfos.length > 1) {
            enabledKeys.add("pref_camera_id_key");
        }
        else {
            SharedPreferences sharedPref = group.getSharedPreferences();
            String val = sharedPref.getString("pref_show_switch_key", null);
            if (val == null) {
                ListPreference switchBtn = group.findPreference("pref_show_switch_key");
                switchBtn.setValue("off");
            }
            removePreference(group, "pref_show_switch_key");
        }
        if (BuildFlags.HAS_EXTRA_MODES) {
            enabledKeys.add("pref_camera_panorama_key");
            enabledKeys.add("pref_camera_ghost_key");
        }
        enabledKeys.add("settings");
        // Native check whose result is kept in the static hasNeon and logged.
        hasNeon = PhotoModule.nativeHasNEON();
        Log.i("CameraSettings", "initPreference:" + hasNeon);

        // Prepare version value/description
        String version = getVersionInfo(mContext);
        String sendLog = mContext.getResources().getString(R.string.pref_send_debugging);
        String description = version + "\n\n" + sendLog;
        // The about entry gets two items: its inflated first label and a description made of the
        // version info and the debug text, with values "0" and "1".
        CharSequence[] entryValues = {"0", "1"};
        CharSequence[] entries = {about.mEntries[0], description};
        about.setEntries(entries);
        about.setEntryValues(entryValues);

        // && binds before ||, so FeatureFlags.noSceneDetect alone removes the preference even when
        // sceneDetect is null.
        if (sceneDetect != null && parameters.get("scene-detect") == null || FeatureFlags.noSceneDetect) {
            removePreference(group, "pref_camera_scenedetect_key");
        }

        if (!CameraHolder.isVideoPauseSupported()) {
            removePreference(group, "pref_video_pause_key");
        }

        // On Camera2, or without secondary-camera support, the seccam option goes, and ZSL stays
        // only if the camera reports camera-mode or zsd-mode.
        if (!CameraHolder.instance().mSecCamSupported || CameraHolder.isCamera2()) {
            removePreference(group, "pref_seccam_key");
            if (parameters.get("camera-mode") == null && parameters.get("zsd-mode") == null) {
                removePreference(group, "pref_camera_zsl_key");
            }
        }

        // Modes "0" to "12" are offered. "3" needs manual focus, through the legacy "manual" focus
        // mode or the Camera2 capability, and "5" needs RAW support.
        List<String> pasmModes = new ArrayList<String>();
        pasmModes.add("0");
        pasmModes.add("1");
        pasmModes.add("2");
        // The cast to Camera2Parameters runs only after isCamera2 is true, because && binds
        // tighter than ||.
        if (PhotoModule.isSupported("manual", parameters.getSupportedFocusModes()) || CameraHolder.isCamera2() && ((Camera2ManagerImpl.Camera2Parameters) parameters).supportsManualFocus()) {
            pasmModes.add("3");
        }
        pasmModes.add("4");
        if (parameters.supportsRaw()) {
            pasmModes.add("5");
        }
        pasmModes.add("6");
        pasmModes.add("7");
        pasmModes.add("8");
        pasmModes.add("9");
        pasmModes.add("10");
        pasmModes.add("11");
        pasmModes.add("12");
        pasm.filterUnsupported(pasmModes);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            removePreference(group, "pref_camera2_key");
        }
        // Low-light options exist only on Camera2 when they are not disabled for the device.
        // Otherwise the three related keys are removed together.
        if (CameraHolder.isCamera2() && !CameraHolder.instance().mLowLightDisabled) {
            enabledKeys.add("pref_lowlight_key");
        }
        else {
            removePreference(group, "pref_lowlight_key");
            removePreference(group, "pref_autolowlight_key");
            removePreference(group, "pref_lowlight_frames_key");
        }
        String stabilization = parameters.get("video-stabilization-supported");
        // FeatureFlags.forceVideoStabilization keeps the option even when the camera does not
        // report support.
        if ((stabilization == null || !"true".equals(stabilization)) && !FeatureFlags.forceVideoStabilization) {
            removePreference(group, "pref_video_stabilization_key");
        }

        if (!BuildFlags.HAS_EXTRA_MODES) {
            removePreference(group, "pref_camera_clamp_key");
            removePreference(group, "pref_camera_ghost_key");
        }

        // Without metering areas, the menu option and both on-screen metering controls are
        // removed. With them, the option joins the pickers.
        if (parameters.getMaxNumMeteringAreas() <= 0) {
            removePreference(group, "pref_camera_metering_area_key");
            removePreference(group, "pref_onscreen_metering_area_key");
            removePreference(group, "pref_onscreen_metering_area_icon_key");
        }
        else {
            enabledKeys.add("pref_camera_metering_area_key");
        }

        // When video snapshots are unsupported, an unset snapshot setting is seeded "off". A
        // stored choice is left alone, and the preference stays in the group.
        if (videoSnapshot != null && !CameraCapabilities.isVideoSnapshotSupported(parameters)) {
            SharedPreferences sharedPref = group.getSharedPreferences();
            String sinit = sharedPref.getString("pref_video_snapshot_key", null);
            if (sinit == null) {
                videoSnapshot.setValue("off");
            }
        }
        // Builds size lists from preview sizes: item 0 is the default label (value "Default"),
        // followed by "WxH" items. The video preview list gets an extra "Video" item in front, so
        // its indices are shifted by one.
        if (videoSize != null && previewSize != null) {
            List<CameraManager.CameraSize> sizes = parameters.getSupportedPreviewSizes();
            ArrayList<String> resList = new ArrayList<String>(sizes.size() + 1);
            resList.add(defaultLabel);
            for (CameraManager.CameraSize size : sizes) {
                resList.add(size.width + "x" + size.height);
            }
            CharSequence[] resEntries = resList.toArray(new CharSequence[resList.size()]);
            // resList is reused. Inserting at 0 after resEntries was copied affects only
            // resEntriesVideo.
            resList.add(0, "Video");
            CharSequence[] resEntriesVideo = resList.toArray(new CharSequence[resList.size()]);
            videoSize.setEntries(resEntries);
            previewSize.setEntries(resEntries);
            // The panorama preview size gets the same entries and values as the preview size.
            panoramaPreviewSize.setEntries(resEntries);
            // Cloned so the values can hold "Default" while the labels keep the localised text.
            CharSequence[] resValues = resEntries.clone();
            resValues[0] = "Default";
            videoSize.setEntryValues(resValues);
            previewSize.setEntryValues(resValues);
            panoramaPreviewSize.setEntryValues(resValues);
            CharSequence[] videoPreviewValues = resEntriesVideo.clone();
            videoPreviewSize.setEntryValues(resEntriesVideo);
            CharSequence[] videoPreviewEntries = videoPreviewValues
                    .clone();
            // Item 0 shows the recording profile's frame size, and item 1 shows the camera's
            // preferred preview size when one is reported. The values stay "Video", the default
            // label and "WxH".
            videoPreviewEntries[0] = "Video" + " (" + profile.videoFrameWidth
                    + "x" + profile.videoFrameHeight + ")";
            String preferred = parameters
                    .get("preferred-preview-size-for-video");
            if (preferred != null) {
                videoPreviewEntries[1] = defaultLabel + " (" + preferred + ")";
            }
            videoPreviewSize.setEntries(videoPreviewEntries);

            // When video sizes are reported, they replace the video size lists. The labels reuse
            // the value strings except item 0, which shows the profile frame size. With 4K
            // allowed, "3840x2160" is appended even when the camera does not list it.
            sizes = parameters.getSupportedVideoSizes();
            if (sizes != null) {
                resList.clear();
                resList.add("Default");
                for (CameraManager.CameraSize size : sizes) {
                    resList.add(size.width + "x" + size.height);
                }
                IconListPreference pref4k = (IconListPreference) group.findPreference("pref_camera_allow4k");
                if (pref4k != null && "on".equals(pref4k.getValue())) {
                    resList.add("3840x2160");
                }
                resValues = resList.toArray(new CharSequence[resList.size()]);
                videoSize.setEntryValues(resValues);
                resValues = resValues.clone();
                resValues[0] = defaultLabel + " (" + profile.videoFrameWidth
                        + "x" + profile.videoFrameHeight + ")";
                videoSize.setEntries(resValues);
            }
        }
        // Integer division to whole Mbps: 20000000 bps shows "20Mbps" and 1500000 shows "1Mbps".
        setDefaultEntryLabel(videoBitrate, (profile.videoBitRate / 1000000) + "Mbps");
        setDefaultEntryLabel(videoFramerate, profile.videoFrameRate + "fps");
        // hdr settings
        setDefaultEntryLabel(hdrExposure, mContext.getString(R.string.pref_camera_hdr_exposure_default));
        setDefaultEntryLabel(hdrContrast, mContext.getString(R.string.pref_camera_hdr_contrast_default_entry));
        setDefaultEntryLabel(hdrGContrast, mContext.getString(R.string.pref_camera_hdr_globalcontrast_default_entry));
        setDefaultEntryLabel(hdrSaturation, mContext.getString(R.string.pref_camera_hdr_saturation_default_entry));
        setDefaultEntryLabel(hdrAntighost, "6");
        setDefaultEntryLabel(hdrUnderexpose, mContext.getString(R.string.pref_camera_hdr_underexposure_default));
        setDefaultEntryLabel(hdrUnderexpose, mContext.getString(R.string.pref_camera_hdr_underexposure_default));

        setDefaultEntryLabel(videoChannels, profile.audioChannels + "");
        // On one specific product from Lollipop on, an unset HDR shot time is seeded "0".
        if (Build.PRODUCT.equals("hammerhead") && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            SharedPreferences sharedPref = group.getSharedPreferences();
            String shotTime = sharedPref.getString("pref_hdr_shottime_key", null);
            if (shotTime == null) {
                hdrShotTime.setValue("0");
            }
        }

        final String CODEC_AMRNB = "AMR-NB";
        final String CODEC_AMRWB = "AMR-WB";
        final String CODEC_AAC = "AAC";
        final String CODEC_AACHE = "HE-AAC";
        final String CODEC_AACELD = "AAC-ELD";
        // The profile's audio codec id indexes this array, and ids beyond it get no label.
        // Example: audioCodec 3 shows "AAC".
        final String[] aCodecs = { "?", CODEC_AMRNB, CODEC_AMRWB, CODEC_AAC, CODEC_AACHE, CODEC_AACELD};
        if (profile.audioCodec < aCodecs.length) {
            setDefaultEntryLabel(audioCodec, aCodecs[profile.audioCodec]);
        }
        setDefaultEntryLabel(audioBitrate, profile.audioBitRate + "bps");
        // Hz divided by 1000 with integer division, so 44100 shows "44KHz".
        setDefaultEntryLabel(audioSamplerate, profile.audioSampleRate / 1000 + "KHz");

        final String CODEC_H263 = "H263";
        final String CODEC_H264 = "H264";
        final String CODEC_MPEG4 = "MPEG4";
        // Indexed by the profile's video codec id, e.g. 2 shows "H264"; larger ids leave the label
        // unchanged.
        final String[] vCodecs = { "?", CODEC_H263, CODEC_H264, CODEC_MPEG4 };
        if (profile.videoCodec < vCodecs.length) {
            setDefaultEntryLabel(videoCodec, vCodecs[profile.videoCodec]);
        }
        final String FMT_3GPP = "3GPP";
        final String FMT_MPEG4 = "MPEG4";
        final String FMT_AAC = "AAC_ADTS";
        final String FMT_AMR_NB = "AMR_NB";
        final String FMT_AMR_WB = "AMR_WB";
        // Indexed by the profile's file format id, e.g. 2 shows "MPEG4" and 6 shows "AAC_ADTS".
        final String[] fmts = {"?", FMT_3GPP, FMT_MPEG4, FMT_AMR_NB, FMT_AMR_WB, "??", FMT_AAC};
        if (profile.fileFormat < fmts.length) {
            setDefaultEntryLabel(videoFormat, fmts[profile.fileFormat]);
        }
        // Effects are used as both labels and values. On one board two effects are removed from
        // the returned list first. No reported list removes the preference.
        if (colorEffect != null) {
            List<String> supportedEffects = parameters.getSupportedColorEffects();
            String defValue = parameters.getColorEffect();
            if (supportedEffects != null) {
                if ("MAKO".equals(Build.BOARD)) {
                    supportedEffects.remove("blackboard");
                    supportedEffects.remove("whiteboard");
                }
                CharSequence[] values = supportedEffects
                        .toArray(new CharSequence[supportedEffects.size()]);
                colorEffect.setEntries(values);
                colorEffect.setEntryValues(values);
                if (colorEffect.getValue() == null) {
                    colorEffect.setValue(defValue);
                }
            }
            else {
                removePreference(group, "pref_camera_effect_key");
            }
        }
        // OIS modes come from a fixed list when FeatureFlags.hasOisModes is set, and from
        // "ois-values" otherwise. A missing or single-mode list removes the preference through
        // setEntriesOrRemove.
        if (CameraHolder.isCamera2() || FeatureFlags.hasOisModes()) {
            ListPreference oisPreference = group.findPreference("pref_camera_ois_key");
            if (oisPreference != null) {
                String oisModes = FeatureFlags.hasOisModes()
                        ? "preview-capture,capture,video,centering-only,centering-off"
                        : parameters.get("ois-values");
                List<String> all = oisModes == null ? null : Arrays.asList(oisModes.split(","));
                setEntriesOrRemove(group, oisPreference, all);
            }
            else {
                removePreference(group, "pref_camera_ois_key");
            }
        } else {
            removePreference(group, "pref_camera_ois_key");
        }
        if (FeatureFlags.noVideoHfr) {
            removePreference(group, "pref_camera_video_hfr_key");
        }

        // Offer all supported preview fps ranges, with a default entry first.
        if (fpsprev != null && fpsvid != null) {
            // Ranges are in thousandths of a frame per second, so 15000 means 15 fps.
            List<int[]> fpsList = parameters.getSupportedPreviewFpsRange();
            // A single 7-120.33 fps range is replaced by a set of fixed ranges
            if (fpsList.size() == 1 && fpsList.get(0)[0] == 7000 && fpsList.get(0)[1] == 120330) {
                // The reported wide range is kept last so it stays selectable next to the fixed
                // ones.
                List<int[]> fpsListAll = new ArrayList<int[]>();
                fpsListAll.add(new int[]{15000, 15000});
                fpsListAll.add(new int[]{15000, 30000});
                fpsListAll.add(new int[]{30000, 30000});
                fpsListAll.add(new int[]{60000, 60000});
                fpsListAll.add(new int[]{120000, 120000});
                fpsListAll.add(new int[]{7000, 120330});
                fpsList = fpsListAll;
            }
            // The fixed ranges are appended to whichever list is in use and may repeat ranges
            // already present.
            if (FeatureFlags.addFpsRanges) {
                fpsList.add(new int[]{15000, 15000});
                fpsList.add(new int[]{15000, 30000});
                fpsList.add(new int[]{30000, 30000});
                fpsList.add(new int[]{60000, 60000});
                fpsList.add(new int[]{120000, 120000});
            }
            // Entries and values are built as ";"-joined strings and split. A fixed range gets a
            // label like "30", a span "15-30", and a value like "15000,30000". Both lists start
            // with the default label and "Default". A single range offers no choice and removes
            // both preferences.
            if (fpsList != null && fpsList.size() > 1) {
                String entriesStr = this.defaultLabel;
                String entryValuesStr = "Default";
                for (int[] range : fpsList) {
                    String valueStr = range[0] == range[1] ? (range[0] / 1000)
                            + "" : (range[0] / 1000) + "-"
                            + (range[1] / 1000);
                    entriesStr = entriesStr + ";" + valueStr;
                    entryValuesStr = entryValuesStr + ";" + range[0] + "," + range[1];
                }
                entries = entriesStr.split(";");
                fpsprev.setEntries(entries);
                fpsvid.setEntries(entries);
                entryValues = entryValuesStr.split(";");
                fpsprev.setEntryValues(entryValues);
                fpsvid.setEntryValues(entryValues);
                // On Camera2, the video fps list continues from the same strings, so video gets
                // the preview ranges followed by the video ranges, while preview keeps the shorter
                // list.
                if (CameraHolder.isCamera2()) {
                    for (int[] range : ((Camera2ManagerImpl.Camera2Parameters) parameters).getVideoFpsRanges()) {
                        String valueStr = range[0] == range[1] ? (range[0] / 1000)
                                + "" : (range[0] / 1000 + "-"
                                + range[1] / 1000);
                        entriesStr = entriesStr + ";" + valueStr;
                        entryValuesStr = entryValuesStr + ";" + range[0]
                                + "," + range[1];
                    }
                    entries = entriesStr.split(";");
                    fpsvid.setEntries(entries);
                    entryValues = entryValuesStr.split(";");
                    fpsvid.setEntryValues(entryValues);
                }
            }
            else {
                removePreference(group, "pref_preview_framerate_key");
                removePreference(group, "pref_video_preview_framerate_key");
            }
        }

        // qcom burst mode
        if (CameraHolder.isCamera2() || !parameters.supportsBurst()) {
            // The burst option is removed on Camera2 and wherever supportsBurst is false.
            removePreference(group, "pref_qcburst_key");
        }
        // The value list tries three parameter names in order. The current value falls back to
        // "metering" on its own, so the list and the current value can come from different names.
        if (autoExposure != null) {
            String auto_values = parameters.get("auto-exposure-values");
            String auto_exposure = parameters.get("auto-exposure");
            if (auto_values == null) {
                auto_values = parameters.get("sony-metering-mode-values");
                auto_exposure = parameters.get("sony-metering-mode");
            }
            if (auto_values == null) {
                auto_values = parameters.get("metering-values");
            }
            if (auto_exposure == null) {
                auto_exposure = parameters.get("metering");
            }
            if (auto_values != null && auto_exposure != null) {
                Log.i("CameraSettings", auto_values);
                String[] auto_arr = auto_values.split(",");
                CharSequence[] auto_array = new CharSequence[auto_arr.length];
                for (int i = 0; i < auto_array.length; i++) {
                    // Labels turn "-" into spaces and capitalise the first letter, so
                    // "center-weighted" becomes "Center weighted"; the values keep the raw text.
                    String auto_name = auto_arr[i].toString().replace("-", " ");
                    auto_array[i] = auto_name.substring(0, 1).toUpperCase()
                            + auto_name.substring(1);
                }
                autoExposure.setEntries(auto_array);
                autoExposure.setEntryValues(auto_arr);
                autoExposure.onEntriesChanged();
                if (autoExposure.getValue() == null) {
                    autoExposure.setValue(auto_exposure);
                }

                enabledKeys.add("pref_camera_autoexposure_key");
            }
            else {
                removePreference(group, "pref_camera_autoexposure_key");
            }
        }

        if (parameters.getMaxNumDetectedFaces() == 0) {
            removePreference(group, "pref_facedetection_key");
        }
        if (parameters.get("fast-fps-mode") == null) {
            removePreference(group, "pref_video_frameskip_key");
        }
        if (!com.solronia.snap.ui.GLSupport.isAvailable) {
            removePreference(group, "pref_zebra_key");
            removePreference(group, "pref_camera_zebra_value_key");
        }
        if (parameters.get("lge-camera") == null) {
            removePreference(group, "pref_camera_lgcam_key");
        }
        // Generic feature toggles, each driven only by its parameter name and "-values" list.
        initPreferenceList(cameraFeatureKeys, cameraFeatureValues, group);
        initPreferenceList(videoFeatureKeys, videoFeatureValues, group);
        if (iso != null) {
            String isoValues = parameters.get("iso-values");
            if (isoValues == null) {
                isoValues = parameters.get("iso-speed-values");
            }
            // Labels drop "ISO" and "_" and show "auto" localised, e.g. "ISO100" becomes "100". An
            // unset value takes the first entry.
            if (isoValues != null && !"".equals(isoValues)) {
                String[] isoValuesArr = isoValues.split(",");
                iso.setEntryValues(isoValuesArr);
                CharSequence[] isoEntries = new CharSequence[isoValuesArr.length];
                for (int i = 0; i < isoValuesArr.length; i++) {
                    String isoValue = isoValuesArr[i].toString().replace("ISO", "").replace("_", "");
                    if ("auto".equals(isoValue)) {
                        isoValue = mContext.getResources().getString(R.string.auto);
                    }
                    isoEntries[i] = isoValue;
                }
                iso.setEntries(isoEntries);
                iso.onEntriesChanged();
                if (iso.getValue() == null) {
                    iso.setValueIndex(0);
                }
                enabledKeys.add("pref_camera_iso_key");
            }
            else {
                // Without any list, a camera whose current ISO is "auto" gets a fixed list from
                // auto to 800, with the raw values as labels. Otherwise the preference is removed.
                String iso_value = parameters.get("iso");
                if ("auto".equals(iso_value)) {
                    isoValues = "auto,100,200,400,800";
                    String[] isoValuesArr = isoValues.split(",");
                    iso.setEntryValues(isoValuesArr);
                    iso.setEntries(isoValuesArr);
                    enabledKeys.add("pref_camera_iso_key");
                }
                else {
                    removePreference(group, "pref_camera_iso_key");
                }
            }
        }
        // The allow-4K toggle is removed below API 19 (KitKat).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            removePreference(group, "pref_camera_allow4k");
        }
        // Quality ids are gathered from CamcorderProfile plus device-specific ids, then pruned
        // against the XML entries by setEntriesOrRemove, which also removes the preference when
        // one or fewer remain.
        if (videoQuality != null) {
            boolean allow4k = false;
            IconListPreference allow4kPref = (IconListPreference) group.findPreference("pref_camera_allow4k");
            if (allow4kPref != null && "on".equals(allow4kPref.getValue())) {
                allow4k = true;
            }
            // Update video quality options based on devices
            ArrayList<String> videoQualityList = new ArrayList<String>();

            // Order of additions: base or full list depending on the 4K toggle, device-specific
            // ids for camera 0, the extras from Lollipop on, and finally Camera2 pruning by
            // supported video sizes.
            if (BuildFlags.HAS_CAMCORDER_PROFILE) {
                if (allow4k) {
                    addVideoQualities(videoQualityList);
                }
                else {
                    addBaseVideoQualities(videoQualityList);
                }
                // Extra numbered ids for camera 0 on two product families.
                if (Build.PRODUCT.startsWith("hlte") || Build.PRODUCT.startsWith("klte")) {
                    if (cameraId == 0) {
                        videoQualityList.add(Integer.toString(10801));
                        videoQualityList.add(Integer.toString(10803));
                        videoQualityList.add(Integer.toString(10802));
                        videoQualityList.add(Integer.toString(10805));
                    }
                }
                // Three more ids for camera 0 on two devices, only from Lollipop on, with GL
                // support and Camera2.
                boolean is60fps = Build.BOARD.equals("hammerhead") || Build.PRODUCT.equals("volantis");
                if (is60fps && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        && com.solronia.snap.ui.GLSupport.isAvailable
                        && cameraId == 0 && CameraHolder.isCamera2()) {
                    videoQualityList.add(Integer.toString(10808));
                    videoQualityList.add(Integer.toString(10809));
                    videoQualityList.add(Integer.toString(10810));
                }
                if (Build.PRODUCT.startsWith("jflte") && cameraId == 0 && "on".equals(parameters.get("zsl"))) {
                    videoQualityList.add(Integer.toString(10804));
                }
                if (FeatureFlags.hasOisModes() && cameraId == 0) {
                    videoQualityList.add(Integer.toString(10806));
                    videoQualityList.add(Integer.toString(10807));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    addExtraVideoQualities(videoQualityList);
                }
                // On Camera2, 1080p (together with 10802) and 720p are dropped when the camera
                // does not list that frame size.
                if (CameraHolder.isCamera2()) {
                    List<CameraManager.CameraSize> sizes = parameters.getSupportedVideoSizes();
                    CameraManager.CameraSize size1080P = new CameraManager.CameraSize(1920, 1080);
                    CameraManager.CameraSize size720P = new CameraManager.CameraSize(1280, 720);
                    if (!sizes.contains(size1080P)) {
                        videoQualityList.remove(Integer.toString(CamcorderProfile.QUALITY_1080P));
                        videoQualityList.remove(Integer.toString(10802));
                    }
                    if (!sizes.contains(size720P)) {
                        videoQualityList.remove(Integer.toString(CamcorderProfile.QUALITY_720P));
                    }
                }
            } else {
                // Without profiles, HIGH is always offered, and LOW is added only when its frame
                // has fewer pixels than HIGH's.
                videoQualityList.add(Integer.toString(CamcorderProfile.QUALITY_HIGH));
                CamcorderProfile profilehigh = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
                CamcorderProfile profilelow = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW);
                if (profilehigh.videoFrameHeight * profilehigh.videoFrameWidth > profilelow.videoFrameHeight * profilelow.videoFrameWidth) {
                    videoQualityList.add(Integer.toString(CamcorderProfile.QUALITY_LOW));
                }
            }
            setEntriesOrRemove(group, videoQuality, videoQualityList);
        }

        if (antiBanding != null) {
            List<String> abAll = parameters.getSupportedAntibanding();
            setEntriesOrRemove(group, antiBanding, abAll);
        }

        // RAW options are removed when RAW is unsupported, or on the legacy API while ZSL is on;
        // && binds first, so the ZSL check applies only off Camera2.
        ListPreference zslPreference = group.findPreference("pref_camera_zsl_key");
        if (!parameters.supportsRaw()
                || !CameraHolder.isCamera2() && zslPreference != null && "on".equals(zslPreference.getValue())) {
            removePreference(group, "pref_raw_key");
            removePreference(group, "pref_bayer_key");
            removePreference(group, "pref_save_raw_jpeg_key");
        }
        // Camera2 keeps the raw-plus-jpeg option and drops the Bayer picker. The legacy API does
        // the reverse.
        if (CameraHolder.isCamera2()) {
            removePreference(group, "pref_bayer_key");
        }
        else {
            removePreference(group, "pref_save_raw_jpeg_key");
            if (parameters.supportsRaw()) {
                List<String> bayerList = new ArrayList<String>(6);
                List<String> bayerEntries = new ArrayList<String>(6);
                // Bayer patterns are matched by substring against "picture-format-values". The
                // stored value is the index into Dng.bayerPatternNames and the label is the name.
                // No match removes RAW as well. An unset value takes the first match.
                String picFormats = parameters.get("picture-format-values");
                if (picFormats != null) {
                    for (int i = 0; i < Dng.bayerPatternNames.length; i++) {
                        if (picFormats.contains(Dng.bayerPatternNames[i])) {
                            bayerList.add(String.valueOf(i));
                            bayerEntries.add(Dng.bayerPatternNames[i]);
                        }
                    }
                }
                if (bayerList.size() == 0) {
                    removePreference(group, "pref_bayer_key");
                    removePreference(group, "pref_raw_key");
                }
                else {
                    ListPreference bayerPref = group.findPreference("pref_bayer_key");
                    if (bayerPref != null) {
                        entries = bayerEntries
                                .toArray(new CharSequence[bayerEntries.size()]);
                        bayerPref.setEntries(entries);
                        entryValues = bayerList
                                .toArray(new CharSequence[bayerList.size()]);
                        bayerPref.setEntryValues(entryValues);
                        bayerPref.setDefaultValue(entryValues[0]);
                        if (bayerPref.getValue() == null) {
                            bayerPref.setValue(bayerList.get(0));
                        }
                    }
                }
            }
        }

        // Values are plain "WxH" strings, and labels add a megapixel tag, e.g. "13M 4:3
        // (4160x3120)". The legacy API puts a "Fast" value in front, labelled with the
        // fast-capture title, which applyPictureSize turns into the default size.
        if (pictureSize != null) {
            List<CameraManager.CameraSize> sizeAll = parameters.getSupportedPictureSizes();
            List<String> sizeList = formatSizes(sizeAll);
            CharSequence[] entryAll = sizeList
                    .toArray(new CharSequence[sizeList.size()]);
            CharSequence[] chars;
            if (CameraHolder.isCamera2()) {
                CharSequence[] entryBase = entryAll.clone();
                for (int i = 0; i < entryBase.length; i++) {
                    String extra = formatMegapixels(sizeAll.get(i));
                    if (!"".equals(extra)) {
                        entryBase[i] = extra + " (" + entryBase[i] + ")";
                    }
                }
                chars = entryBase;
            }
            else {
                //Add first item for default mode which will activate fastCapture mode
                CharSequence[] entryBase = new CharSequence[entryAll.length + 1];
                // Shifts every size down one slot, so slot i matches sizeAll index i-1. entryAll
                // is cloned from this array so the values stay plain while the labels get tags.
                for (int i = 1; i < entryBase.length; i++) {
                    entryBase[i] = entryAll[i - 1];
                }
                entryAll = entryBase.clone();
                entryAll[0] = "Fast";
                for (int i = 1; i < entryBase.length; i++) {
                    String extra = formatMegapixels(sizeAll.get(i - 1));
                    if (!"".equals(extra)) {
                        entryBase[i] = extra + " (" + entryBase[i] + ")";
                    }
                }
                entryBase[0] = mContext.getResources().getString(R.string.pref_camera_fastpic_title);
                chars = entryBase;
            }
            pictureSize.setEntries(chars);
            pictureSize.setEntryValues(entryAll);
            pictureSize.onEntriesChanged();
            // One entry or fewer offers no choice, so the preference is removed. Otherwise a
            // stored size that is no longer listed falls back to the first entry, which is "Fast"
            // on the legacy API.
            if (pictureSize.mEntries.length <= 1) {
                removePreference(group, pictureSize.mKey);
            }
            else {
                resetInvalidValue(pictureSize);
            }
        }
        // The locale override option is removed when the device language is English.
        if ("en".equals(Locale.getDefault().getLanguage())) {
            removePreference(group, "pref_locale_override_key");
        }
        if (whiteBalance != null) {
            List<String> whiteBalanceAll = parameters.getSupportedWhiteBalance();
            setEntriesOrRemove(group, whiteBalance, whiteBalanceAll);
        }
        if (sceneMode != null) {
            List<String> sceneModeAll = parameters.getSupportedSceneModes();
            setEntriesOrRemove(group, sceneMode, sceneModeAll);
        }
        // With no real flash choice, the charging sound option is removed as well.
        if (flashMode != null) {
            List<String> flashModeAll = parameters.getSupportedFlashModes();
            setEntriesOrRemove(group, flashMode, flashModeAll);
            if (flashModeAll == null || flashModeAll.size() <= 1) {
                removePreference(group, "pref_flash_charging_sound_key");
            }
        }

        if (videoFlash != null) {
            List<String> flashModeAll = parameters.getSupportedFlashModes();
            setEntriesOrRemove(group, videoFlash, flashModeAll);
        }

        // Focus mode joins the pickers only when it has a choice. The on-screen focus controls are
        // removed only in that case and only without focus areas, so a single focus mode keeps
        // them.
        if (focusMode != null) {
            List<String> focusModeAll = parameters.getSupportedFocusModes();
            setEntriesOrRemove(group, focusMode, focusModeAll);
            if (focusModeAll != null && focusModeAll.size() > 1) {
                enabledKeys.add("pref_camera_focusmode_key");
                if (parameters.getMaxNumFocusAreas() == 0) {
                    removePreference(group, "pref_onscreen_focus_area_key");
                    removePreference(group, "pref_onscreen_focus_area_icon_key");
                }
            }
        }

        if (videoFocusMode != null) {
            List<String> focusModeAll = parameters.getSupportedFocusModes();
            setEntriesOrRemove(group, videoFocusMode, focusModeAll);
        }
        // Photo and video exposure read the same compensation range from the camera.
        if (exposure != null) {
            initExposureEntries(group, exposure);
        }
        if (videoExposure != null) {
            initExposureEntries(group, videoExposure);
        }

        // Sharpness tries "sharpness" without removing, then "edge" with removal, so the
        // preference is dropped only when both fail. Luma below does the same with
        // "luma-adaptation" and then "brightness".
        boolean showSettings = false;
        if (sharpness != null) {
            showSettings = initRangeSetting(group, sharpness, "sharpness", false);
            if (!showSettings) {
                showSettings = initRangeSetting(group, sharpness, "edge", true);
            }
        }
        if (showSettings) {
            enabledKeys.add("pref_camera_sharpness_key");
        }

        showSettings = false;
        if (contrast != null) {
            showSettings = initRangeSetting(group, contrast, "contrast", true);
        }
        if (showSettings) {
            enabledKeys.add("pref_camera_contrast_key");
        }

        showSettings = false;
        // FeatureFlags.noSaturation and noLuma remove those preferences before any parameter is
        // read.
        if (saturation != null && !FeatureFlags.noSaturation) {
            showSettings = initRangeSetting(group, saturation, "saturation", true);
        }
        else {
            removePreference(group, "pref_camera_saturation_key");
        }
        if (showSettings) {
            enabledKeys.add("pref_camera_saturation_key");
        }

        showSettings = false;
        if (luma != null && !FeatureFlags.noLuma) {
            showSettings = initRangeSetting(group, luma, "luma-adaptation", false);
            if (!showSettings) {
                showSettings = initRangeSetting(group, luma, "brightness", true);
            }
        }
        else {
            removePreference(group, "pref_camera_luma_key");
        }
        if (showSettings) {
            enabledKeys.add("pref_camera_luma_key");
        }

        // Placed after every block that adds to enabledKeys, so the pickers offer all the kept
        // keys, filtered against their XML entries.
        setEntriesOrRemove(group, customIcon, enabledKeys);
        setEntriesOrRemove(group, customIcon1, enabledKeys);
        if (cameraIdPref != null) {
            initCameraIdEntries(group, cameraIdPref);
        }

        // The time-lapse interval keeps its inflated entries and only has an invalid stored value
        // reset. Without time-lapse support it is removed.
        if (videoTimeLapse != null) {
            if (BuildFlags.HAS_TIME_LAPSE) {
                resetInvalidValue(videoTimeLapse);
            }
            else {
                removePreference(group, videoTimeLapse.mKey);
            }
        }
    }

    /**
     * Inflates the camera preference XML and prunes it with initPreferences when parameters exist.
     * With null parameters the full group is returned, and enabledKeys and hasNeon keep their
     * earlier values.
     */
    public final PreferenceGroup inflatePreferences() {
        PreferenceInflater inflater = new PreferenceInflater(mContext);
        PreferenceGroup prefs = inflater.inflate(inflater.mContext.getResources().getXml(R.xml.camera_preferences));
        if (parameters != null) {
            initPreferences(prefs);
        }

        return prefs;
    }

}
