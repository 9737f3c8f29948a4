/*
 * Builds the camera's radial settings menu and drives the popups that open from it.
 * buildSettingsMenu places ring items at angles around a circle, attaches toggle actions to them,
 * and fills the four key lists that the tabbed more-settings popup shows. updateMenuReveal and
 * showMenuAt open and close that popup with circular reveal animations. Clicks from popups arrive
 * in onSettingClicked, which either runs an action directly or opens a single-setting popup in
 * currentPopup. Changes then pass through onPreferenceAction and onSettingChanged to the listener,
 * to an activity restart or to package-manager updates before the base class sees them, with
 * menuRevealPending and popupInvoked shared across all of these paths.
 */
package com.solronia.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.solronia.camera.ui.CameraUiHost;
import com.solronia.camera.ui.ListPrefSettingPopup;
import com.solronia.camera.ui.MenuItem2;
import com.solronia.camera.ui.MoreSettingPopup;
import com.solronia.camera.ui.MultiListPrefSettingPopup;
import com.solronia.camera.ui.RevealAnimator;
import com.solronia.camera.ui.RevealMenuView;
import com.solronia.camera.ui.TimeIntervalPopup;
import com.solronia.snap.common.BuildFlags;
import com.solronia.snap.filtershow.data.FilterStackDatabase;
import com.solronia.snap.util.FileDialog;
import com.solronia.snaptrial.R;

import java.util.Collections;
import java.util.List;

/**
 * In fact a surface/layer for handling many settings tasks
 */
public final class CameraSettingsMenu extends CameraSettingsBase implements
    ListPrefSettingPopup.ItemSelectedListener,
    MoreSettingPopup.SettingListener,
    MultiListPrefSettingPopup.MultiSettingListener,
    TimeIntervalPopup.IntervalSelectedListener {

	/**
	 * A quarter turn in radians. Every ring angle in buildSettingsMenu is a multiple of this value
	 * plus or minus slotSweep.
	 */
	private static float HALF_PI = (float)Math.PI / 2;

  private final String settingOffValue;

  /**
   * popupInvoked is true while currentPopup was opened with position -1, and it decides whether a
   * choice closes the popup or only restarts its timer. menuRevealPending is true while a menu or
   * popup is open or opening; showMenuAt treats true as "close on the next call".
   */
  boolean popupInvoked, menuRevealPending;
  /**
   * The menu that reveal gestures and showMenuAt animate. Whenever the more-settings popup is
   * created or shown it is assigned here.
   */
  RevealMenuView activeMenu;
  /**
   * The single-setting popup opened by onSettingClicked. While it is non-null, further clicks are
   * ignored and getActiveMenu returns it in place of activeMenu; buildSettingsMenu resets it to
   * null.
   */
  RevealMenuView currentPopup;
  PhotoModule photoModule;

  /**
   * Created lazily on first use. buildSettingsMenu clears it so the next use rebuilds it with the
   * freshly assigned key lists.
   */
  MoreSettingPopup moreSettingPopup;

  /**
   * Kept as fields, unlike the other ring items, so that updateIconStates can swap their icons
   * when the linked preference changes.
   */
  private MenuItem2 silentItem;
  private MenuItem2 fastmodeItem;
  private MenuItem2 stableItem;
  private MenuItem2 hdrItem;

  /**
   * Keys for the four tabs of the more-settings popup, handed over in the order main, video, HDR,
   * general. buildSettingsMenu fills them, so createMoreSettingPopup has to run after it.
   */
  private String[] mainMenuKeys;
  private String[] videoMenuKeys;
  private String[] hdrMenuKeys;
  private String[] generalKeys;

  /**
   * Built fresh on each click of the custom-settings entry. Each key in customMenuKeys is paired
   * with the value at the same index in customMenuValues.
   */
  private MultiListPrefSettingPopup customSettingPopup;
  private String[] customMenuKeys;
  private String[] customMenuValues;

  /**
   * Stores the module that every show and dismiss call goes through, and reads the localized "off"
   * value once.
   */
  public CameraSettingsMenu(final CameraActivity activity, final PhotoModule module,
      final CameraUiHost cameraUiHost) {
    super(activity, cameraUiHost);
    photoModule = module;
    settingOffValue = activity.getString(R.string.setting_off_value);
  }

  /**
   * Guards onSettingClicked against re-entry. It is set at the start of a click and cleared in a
   * finally block, so early returns and exceptions also release it.
   */
  private boolean menuBusy;

  /**
   * Reschedules the auto-close of the current popup 5000 ms from now. The pending callback is
   * removed first, so each interaction extends the timeout and callbacks never pile up. Nothing
   * happens when no popup is open.
   */
  private void restartHideTimer() {
    if (currentPopup != null) {
      currentPopup.removeCallbacks(hideMenuRunnable);
      currentPopup.postDelayed(hideMenuRunnable, 5000);
    }
  }

  /**
   * Fired by restartHideTimer. It closes the popup without reveal and clears the pending flag, so
   * the next showMenuAt opens the menu again rather than closing it.
   */
  Runnable hideMenuRunnable = new Runnable() {
    @Override
    public void run() {
      if (currentPopup != null) {
        photoModule.dismissPopup(false, true);
        menuRevealPending = false;
      }
    }
  };

  /**
   * Inflates a new popup on every call. The show-advanced switch is read as the literal "on", so
   * any other value hides advanced entries. The key arrays go in as tabs 0 to 3, which makes index
   * 3 the general tab used by onSettingChanged. preferenceGroup must contain
   * pref_show_advanced_key, because getValue is called on the lookup result without a null check.
   */
  private void createMoreSettingPopup() {
    final LayoutInflater inflater =
            (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    final boolean showAdvanced =
            "on".equals(preferenceGroup.findPreference("pref_show_advanced_key").getValue());

    final String keys[][] = {mainMenuKeys, videoMenuKeys, hdrMenuKeys, generalKeys};
    final MoreSettingPopup pop = (MoreSettingPopup) inflater.inflate(
            R.layout.more_setting_popup, null, false);
    pop.setSettingChangedListener(this);
    pop.setup(preferenceGroup, keys, showAdvanced);
    moreSettingPopup = pop;
    activeMenu = moreSettingPopup;
  }

  /**
   * Only comparisons are made with this value, so the square root is skipped. For example, (0,0)
   * to (3,4) gives 25.
   */
  static int squaredDistance(final int x1, final int y1, final int x2, final int y2) {
    return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
  }

  /**
   * phase is the gesture phase: 0 opens the menu with a zero radius, 2 follows the finger, and 3
   * is the release. Other values do nothing. x and y arrive in parent coordinates
   * and are made local to the menu first.
   */
  public void updateMenuReveal(float x, float y, final float value, final int phase) {
    // The first gesture creates the popup, and later gestures reuse the same view.
    if (moreSettingPopup == null) {
      createMoreSettingPopup();
      activeMenu = moreSettingPopup;
    }
    // Converts the finger to coordinates local to the menu. With the menu's left edge at 100 and
    // the finger at 250, the reveal centre is at 150.
    x -= activeMenu.getLeft();
    y -= activeMenu.getTop();
    // Phase 0 shows the popup at radius 0, so nothing is visible until phase 2 grows the circle.
    // Below API 17 the view uses a software layer while dragging and switches back to a hardware
    // layer before either release animation.
    if (phase == 0) {
      photoModule.showPopup(activeMenu, true);
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        activeMenu.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      activeMenu.setRevealCenter(x, y);
      activeMenu.setRevealRadius(0);
      activeMenu.setClipOutlines(true);
    } else if (phase == 2) {
      // The gesture can report a negative distance before the finger crosses the start point. It
      // is clamped so that, for example, -12 becomes a radius of 0.
      float val = value;
      if (val < 0) // before center - negative value - it happens!
        val = 0;
      activeMenu.setRevealCenter(x, y);
      activeMenu.setRevealRadius(val);
    } else if (phase == 3) {
      // On release the menu opens only when the radius has passed a third of its width, using
      // integer division. With a width of 900 the threshold is 300, so 350 opens the menu and 250
      // closes it.
      if (value > activeMenu.getWidth() / 3) {
        // go on with finger release animation
        final int finalWidth = Math.max(activeMenu.getWidth(), activeMenu.getHeight());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
          activeMenu.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        final Animator anim =
                RevealAnimator.createCircularReveal(activeMenu, (int) x, (int) y, value,
                        finalWidth);
        anim.start();
        menuRevealPending = true;
      } else {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
          activeMenu.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Below the threshold the circle shrinks from the current radius to 0. The popup is
        // dismissed and the pending flag cleared only when that animation ends, so the view stays
        // attached while it plays.
        final Animator anim =
                RevealAnimator.createCircularReveal(activeMenu, (int) x, (int) y, value, 0);
        anim.addListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(final Animator animation) {
            super.onAnimationEnd(animation);
            photoModule.dismissPopup(false, true);
            menuRevealPending = false;
          }
        });
        anim.start();

      }

    }
  }

  /**
   * Dispatches on the preference key. Action keys run and return without opening anything. Popup
   * keys assign currentPopup and fall through to the shared code below, which shows it and applies
   * the position -1 layout.
   */
  @Override
  public synchronized void onSettingClicked(final ListPreference pref, final int position) {
    if ((currentPopup != null) || (menuBusy))
      return;

    menuBusy = true;
    try {
      final LayoutInflater inflater =
              (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      final String key = pref.mKey;
      // The two restore keys close the menu and differ only in the argument passed to
      // resetSettings.
      if ("pref_restore_key".equals(key)) {
        photoModule.dismissPopup(false, true);
        photoModule.resetSettings(1);
        return;
      } else if ("pref_restore_current_key".equals(key)) {
        photoModule.dismissPopup(false, true);
        photoModule.resetSettings(6);
        return;
      } else if ("pref_save_settings_key".equals(key)) {
        // Saving only writes the settings out, and the menu stays open.
        SettingsFileManager.saveSettings(photoModule.activity.getApplicationContext());
        return;
      } else if ("pref_load_settings_key".equals(key)) {
        // The steps run in order: the file is loaded, preferences are reloaded, custom icons are
        // refreshed from the new values, settings are applied with -1, and finally the menu
        // closes.
        SettingsFileManager.loadSettings(photoModule.activity.getApplicationContext());
        photoModule.reloadPreferences();
        photoModule.settingsMenu.refreshCustomIcons();
        photoModule.applySettings(-1);
        photoModule.dismissPopup(false, true);
        return;
      } else if ("pref_custom_settings_key".equals(key)) {
        // On-screen icon keys come first, followed by the custom preference keys. For example, 3
        // icon keys and 5 custom keys give 8 entries, with custom key i at index 3+i. onScreenKeys
        // and cameraPrefKeys must be at least as long as the arrays they are paired with.
        photoModule.dismissPopup(true, true);
        customSettingPopup =
                (MultiListPrefSettingPopup) inflater.inflate(R.layout.multi_setting_popup,
                        null, false);
        customMenuKeys =
                new String[CameraSettings.customPrefKeys.length
                        + CameraSettings.onScreenIconKeys.length];
        customMenuValues =
                new String[CameraSettings.customPrefKeys.length + CameraSettings.onScreenIconKeys.length];
        for (int i = 0; i < CameraSettings.onScreenIconKeys.length; i++) {
          customMenuKeys[i] = CameraSettings.onScreenIconKeys[i];
          customMenuValues[i] = CameraSettings.onScreenKeys[i];
        }
        for (int i = 0; i < CameraSettings.customPrefKeys.length; i++) {
          customMenuKeys[CameraSettings.onScreenIconKeys.length + i] = CameraSettings.customPrefKeys[i];
          customMenuValues[CameraSettings.onScreenIconKeys.length + i] = CameraSettings.cameraPrefKeys[i];
        }

        customSettingPopup.setup(preferenceGroup, customMenuKeys, customMenuValues);
        customSettingPopup.setTitle(R.string.pref_custom_settings_title);
        customSettingPopup.setListener(this);
        // The popup is shown without a reveal and recorded as current. The early return skips the
        // shared position -1 handling below.
        photoModule.showPopup(customSettingPopup, false);
        menuRevealPending = true;
        currentPopup = customSettingPopup;
        return;
      } else if ("pref_camera_extra_params_key".equals(key)
              || "pref_video_extra_params_key".equals(key)) {
        // Opens a plain text dialog seeded with the current value. OK stores the text exactly as
        // typed and notifies the listener, while cancel changes nothing. currentPopup is not set,
        // so no popup counts as open.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(pref.title);
        final EditText input = new EditText(activity);
        input.setText(pref.getValue());
        builder.setView(input);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int whichButton) {

            final String value = input.getText().toString();
            pref.setValue(value);
            listener.onPreferenceChanged();
          }
        });

        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(final DialogInterface dialog, final int which) {
                    // cancelled...
                  }
                });
        builder.show();
        return;
      } else if ("pref_video_time_lapse_frame_interval_key".equals(key)) {
        // The cast requires this key to be backed by an IconListPreference. Unlike the action
        // keys, this branch does not return, so the shared code below shows the popup.
        final TimeIntervalPopup time =
                (TimeIntervalPopup) inflater.inflate(R.layout.time_interval_popup, null, false);
        time.setPreference((IconListPreference) pref);
        time.setSettingChangedListener(this);
        photoModule.dismissPopup(true, true);
        currentPopup = time;
      } else if ("pref_camera_panorama_key".equals(key)) {
        activity.launchPanorama();
        photoModule.dismissPopup(true, true);
        return;
      } else if ("pref_camera_storage_key".equals(key)) {
        // On API levels above 19 with the storage-access preference set to "on", a document-tree
        // picker is launched after every persisted URI grant has been released. Otherwise a folder
        // picker opens at the stored path. The request codes 1003 and 1002 let the activity's
        // result handling tell the two pickers apart.
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
                && ("on".equals(preferenceGroup.findPreference("pref_saf_key").getValue()))) {
          final Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
          i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                  | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                  | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
          final List<UriPermission> perms =
                  activity.getContentResolver().getPersistedUriPermissions();
          for (int j = 0; j < perms.size(); j++) {
            activity.getContentResolver().releasePersistableUriPermission(perms.get(j).getUri(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          }
          activity.startActivityForResult(i, 1003);
        } else {
          final Intent i = new Intent(activity, FileDialog.class);
          String startPath = pref.getValue();
          // "Default" is replaced by the parent directory of the public DCIM folder, so the picker
          // starts one level above it.
          if ("Default".equals(startPath)) {
            startPath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM).getParent().toString();
          }
          i.putExtra("START_PATH", startPath);
          activity.startActivityForResult(i, 1002);
        }
        photoModule.dismissPopup(true, true);
        return;
      } else {
        // Every remaining key gets a generic list popup for choosing one value.
        final ListPrefSettingPopup popup =
                (ListPrefSettingPopup) inflater.inflate(R.layout.list_pref_setting_popup, null,
                        false);

        // The choices are built as the resource entries first, then one entry per filterstack row.
        // For example, 4 resource entries and 2 rows give 6 choices, with the rows at indices 4
        // and 5. The entry-values array must be at least as long as the entries array.
        if ("pref_postprocessing_key".equals(key)) {
          final String[] coreEntries = activity.getResources().getStringArray(R.array.pref_postprocessing_entries);
          final String[] coreEntryValues = activity.getResources().getStringArray(R.array.pref_postprocessing_entryvalues);
          final FilterStackDatabase filterDB = new FilterStackDatabase(activity);
          final SQLiteDatabase db = filterDB.getReadableDatabase();
          db.beginTransaction();
          Cursor cursor = null;
          try {
            // The read happens inside a transaction, which is ended in the finally block together
            // with closing the cursor, whether or not the query throws.
            cursor = db.query("filterstack", new String[] { "_id",
                    "stack_id",
            "stack" }, null, null, null, null, null, null);
            if (cursor != null) {
              boolean row = cursor.moveToFirst();
              final int numProfiles = cursor.getCount() + coreEntries.length;
              final int numCoreProfiles = coreEntries.length;

              final CharSequence[] stackNames = new CharSequence[numProfiles];
              final CharSequence[] stackValues = new CharSequence[numProfiles];
              int i = 0;
              for (; i < numCoreProfiles; i++) {
                stackNames[i] = coreEntries[i];
                stackValues[i] = coreEntryValues[i];
              }
              for (; row; i++) {
                cursor.getInt(0);
                // A null stack_id gives a null name, and a null blob gives an empty value.
                // Non-null blobs are decoded with the platform default charset.
                final String stackDBName = cursor.isNull(1) ? null : cursor.getString(1);
                final byte[] bytes = cursor.isNull(2) ? null : cursor.getBlob(2);
                final String stackText = bytes == null ? "" : new String(bytes);
                stackNames[i] = stackDBName;
                stackValues[i] = stackText;
                row = cursor.moveToNext();
              }

              for(final CharSequence stackValue:stackValues) {
                Log.i("CAM_photocontrol", "Filter:" + stackValue);
              }

              // The preference's choices are replaced only when the query returned a cursor.
              // Otherwise it keeps its existing entries.
              pref.setEntries(stackNames);
              pref.setEntryValues(stackValues);
            }
            db.setTransactionSuccessful();
          } finally {
            if (cursor != null) {
              cursor.close();
            }
            db.endTransaction();
          }

          filterDB.close();
        }
        popup.setPreference(pref);
        popup.setSettingChangedListener(this);
        // Whatever menu is showing is closed first, and the new popup becomes current before the
        // shared code shows it.
        photoModule.dismissPopup(true, true);

        currentPopup = popup;

      }

      // A position of -1 marks a popup opened outside the settings menu. Such a popup stays open
      // after a choice, is pinned top-left, its list is narrowed to 3/4 width (400 becomes 300),
      // and it closes itself after 5 s.
      if (position == -1)
        popupInvoked = true;
      else
        popupInvoked = false;

      // The single-setting popup is shown without a reveal.
      photoModule.showPopup(currentPopup, false);

      if (position == -1) {
        final FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams) currentPopup.getLayoutParams();

        lp.gravity = Gravity.TOP | Gravity.LEFT;
        currentPopup.setLayoutParams(lp);

        final View list = currentPopup.findViewById(R.id.listpreflayout);
        final ViewGroup.LayoutParams listparams = list.getLayoutParams();

        final int displayRotation = activity.orientationManager.getDisplayRotation();

        Log.i("CAM_photocontrol", "Popup:" + listparams.width + "," + listparams.height + "," + displayRotation);
        // Integer arithmetic rounds down, so a width of 401 becomes 300.
        listparams.width = listparams.width * 3 / 4;

        list.setLayoutParams(listparams);
        restartHideTimer();
      }
      // Every path that reaches this point leaves a popup open, so showMenuAt's next call will
      // close it.
      menuRevealPending = true;
    }
    finally {
      menuBusy = false;
    }
  }

  @Override
  public void onKeysUpdated(final String... keys) {
    super.onKeysUpdated(keys);
  }

  /**
   * Stores the id as a decimal string, so camera 1 is stored as "1".
   */
  @Override
  protected void setCameraIdSetting(final int cameraId) {
    preferenceGroup.findPreference("pref_camera_id_key").setValue(String.valueOf(cameraId));
  }

  /**
   * Only indices 0 to 3 match the four tabs built in createMoreSettingPopup, and other values are
   * ignored. The popup is created if needed, shown with a reveal, and switched to the requested
   * tab.
   */
  public void showMoreSettingsPage(final int item) {
    if ((item >= 0) && (item <= 3)) {
      if (moreSettingPopup == null) {
        createMoreSettingPopup();
      }
      MoreSettingPopup pop = moreSettingPopup;
      photoModule.showPopup(pop, true);
      pop.setCurrentItem(item);
      menuRevealPending = true;
      activeMenu = pop;
    }
  }

  @Override
  public void onPreferenceAction(final ListPreference preference) {
    if ("pref_about_key".equals(preference.mKey)) {
      final String value = preference.getValue();
      if ("1".equals(value)) {
        photoModule.showAboutDialog();
      } else
        if ("0".equals(value)) {
          final Uri marketUri = Uri.parse("market://details?id=" + activity.getPackageName());
          final Intent marketIntent =
                  new Intent(Intent.ACTION_VIEW, marketUri);
          try {
            activity.startActivity(marketIntent);
          } catch (final ActivityNotFoundException e) {
            final Intent marketWebIntent = new Intent(Intent.ACTION_VIEW)
            .setData(Uri.parse("https://play.google.com/store/apps/details?id=com.solronia.snap"));
            try {
              activity.startActivity(marketWebIntent);
            } catch (final ActivityNotFoundException e2) {
              // in really unreal world situation when device doesn't have
              // browser installed
            }
          }
        } else {
          photoModule.showAboutDialog();
        }
    }
    // A popup opened from the settings menu closes after a choice. A pinned popup (popupInvoked)
    // stays open and gets a fresh 5 s timeout. onSettingChanged runs in both cases.
    if ((moreSettingPopup != null) || (currentPopup != null)) {
      if (!popupInvoked)
        photoModule.dismissPopup(true, true);
      else
        restartHideTimer();
    }

    onSettingChanged(preference);

  }

  @Override
  public void buildSettingsMenu(final PreferenceGroup preferenceScreen) {
    // Both popups are dropped so they are rebuilt with the key lists assigned at the end of this
    // method.
    super.buildSettingsMenu(preferenceScreen);

    moreSettingPopup = null;
    currentPopup = null;

    // slotSweep is a quarter of pi and is the angular width of each ring slot. Flash sits at pi/4,
    // exposure at 5pi/4, more at 3pi/4, and white balance or the large-screen settings item at
    // 7pi/4.
    final float slotSweep = HALF_PI / 2;

    // Ring items start with angle 0.0f, and setAngle gives them a slot. Later checks send any item
    // whose angle is still 0.0f into the more submenu.
    final MenuItem2 moremenuItem = createMenuItem(R.drawable.btn_menu_white_normal, activity.getString(R.string.pref_camera_more_settings));
    final MenuItem2 cameraIdItem = createMenuItem(R.drawable.ic_switch_photo_facing_holo_light,
            activity.getString(R.string.accessibility_camera_picker));
    final MenuItem2 panoramaItem = createMenuItem(R.drawable.ic_switch_pan, activity.getString(R.string.accessibility_switch_to_panorama));
    silentItem = createMenuItem(R.drawable.ic_settings_sound, activity.getString(R.string.pref_camera_silent_title));
    final MenuItem2 burstItem = createMenuItem(R.drawable.ic_burst, activity.getString(R.string.pref_camera_burst_title));
    final MenuItem2 timerItem = createMenuItem(R.drawable.ic_self_timer, activity.getString(R.string.pref_camera_timer_title));
    final MenuItem2 gridItem = createMenuItem(R.drawable.ic_settings_grid, activity.getString(R.string.pref_camera_grid_title));
    fastmodeItem = createMenuItem(R.drawable.ic_fastmode_off, activity.getString(R.string.pref_camera_fastpic_title));
    stableItem = createMenuItem(R.drawable.ic_stable, activity.getString(R.string.pref_camera_stable_title));
    hdrItem = createMenuItem(R.drawable.ic_hdr, activity.getString(R.string.pref_camera_scenemode_entry_hdr));
    final MenuItem2 horizonItem = createPreferenceMenuItem("pref_camera_horizon_key");

    final MenuItem2 settingsOthersMenuItem = createMenuItem(R.drawable.camsettings, activity.getString(R.string.pref_camera_settings_category));
    settingsOthersMenuItem.opensMenu  = true;
    final MenuItem2 cameraSettingsMenuItem = createMenuItem(R.drawable.ic_cam_settings, activity
        .getString(R.string.pref_camera_settings_category));

    addPreferenceItem("pref_camera_flashmode_key", HALF_PI - slotSweep, slotSweep);
    addPreferenceItem("pref_camera_exposure_key", 3 * HALF_PI - slotSweep, slotSweep);

    // Icons are synced with the current preference values before any item is placed.
    updateIconStates();

    moremenuItem.setAngle(HALF_PI + slotSweep, slotSweep);
    // Both custom-icon preferences must exist, because their values are read without null checks.
    final ListPreference customIcon0 = preferenceGroup.findPreference("pref_camera_customicon_key");
    final ListPreference customIcon1 = preferenceGroup.findPreference("pref_camera_customicon1_key");
    String custom = customIcon0.getValue();
    String custom1;
    float angle = 0;
    // angle for customizable icons
    for (int i = 0; i < 2; i++, custom = customIcon1.getValue(), angle = 2 * HALF_PI) {
            if ("pref_camera_fastpic_key".equals(custom)) {
          fastmodeItem.setAngle(angle, slotSweep);
          menuLayout.addItem(fastmodeItem);
        } else
            if ("pref_camera_silent_key".equals(custom)) {
              silentItem.setAngle(angle, slotSweep);
              menuLayout.addItem(silentItem);
            } else
                if ("pref_camera_burst_key".equals(custom)) {
                  burstItem.setAngle(angle, slotSweep);
                  menuLayout.addItem(burstItem);
                } else
                    if ("pref_camera_timer_key".equals(custom)) {
                      timerItem.setAngle(angle, slotSweep);
                      menuLayout.addItem(timerItem);
                    } else
                        if ("pref_camera_grid_key".equals(custom)) {
                          gridItem.setAngle(angle, slotSweep);
                          menuLayout.addItem(gridItem);
                        } else
                            if ("pref_camera_stable_key".equals(custom)) {
                              stableItem.setAngle(angle, slotSweep);
                              menuLayout.addItem(stableItem);
                            } else
                                if ("pref_camera_id_key".equals(custom)) {
                                  cameraIdItem.setAngle(angle, slotSweep);
                                  menuLayout.addItem(cameraIdItem);
                                } else
                                    if ("pref_camera_panorama_key".equals(custom)) {
                                      panoramaItem.setAngle(angle, slotSweep);
                                      menuLayout.addItem(panoramaItem);
                                    } else
                                        if (("settings".equals(custom))) {
                                          settingsOthersMenuItem.setAngle(angle, slotSweep);
                                          menuLayout.addItem(settingsOthersMenuItem);
                                        } else {
                                          addPreferenceItem(custom, angle, slotSweep);
                                        }
    }

    // The loop left custom holding the second value, so both are read again here. Picture size
    // goes into a submenu only when neither custom slot holds it: the more submenu on small
    // screens, or the camera settings item on large ones.
    custom = customIcon0.getValue();
    custom1 = customIcon1.getValue();
    if (!"pref_camera_picturesize_key".equals(custom)
            && !"pref_camera_picturesize_key".equals(custom1)) {
      final MenuItem2 sizes = createPreferenceMenuItem("pref_camera_picturesize_key");
      if (!CameraUiHost.isLargeScreen()) {
        moremenuItem.addItem(sizes);
      } else {
        cameraSettingsMenuItem.addItem(sizes);
      }
    }

    // Small screens put white balance directly at 7pi/4. Large screens put the camera settings
    // item there instead, holding each listed setting that is not already in a custom slot.
    if (!CameraUiHost.isLargeScreen()) {
      addPreferenceItem("pref_camera_whitebalance_key", 3 * HALF_PI + slotSweep, slotSweep);
    } else {
      final String[] settings = {
          "pref_camera_focusmode_key",
          "pref_camera_iso_key",
          "pref_raw_key",
          "pref_camera_saturation_key",
          "pref_camera_contrast_key",
          "pref_camera_metering_area_key",
          "pref_camera_luma_key",
          "pref_camera_sharpness_key",
          "pref_zebra_key",
          "pref_camera_clamp_key",
          "pref_camera_scenemode_key",
          "pref_camera_whitebalance_key",
      };
      for (final String setting : settings) {
        if (!setting.equals(custom) && !setting.equals(custom1))
          cameraSettingsMenuItem.addItem(createPreferenceMenuItem(setting));
      }
      cameraSettingsMenuItem.setAngle(3 * HALF_PI + slotSweep, slotSweep);
      menuLayout.addItem(cameraSettingsMenuItem);
    }

    // second level
    if (burstItem.angle == 0.0f) {
      moremenuItem.addItem(burstItem);
    }
    if (silentItem.angle == 0.0f) {
      moremenuItem.addItem(silentItem);
    }
    // The camera switcher is offered only when the camera id preference exists.
    if ((preferenceScreen.findPreference("pref_camera_id_key") != null) && (cameraIdItem.angle == 0.0f))
      moremenuItem.addItem(cameraIdItem);

    settingsOthersMenuItem.action = new MenuItem2.MenuItemAction() {
      @Override
      public void onSelected() {
        // Opens the more-settings menu as if touched at the centre of the ring layout.
        showMenuAt(menuLayout.getWidth() / 2, menuLayout.getHeight() / 2);
      }
    };

    if (stableItem.angle == 0.0f) {
      moremenuItem.addItem(stableItem);
    }
    // If no custom slot took the settings item, it gets angle 3pi/2. It joins the ring on small
    // screens and the more submenu on large ones.
    if (settingsOthersMenuItem.angle == 0.0f) {
      settingsOthersMenuItem.setAngle(3 * HALF_PI, slotSweep);
      if (!CameraUiHost.isLargeScreen())
        menuLayout.addItem(settingsOthersMenuItem);
      else {
        moremenuItem.addItem(settingsOthersMenuItem);
      }
    }
    // Panorama appears only when the build flag allows it and no custom slot already holds it.
    if (BuildFlags.PANORAMA_SUPPORTED && (panoramaItem.angle == 0.0f))
      moremenuItem.addItem(panoramaItem);
    if (timerItem.angle == 0.0f)
      moremenuItem.addItem(timerItem);

    // setting actions
    fastmodeItem.action = new MenuItem2.MenuItemAction() {
      @Override
      public void onSelected() {
        final ListPreference pref = preferenceGroup.findPreference("pref_camera_picturesize_key");
        if (pref != null) {
          final String fastMode = pref.getValue();
          Log.i("CAM_photocontrol", "fastmode="+fastMode);
          if ("Fast".equals(fastMode)) {
            final CharSequence entryValues[] = pref.entryValues;
            String defstr;
            if (entryValues[1].length() > entryValues[entryValues.length - 1].length()) {
              defstr = entryValues[1].toString();
            } else {
              defstr = entryValues[entryValues.length - 1].toString();
            }
            Log.i("CAM_photocontrol", "defstr="+defstr);
            if (defstr != null)
              pref.setValue(defstr);
          } else {
            pref.setValue("Fast");
          }
          updateIconStates();
          onSettingChanged(pref);
        }
      }
    };

    // Any non-null value other than "off" becomes "off", and null or "off" becomes "on". The log
    // line shows the value before the toggle.
    gridItem.action = new MenuItem2.MenuItemAction() {
      @Override
      public void onSelected() {
        final ListPreference pref = preferenceGroup.findPreference("pref_camera_grid_key");
        final String value = pref.getValue();
        if ((value != null) && (!"off".equals(value)))
          pref.setValue("off");
        else {
          pref.setValue("on");
        }

        Log.i("CAM_photocontrol", "grid="+value);
        onSettingChanged(pref);
      }
    };

    // Uses the same on/off toggle as the grid item. findPreference must not return null here.
    stableItem.action = new MenuItem2.MenuItemAction() {
      @Override
      public void onSelected() {
        final ListPreference pref = preferenceGroup.findPreference("pref_camera_stable_key");
        final String value = pref.getValue();
        if ((value != null) && (!"off".equals(value)))
          pref.setValue("off");
        else {
          pref.setValue("on");
        }

        Log.i("CAM_photocontrol", "stable="+value);
        onSettingChanged(pref);
      }
    };

    // Toggles between no delay and the remembered delay. onSettingChanged copies every non-zero
    // choice into the default key, so picking 5, tapping (giving 0), and tapping again restores 5.
    timerItem.action = new MenuItem2.MenuItemAction() {
      @Override
      public void onSelected() {
        final ListPreference pref = preferenceGroup.findPreference("pref_camera_timer_key");
        if (pref != null) {
          final String timer = pref.getValue();
          if ("0".equals(timer)) {
            final String saved = preferenceGroup.findPreference("pref_camera_timer_default_key").getValue();
            pref.setValue(saved);
          } else
            pref.setValue("0");
          onSettingChanged(pref);

        }
      }
    };

    // Index 0 becomes 1, and any other index, including -1 for an unknown value, becomes 0.
    burstItem.action = new MenuItem2.MenuItemAction() {
      @Override
      public void onSelected() {
        final ListPreference pref = preferenceGroup.findPreference("pref_camera_burst_key");
        if (pref != null) {
          final int index = pref.findIndexOfValue(pref.getValue());
          final int next = index == 0 ? 1 : 0;
          pref.setValueIndex(next);
          onSettingChanged(pref);
        }
      }
    };

    // Moves to the next camera id and wraps around. With 3 ids at index 2 the result is index 0,
    // and an unknown value (-1) also gives 0. Entry values must parse as integers. The switch goes
    // through the listener without setting the preference here.
    cameraIdItem.action = new MenuItem2.MenuItemAction() {
      @Override
      public void onSelected() {
        final ListPreference pref = preferenceGroup.findPreference("pref_camera_id_key");
        if (pref != null) {
          final int index = pref.findIndexOfValue(pref.getValue());

          final CharSequence[] cameraIds = pref.entryValues;

          final int newIndex = (index + 1) % cameraIds.length;

          final int newCameraId = Integer.parseInt((String)cameraIds[newIndex]);
          listener.switchCamera(newCameraId);
        }
      }
    };

    // (index + 1) % 2 maps 0 to 1, 1 to 0, and -1 to 0, so only the first two entries are ever
    // chosen.
    silentItem.action = new MenuItem2.MenuItemAction() {
      @Override
      public void onSelected() {
        final ListPreference pref = preferenceGroup.findPreference("pref_camera_silent_key");
        if (pref != null) {
          final int index = pref.findIndexOfValue(pref.getValue());
          final int next = (index + 1) % 2;
          pref.setValueIndex(next);
          updateIconStates();
          onSettingChanged(pref);
        }
      }
    };

    panoramaItem.action = new MenuItem2.MenuItemAction() {

      @Override
      public void onSelected() {
        activity.launchPanorama();
      }
    };

    // The horizon item goes into the more submenu unless a custom slot holds it.
    if (!"pref_camera_horizon_key".equals(custom) &&
            !"pref_camera_horizon_key".equals(custom1))
      moremenuItem.addItem(horizonItem);

    // The pi/2 slot goes to an HDR toggle when that preference exists, and grid then goes into the
    // more submenu if it is not placed. Otherwise sharpness is tried there. If addPreferenceItem
    // reports false, grid takes the slot; if not, grid goes into the more submenu.
    if (preferenceScreen.findPreference("pref_camera_hdr_key") != null) {
      hdrItem.setAngle(HALF_PI, slotSweep);
      hdrItem.action = new MenuItem2.MenuItemAction() {
        @Override
        public void onSelected() {
          final ListPreference pref = preferenceGroup.findPreference("pref_camera_hdr_key");
          if (pref != null) {
            final int index = pref.findIndexOfValue(pref.getValue());
            final int next = (index + 1) % 2;
            pref.setValueIndex(next);
            updateIconStates();
            onSettingChanged(pref);
          }
        }
      };

      menuLayout.addItem(hdrItem);
      if (gridItem.angle == 0.0f) {
        moremenuItem.addItem(gridItem);
      }
    } else
      if (!addPreferenceItem("pref_camera_sharpness_key", HALF_PI, slotSweep)) {
        gridItem.setAngle(HALF_PI, slotSweep);
        menuLayout.addItem(gridItem);
      } else {
        moremenuItem.addItem(gridItem);
      }

    // The more item is added last, after all its submenu entries have been attached.
    menuLayout.addItem(moremenuItem);

    // Main-tab keys in the order passed to MoreSettingPopup.setup. All four lists end with
    // pref_about_key.
    mainMenuKeys = new String[]
        { "pref_camera_picturesize_key",
            "pref_crop16x9_key",
            "pref_camera_scenemode_key",
            "pref_camera_timer_key",
            "pref_camera_burst_key",
            "pref_camera_focusmode_key",
            "pref_camera_flashmode_key",
            "pref_chromaflash_key",
            "pref_camera_exposure_key",
            "pref_camera_bracketing_key",
            "pref_exposurelocking_key",
            "pref_camera_whitebalance_key",
            "pref_camera_focustime_key",
            "pref_camera_touchsnap_key",
            "pref_camera_recordlocation_key",
            "pref_camera_jpegquality_key",
            "pref_raw_key",
            "pref_save_raw_jpeg_key",
            "pref_bayer_key",
            "pref_camera_effect_key",
            "pref_postprocessing_key",
            "pref_zebra_key",
            "pref_camera_zebra_value_key",
            "pref_camera_autoexposure_key",
            "pref_camera_metering_area_key",
            "pref_camera_iso_key",
            "pref_shutter_key",
            "pref_lowlight_key",
            "pref_lowlight_frames_key",
            "pref_autolowlight_key",
            "pref_camera_antibanding_key",
            "pref_camera_scenedetect_key",
            "pref_preview_framerate_key",
            "pref_camera_preview_size_key",
            "pref_seccam_key",
            "pref_camera_lgcam_key",
            "pref_camera_zsl_key",
            "pref_camera_denoise_key",
            "pref_mce_key",
            "pref_camera_ois_key",
            "pref_camera_lensshade_key",
            "pref_camera_rt_hdr_key",
            "pref_camera_redeye_key",
            "pref_camera_luma_key",
            "pref_camera_contrast_key",
            "pref_camera_saturation_key",
            "pref_camera_sharpness_key",
            "pref_facedetection_key",
            "pref_camera_extra_params_key",
            "pref_about_key"
        };

    // HDR-tab keys.
    hdrMenuKeys = new String[]
        {
            "pref_camera_hdr_frames_key",
            "pref_qcburst_key",
            "pref_camera_hdr_contrast_key",
            "pref_camera_hdr_globalcontrast_key",
            "pref_camera_hdr_exposure_key",
            "pref_camera_hdr_underexposure_key",
            "pref_camera_hdr_saturation_key",
            "pref_camera_hdr_antighost_key",
            "pref_camera_hdr_editor_key",
            "pref_camera_hdr_intermediates_key",
            "pref_camera_hdr_refocus_key",
            "pref_hdr_shottime_key",
            "pref_about_key" };

    // Video-tab keys, including the time-lapse and extra-params keys that onSettingClicked handles
    // specially.
    videoMenuKeys = new String[]
        { "pref_video_quality_key",
            "pref_camera_video_focusmode_key",
            "pref_camera_video_flashmode_key",
            "pref_video_exposure_key",
            "pref_video_pause_key",
            "pref_video_snapshot_key",
            "pref_camera_full_snapshot_key",
            "pref_video_preview_framerate_key",
            "pref_video_stabilization_key",
            "pref_video_time_lapse_frame_interval_key",
            "pref_video_framerate_key",
            "pref_video_audio_source_key",
            "pref_audio_channels_key",
            "pref_audio_codec_key",
            "pref_audio_bitrate_key",
            "pref_audio_samplerate_key",
            "pref_video_bitrate_key",
            "pref_video_codec_key",
            "pref_video_format_key",
            "pref_camera_video_size_key",
            "pref_camera_video_preview_size_key",
            "pref_camera_preview_format_key",
            "pref_video_frameskip_key",
            "pref_camera_allow4k",
            "pref_maxvideosize_key",
            "pref_splitvideo_key",
            "pref_camera_video_hfr_key",
            "pref_video_fr_override_key",
            "pref_video_slowmo_speed_key",
            "pref_video_full_brightness_key",
            "pref_video_extra_params_key",
            "pref_about_key"
        };

    // General-tab keys. The save, load and restore entries here are the ones onSettingClicked runs
    // as actions instead of opening a list.
    generalKeys = new String[]
        { "pref_pasm_key",
            "pref_theme",
            "pref_show_advanced_key",
            "pref_camera_storage_key",
            "pref_append_dcim_key",
            "pref_mediastore_key",
            "pref_saf_key",
            "pref_camera_silent_key",
            "pref_flash_charging_sound_key",
            "pref_camera_volbtns_key",
            "pref_camera_clamp_key",
            "pref_camera_ghost_key",
            "pref_camera_full_brightness_key",
            "pref_disable_long_press_key",
            "pref_camera_newui_key",
            "pref_focus_animation_key",
            "pref_camera_horizon_key",
            "pref_camera_horizon_adjust_key",
            "pref_camera_grid_key",
            "pref_camera_stable_key",
            "pref_camera_stable_sensitivity",
            "pref_focus_assist_key",
            "pref_onscreen_metering_area_key",
            "pref_onscreen_focus_area_key",
            "pref_camera_old_icon_key",
            "pref_disable_gallery_key",
            "pref_gles20_key",
            "pref_camera2_key",
            "pref_camera_customicon_key",
            "pref_camera_customicon1_key",
            "pref_rotation_policy_key",
            "pref_capture_animation_key",
            "pref_iconanimation_key",
            "pref_locale_override_key",
            "pref_custom_settings_key",
            "pref_altname_key",
            "pref_pasm_vibrate_key",
            "pref_timestamp",
            "pref_selfie_flash_key",
            "pref_save_settings_key",
            "pref_load_settings_key",
            "pref_restore_key",
            "pref_restore_current_key",
            "pref_about_key"
        };
    // Sorts the ring items by MenuItem2's own ordering once all of them have been added.
    Collections.sort(menuLayout.items);
  }

  @Override
  public void onSettingChanged(final ListPreference pref) {

    // Steps run in order, and the restart keys return early, so the base class is not called for
    // them.
    final String key = pref.mKey;
    Log.i("CAM_photocontrol", "onSettingChanged:"+key);

    // Changes to these keys ask the listener to rebuild the on-screen layout, except while a
    // pinned popup is open.
    String[] layoutKeys ={
        "pref_camera_customicon1_key", "pref_camera_customicon_key",
        "pref_video_quality_key", "pref_camera_scenemode_key", "pref_camera_focusmode_key"};

    for (final String layoutKey:layoutKeys) {
      if (layoutKey.equals(key)) {
        if (!popupInvoked) {
          listener.onMenuLayoutChanged();
        }
      }
    }

    // Icon preferences with more than two entries get their label recomputed after every change.
    if ((pref instanceof IconListPreference)
            && (pref.mEntries.length > 2)) {
      // update icon for IconListPreferences with more than two entries
      setDefaultEntryLabel((IconListPreference) pref);
    }
    // Every non-zero timer value is copied to the default key, which the timer ring item restores
    // from.
    if ("pref_camera_timer_key".equals(key)) {
      final String value = pref.getValue();
      if (!"0".equals(value)) {
        final ListPreference saved = preferenceGroup.findPreference("pref_camera_timer_default_key");
        saved.setValue(value);
      }
    }
    if ("pref_camera2_key".equals(key)) {
      PhotoModule.resetCamera();
    }

    // These keys restart the activity and return at once, so the steps below and the base handler
    // are skipped. The camera2 key has already reset the camera above.
    final String[] uibuilders = {
        "pref_seccam_key", "pref_gles20_key", "pref_camera_allow4k",
        "pref_rotation_policy_key", "pref_camera_newui_key", "pref_camera_zsl_key", "pref_theme", "pref_locale_override_key",
        "pref_camera2_key", "pref_pasm_key" };
    for (final String uibuilder:uibuilders) {
      if (uibuilder.equals(key)) {
        activity.recreate();
        return;
      }
    }

    if ("pref_altname_key".equals(key)) {
      AltNameUpdater.update(activity.getApplication());
    }

    // Rebuilds the popup so the advanced switch takes effect, then reopens it on tab 3, the
    // general tab that holds this switch.
    if ("pref_show_advanced_key".equals(key)) {
      photoModule.dismissPopup(true, true);
      createMoreSettingPopup();
      final MoreSettingPopup pop = moreSettingPopup;
      photoModule.showPopup(pop, true);
      pop.setCurrentItem(3);
      menuRevealPending = true;
      activeMenu = pop;
    }

    if ("pref_disable_gallery_key".equals(key)){
      // "on" disables the gallery component, and any other value enables it. DONT_KILL_APP keeps
      // the running process alive.
      final boolean disabled = "on".equals(pref.getValue());
      activity.getPackageManager().setComponentEnabledSetting (
          new ComponentName(activity, "com.solronia.snap.app.Gallery"),
          disabled ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
              : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
          PackageManager.DONT_KILL_APP);
    }

    if ("pref_camera_old_icon_key".equals(key)){
      // The value is an index into the aliases. Exactly the alias at that index is enabled and all
      // others are disabled, for example "2" leaves only the third alias enabled. The activity is
      // then recreated, and unlike the keys above, this still reaches the base handler.
      final int activeEntry = Integer.parseInt(pref.getValue());
      final PackageManager packageManager = activity.getPackageManager();
      final String launcherAliases[] = {
          "com.solronia.camera.CameraLauncher",
          "com.solronia.camera.CameraLauncher40",
          "com.solronia.camera.CameraLauncher43",
          "com.solronia.camera.CameraLauncher44",
          "com.solronia.camera.CameraLauncherOld"};
      for (int i = 0; i < launcherAliases.length; i++) {
        packageManager.setComponentEnabledSetting (
            new ComponentName(activity, launcherAliases[i]),
            i == activeEntry ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP);
      }
      activity.recreate();
    }

    super.onSettingChanged(pref);
  }

  /**
   * Can run before buildSettingsMenu assigns the items, so each one is checked for null. Each icon
   * shows the on or off state by comparing against the literal "on", or "Fast" for picture size.
   */
  public void updateIconStates() {
    if (preferenceGroup != null) {
      if (silentItem != null) {
        final String value = preferenceGroup.findPreference("pref_camera_silent_key").getValue();
        if ("on".equals(value))
          silentItem.setIcon(activity, R.drawable.ic_settings_sound_off);
        else
          silentItem.setIcon(activity, R.drawable.ic_settings_sound);
      }
      if (fastmodeItem != null) {
        final String value = preferenceGroup.findPreference("pref_camera_picturesize_key").getValue();
        if ("Fast".equals(value))
          fastmodeItem.setIcon(activity, R.drawable.ic_fastmode_on);
        else
          fastmodeItem.setIcon(activity, R.drawable.ic_fastmode_off);
      }
      if (hdrItem != null) {
        final String value = preferenceGroup.findPreference("pref_camera_hdr_key").getValue();
        if ("on".equals(value))
          hdrItem.setIcon(activity, R.drawable.ic_hdr);
        else
          hdrItem.setIcon(activity, R.drawable.ic_hdr_off);
      }
      if (stableItem != null) {
        final String value = preferenceGroup.findPreference("pref_camera_stable_key").getValue();
        if ("on".equals(value))
          stableItem.setIcon(activity, R.drawable.ic_stable);
        else
          stableItem.setIcon(activity, R.drawable.ic_nostable);
      }
    }

  }

  @Override
  public void refreshCustomIcons() {
    super.refreshCustomIcons();
    // After the base refresh, each icon preference's label is recomputed as well.
    for (IconListPreference pref:iconPreferences)
      setDefaultEntryLabel(pref);
  }

  /**
   * An open single-setting popup takes precedence over the more-settings menu.
   */
  public RevealMenuView getActiveMenu() {
    if (currentPopup != null) {
      return currentPopup;
    }
    return activeMenu;
  }

  /**
   * Toggles the menu. If it is open or opening, it shrinks from full size to 0 and is dismissed.
   * If it is closed, it opens only when showPopup returns true. The animation centre is the view
   * corner nearest the touch, found by comparing squared distances. Ties fall through to later
   * branches, and the bottom-right corner is the final fallback.
   */
  public synchronized void showMenuAt(int x, int y) {
    final Display display = activity.getWindowManager()
        .getDefaultDisplay();
    final int displayRotation = activity.orientationManager.getDisplayRotation();

    final int width = display.getWidth();

    int finalWidth = width;
    int xfin = 0, yfin = 0;

    if (moreSettingPopup == null) {
      createMoreSettingPopup();
      activeMenu = moreSettingPopup;
    }

    if (menuRevealPending || (photoModule.showPopup(activeMenu, true))) {
      final RevealMenuView view = getActiveMenu();

      Log.i("CAM_photocontrol", "showMenu0:" + view.getLeft() + "," + view.getRight() + ","
        + view.getTop() + "," + view.getBottom() + "," + displayRotation +
        "," + x + "," + y);

        // A width of 0 means the view has no layout yet. In that case the touch point becomes the
        // centre and the radius falls back to the display width.
        if (view.getWidth() != 0) {
          final int[] distances = { squaredDistance(view.getLeft(), view.getTop(), x, y),
              squaredDistance(view.getLeft(), view.getBottom(), x, y),
              squaredDistance(view.getRight(), view.getTop(), x, y),
              squaredDistance(view.getRight(), view.getBottom(), x, y) };
          // If the top-left corner is nearest, the centre moves to the right edge when display
          // rotation is 0 and stays at the left edge otherwise. The bottom-left case uses (0,
          // height), top-right uses (width, 0), and the remaining case uses (width, height).
          if ((distances[0] < distances[1]) && (distances[0] < distances[2]) && (distances[0] < distances[3])) {
            if(displayRotation==0) {
              xfin = view.getWidth();
            }
            else
              xfin = 0;
          } else
              if ((distances[1] < distances[2]) && (distances[1] < distances[3])) {
                yfin = view.getHeight();
              } else
                  if (distances[2] < distances[3]) {
                    xfin = view.getWidth();
                  } else {
                    xfin = view.getWidth();
                    yfin = view.getHeight();
                  }
          // The radius is the view's diagonal, so a 600x800 view gives 1000, enough to cover it
          // from any corner.
          finalWidth = (int) Math.hypot(view.getWidth(), view.getHeight());
        } else {
          xfin = x; yfin = y;
        }
        if (menuRevealPending) {
          // go on with finger release animation
          final Animator anim =
              RevealAnimator.createCircularReveal(view, xfin, yfin, finalWidth, 0);
          anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
              super.onAnimationEnd(animation);
              photoModule.dismissPopup(false, true);
              menuRevealPending = false;
            }
          });
          anim.start();
        } else {
          Log.i("CAM_photocontrol", "showMenu1:"+xfin+","+yfin+","+displayRotation);
          // When opening, the view stays invisible until the posted runnable runs after layout.
          // The runnable recomputes the corner and diagonal from the measured view, grows the
          // circle from 0, makes the menu visible and marks it pending.
          view.setVisibility(View.INVISIBLE);
          view.post(new Runnable() {
            @Override
            public void run() {
              int lxfin = x;
              int lyfin = y;
              int lfinalWidth = display.getWidth();
              if (view.getWidth() != 0) {
                final int[] distances = { squaredDistance(view.getLeft(), view.getTop(), x, y),
                    squaredDistance(view.getLeft(), view.getBottom(), x, y),
                    squaredDistance(view.getRight(), view.getTop(), x, y),
                    squaredDistance(view.getRight(), view.getBottom(), x, y) };
                if ((distances[0] < distances[1]) && (distances[0] < distances[2]) && (distances[0] < distances[3])) {
                  lyfin = 0;
                  if(displayRotation==0) {
                    lxfin = view.getWidth();
                  }
                  else
                    lxfin = 0;
                } else
                    if ((distances[1] < distances[2]) && (distances[1] < distances[3])) {
                      lxfin = 0;
                      lyfin = view.getHeight();
                    } else
                        if (distances[2] < distances[3]) {
                          lyfin = 0;
                          lxfin = view.getWidth();
                        } else {
                          lxfin = view.getWidth();
                          lyfin = view.getHeight();
                        }
                lfinalWidth = (int) Math.hypot(view.getWidth(), view.getHeight());
              }

              final Animator anim =
                  RevealAnimator.createCircularReveal(view, lxfin, lyfin, 0, lfinalWidth);
              activeMenu.setAlpha(1.0f);
              activeMenu.setVisibility(View.VISIBLE);
              anim.start();
              menuRevealPending = true;
            }
          });
        }
    }
  }

}
