/*
 * Drives HDRActivity and HdrService on three synthetic exposures of one scene. It checks that the
 * merged picture keeps stripe detail at both ends of the scene, that the editor's slider, drag and
 * preview button act on it, and that apply or cancel save the result and delete or keep the source
 * media entries. setUp writes the frames as JPEGs and inserts one MediaStore row per frame, and
 * their uris reach the activity through its intent. AsyncTask work goes to a paused executor, so
 * nothing runs in the background until settle drains it, and every step that starts work must call
 * settle before it checks anything. A last test calls the native merge directly to check base
 * frame and anti-ghosting.
 */
package com.solronia.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solronia.snaptrial.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HDRActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds AsyncTask work until settle runs it, so results arrive at points the test chooses.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    /**
     * Filled in setUp in exposure order: under, over and normal.
     */
    private String[] paths = new String[3];
    private String[] uris = new String[3];

    @Before
    public void setUp() throws Exception {
        // This must happen before any activity starts, or its tasks would go to the default
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        CameraStorage.configureStorage(app, temp.newFolder("saved").getPath(), "off", "off");
        // One scene, from 1/128 to 4 times white, with stripes of half its light, taken under,
        // over and at normal exposure
        double[] exposures = {0.25, 4, 1};
        for (int f = 0; f < 3; f++) {
            int[] pixels = new int[320 * 240];
            for (int p = 0; p < pixels.length; p++) {
                // The light rises from 2^-7 = 1/128 at column 0 to 2^2 = 4 at column 319, and
                // every other band of 8 rows gets half of it.
                double light = Math.pow(2, -7 + 9.0 * (p % 320) / 319) * ((p / 320 / 8) % 2 == 0 ? 1 : 0.5);
                // Exposure scales the light, which clips at 1 and is then gamma encoded. At column
                // 319 the under frame gives 255 and 186 for its two bands, while the normal frame
                // clips both bands to 255.
                int v = (int) Math.round(255 * Math.pow(Math.min(1, light * exposures[f]), 1 / 2.2));
                // Multiplying v by 0x10101 puts the same byte in red, green and blue.
                pixels[p] = 0xFF000000 | v * 0x10101;
            }
            paths[f] = temp.getRoot() + "/IMG_" + f + ".jpg";
            try (FileOutputStream out = new FileOutputStream(paths[f])) {
                Bitmap.createBitmap(pixels, 320, 240, Bitmap.Config.ARGB_8888)
                        .compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + f + ".jpg");
            // Each frame gets a media entry, and that entry's uri is what the delete checks look
            // for later.
            uris[f] = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    .toString();
        }
    }

    private HDRActivity start(String keep) {
        // Every value is passed as a string; keep decides whether the source entries are deleted
        // when the activity finishes.
        Intent intent = new Intent(app, HDRActivity.class).putExtra("nframes", 3)
                .putExtra("imagepaths", paths).putExtra("uris", uris).putExtra("contrast", "100")
                .putExtra("gcontrast", "50").putExtra("saturation", "256")
                .putExtra("antighosting", "16").putExtra("jpegq", "95").putExtra("keep", keep);
        ActivityController<HDRActivity> controller = Robolectric.buildActivity(HDRActivity.class, intent);
        // setup takes the activity through create, start and resume, which queues the frame
        // loading that settle then runs.
        controller.setup();
        settle();
        return controller.get();
    }

    /** Runs the queued tasks and then their results on the main thread, until none is left. */
    private void settle() {
        // Running a task may post to the main thread, and that may queue another task, so the loop
        // ends only when a pass runs nothing.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (executor.runAll() > 0);
    }

    private static Bitmap preview(HDRActivity activity) {
        ImageView view = activity.findViewById(R.id.review_pic);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** Mean and spread of the green values down the column at fraction x of the width. */
    private static double[] column(Bitmap bitmap, double x) {
        int h = bitmap.getHeight();
        int[] pixels = new int[h];
        // Width 1 and stride 1 read the single column at that fraction, across every row.
        bitmap.getPixels(pixels, 0, 1, (int) (x * (bitmap.getWidth() - 1)), 0, 1, h);
        double sum = 0, squares = 0;
        for (int c : pixels) {
            // The frames are grey, so green stands for the value.
            int g = (c >> 8) & 255;
            sum += g;
            squares += g * g;
        }
        double mean = sum / h;
        // This is the population standard deviation: bands of 255 and 186 give 34.5 around a mean
        // of 220.5, and a flat column gives 0.
        return new double[] {mean, Math.sqrt(squares / h - mean * mean)};
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The touch is at height 100 and at the given x, with no modifier keys.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0));
    }

    private static float shownX(HDRActivity activity) {
        float[] values = new float[9];
        ((ImageView) activity.findViewById(R.id.review_pic)).getImageMatrix().getValues(values);
        // The horizontal translation of the view's image matrix, which a pan changes.
        return values[Matrix.MTRANS_X];
    }

    /** Each end of the scene keeps at least 3/4 of the stripes that its best frame shows. */
    private void assertKeepsDetail(Bitmap merged) {
        // Near the dark end and near the bright end of the scene.
        for (double x : new double[] {0.03, 0.97}) {
            double best = 0;
            for (String path : paths) {
                // The highest spread among the three source frames at that column.
                best = Math.max(best, column(BitmapFactory.decodeFile(path), x)[1]);
            }
            // The failure message gives the column, the merged spread and the best spread.
            assertTrue(x + ": " + column(merged, x)[1] + " of " + best, column(merged, x)[1] > 0.75 * best);
        }
    }

    @Test
    public void editorMergesFramesAndShowsSourceFrame() {
        HDRActivity activity = start("on");
        Bitmap merged = preview(activity);
        // Full size: the 320x240 frames with their short side at the 320 px screen width
        assertEquals(424, merged.getWidth());
        assertKeepsDetail(merged);
        // No single frame has detail at both ends: at the bright end the normal one is white
        assertEquals(0, column(BitmapFactory.decodeFile(paths[2]), 0.97)[1], 1);

        View under = activity.findViewById(R.id.ShowUnder);
        // Only the down event is sent, so the button stays pressed until the matching up below.
        touch(under, MotionEvent.ACTION_DOWN, 1);
        settle();
        assertTrue(under.isPressed());
        // While the button is held, the preview must match the under frame, paths[0], to within 3
        // levels of its mean, both at mid scene and at the bright end.
        for (double x : new double[] {0.5, 0.97}) {
            assertEquals(column(BitmapFactory.decodeFile(paths[0]), x)[0], column(preview(activity), x)[0], 3);
        }
        // Releasing the button brings the merged picture back.
        touch(under, MotionEvent.ACTION_UP, 1);
        settle();
        assertKeepsDetail(preview(activity));

        // Dragging 50 px to the left pans the picture by as much
        View view = activity.findViewById(R.id.review_pic);
        float x = shownX(activity);
        touch(view, MotionEvent.ACTION_DOWN, 200);
        touch(view, MotionEvent.ACTION_MOVE, 150);
        touch(view, MotionEvent.ACTION_UP, 150);
        settle();
        // The 0.5 px tolerance allows for float rounding in the matrix.
        assertEquals(x - 50, shownX(activity), 0.5);

        SeekBar bar = activity.findViewById(R.id.primarySeekBar);
        // A progress set in code changes globalContrast at once and redraws the preview at half
        // size, 212 of 424, with stronger stripes at mid scene than the merged view.
        bar.setProgress(100);
        settle();
        assertEquals(100, activity.globalContrast);
        Bitmap small = preview(activity);
        assertEquals(212, small.getWidth());
        assertTrue(column(small, 0.5)[1] > 1.3 * column(merged, 0.5)[1]);
        // Ending the drag renders the full 424 px preview again.
        activity.onStopTrackingTouch(bar);
        settle();
        assertEquals(424, preview(activity).getWidth());
    }

    @Test
    public void applySavesMergedPictureAndDeletesOriginals() throws Exception {
        // With keep off, finishing must delete the source entries.
        HDRActivity activity = start("off");
        // Apply hands the work to HdrService and finishes the activity at once.
        activity.findViewById(R.id.applyFilter).performClick();
        assertTrue(activity.isFinishing());
        Intent intent = shadowOf(app).getNextStartedService();
        // The service is built from the intent the activity sent and is started by hand, because
        // Robolectric only records the start.
        HdrService service = Robolectric.buildService(HdrService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        settle();
        // The service must stop itself once the save is done.
        assertTrue(shadowOf(service).isStoppedBySelf());
        File[] saved = new File(CameraStorage.directory).listFiles();
        // The folder set up in setUp holds nothing but the saved merge, so there is exactly one
        // file.
        assertEquals(1, saved.length);
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        // The result is saved at the frames' 320 px width, not at the screen-fitted preview size.
        assertEquals(320, picture.getWidth());
        assertKeepsDetail(picture);
        assertEquals(ExifInterface.ORIENTATION_NORMAL,
                new ExifInterface(saved[0].getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertDeleted(true);
    }

    private void assertDeleted(boolean deleted) {
        for (String uri : uris) {
            // The shadow resolver records every delete for the whole test, so a uri that has been
            // deleted stays listed.
            assertEquals(deleted, shadowOf(app.getContentResolver()).getDeletedUris().contains(Uri.parse(uri)));
        }
    }

    @Test
    public void cancelDeletesOriginalsOnlyWhenKeepIsOff() {
        HDRActivity activity = start("on");
        // With keep on, back asks first, and the negative button leaves without deleting anything.
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(activity.isFinishing());
        // This is checked before the second start, because that start's deletions go into the same
        // record.
        assertDeleted(false);
        activity = start("off");
        // With keep off, cancel finishes at once and deletes the entries.
        activity.findViewById(R.id.cancelFilter).performClick();
        assertTrue(activity.isFinishing());
        assertDeleted(true);
    }

    @Test
    public void controlsMapSliderToTheirValues() {
        HDRActivity activity = start("on");
        activity.findViewById(R.id.applyEffect).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        SeekBar bar = activity.findViewById(R.id.primarySeekBar);
        // Menu item, its value's place below, progress shown for the start value, progress set
        // and the value it gives
        int[][] cases = {
            {R.id.hdr_contrast, 0, 25, 50, 200}, {R.id.hdr_saturation, 1, 33, 100, 768},
            {R.id.hdr_antighosting, 2, 89, 89, 18}, {R.id.hdr_size, 3, 49, 0, 2},
            {R.id.hdr_baseframe, 4, 0, 50, 1}, {R.id.hdr_baseframe, 4, 50, 100, 2},
            {R.id.hdr_baseframe, 4, 75, 0, -1}};
        // The three baseframe rows run in order, so each shows the progress the row before it set:
        // 0 at first, then 50 for value 1, then 75 for value 2.
        for (int[] c : cases) {
            MenuItem item = popup.getMenu().findItem(c[0]);
            // Clicking a menu item gives the slider to that control: the button takes the item's
            // title and the slider takes the control's current value.
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
            assertEquals(item.getTitle(), ((TextView) activity.findViewById(R.id.applyEffect)).getText());
            assertEquals(c[2], bar.getProgress());
            bar.setProgress(c[3]);
            int[] values = {activity.contrast, activity.saturation, activity.antiGhosting,
                    activity.filterSize, activity.baseFrame};
            // c[1] picks the field the row controls; for example, contrast starts at the intent's
            // 100, shown as progress 25, and progress 50 gives 200.
            assertEquals(c[4], values[c[1]]);
        }
    }

    @Test
    public void missingJpgIsReadAsJpeg() {
        // Frame 1 now exists only as .jpeg, yet the activity still loads all three frames and
        // merges them.
        new File(paths[1]).renameTo(new File(paths[1].replace(".jpg", ".jpeg")));
        HDRActivity activity = start("on");
        assertFalse(activity.isFinishing());
        assertKeepsDetail(preview(activity));
        // With no file under either name, the activity gives up and finishes.
        new File(paths[1].replace(".jpg", ".jpeg")).delete();
        assertTrue(start("on").isFinishing());
    }

    /** 64x32 grey frames with a lighter square that moves: at the left in frame 2, else at the right. */
    private static int[] merge(int antiGhosting, int baseFrame) {
        for (int f = 0; f < 3; f++) {
            Bitmap frame = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
            // The grey background is 100 in every channel, and the square is 150.
            frame.eraseColor(0xFF646464);
            // The 16x16 square covers rows 8..23, and columns 8..23 in frame 2 or 40..55 in frames
            // 0 and 1.
            int left = f == 2 ? 8 : 40;
            for (int y = 8; y < 24; y++) {
                for (int x = left; x < left + 16; x++) frame.setPixel(x, y, 0xFF969696);
            }
            // Hands the bitmap to native code as frame f; all three frames must be loaded before
            // nativeHDR runs.
            PhotoModule.nativeBitmaptoFrame(frame, 64, 32, f);
        }
        // A 64x32 buffer in 4:2:0 layout: 2048 luma bytes followed by 1024 chroma bytes.
        byte[] yuv = new byte[64 * 32 * 3 / 2];
        PhotoModule.nativeHDR(yuv, 100, 2, 256, 50, antiGhosting, 2, 3, baseFrame);
        // Reads luma at row 16, columns 16 and 48, the centres of the left and right squares; &
        // 255 reads each byte as unsigned.
        return new int[] {yuv[16 * 64 + 16] & 255, yuv[16 * 64 + 48] & 255};
    }

    @Test
    public void nativesKnowTheCpuAndKeepTheBaseFrameOverGhosts() {
        HDRActivity.loadNativeLibraries();
        // The CPU probes must agree with the Java core count, and they report v7 and NEON only on
        // an aarch64 host.
        assertEquals(PhotoModule.nativeCores(), PhotoModule.cpuCoreCount);
        boolean arm = System.getProperty("os.arch").equals("aarch64");
        assertEquals(arm, PhotoModule.nativeHasV7());
        assertEquals(arm, PhotoModule.nativeHasNEON());
        // Left and right square centres: only the base frame's square shows
        assertArrayEquals(new int[] {100, 150}, merge(16, 0));
        // Base frame -1 keeps the same frame as 0 here, while 2 keeps frame 2's square on the left
        // instead.
        assertArrayEquals(new int[] {100, 150}, merge(16, -1));
        assertArrayEquals(new int[] {150, 100}, merge(16, 2));
        // With the largest threshold both squares show, blended with the background
        int[] blended = merge(150, 0);
        // Neither centre reaches 100 or 150, because each one mixes square and background.
        assertTrue(blended[0] > 105 && blended[0] < 130 && blended[1] > 120 && blended[1] < 145);
    }
}
