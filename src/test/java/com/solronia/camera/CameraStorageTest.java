/*
 * Checks how CameraStorage saves captures: EXIF orientation, date and GPS, NV21-to-JPEG
 * conversion, the timestamp, 16:9 crop and filter changes to the pixels, saving into a document
 * tree, free-space results and video thumbnails. CameraStorage keeps its configuration in static
 * state, so resetStorage puts it back to defaults before and after every test. Each test builds
 * its input with the jpeg or nv21 helpers and goes through save. save makes the same
 * insertNewImage then updateImage calls the camera makes. The results are read back from disk with
 * BitmapFactory and the EXIF readers.
 */
package com.solronia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.solronia.host.StandInCamera;
import com.solronia.host.StandInDocumentsProvider;
import com.solronia.snap.exif.ExifReader;
import com.solronia.snap.filtershow.data.FilterStackDatabase;
import com.solronia.snap.filtershow.filters.FilterEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraStorageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** CameraStorage's settings are static: each test starts and leaves them plain. */
    @Before
    @After
    public void resetStorage() {
        // Runs both before and after each test, so a test that turns on tree mode, the crop, a
        // timestamp or a filter cannot change the tests after it.
        CameraStorage.configureStorage(app, "Default", "on", "off");
        CameraStorage.setTimestampPosition(0);
        CameraStorage.setCropTo16x9(false);
        CameraStorage.setFilterName("off");
    }

    /**
     * Makes a solid-colour JPEG at quality 95; the loss from compression is why assertColor allows
     * some tolerance.
     */
    static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** Saves a capture as the camera does; returns its file. */
    static String save(String title, byte[] data, int format, int width, int height,
            int orientation, Location location, ExifReader exif) {
        Application app = RuntimeEnvironment.getApplication();
        // updateImage works on the entry that insertNewImage returned, so the two calls must come
        // in this order. When data is null, the JPEG already written at the title's path is used
        // as it is.
        Uri uri = CameraStorage.insertNewImage(app, title, 1000L, width, height, format);
        // A false result fails the assertion, so callers that expect a failed save can catch an
        // AssertionError.
        assertTrue(CameraStorage.updateImage(app, app.getContentResolver(), uri, title, location,
                orientation, data, width, height, format, 90, exif));
        return format == ImageFormat.RAW10
                ? CameraStorage.getDngPath(title) : CameraStorage.getJpegPath(title);
    }

    static void assertColor(int expected, int actual) {
        // Shifts 0, 8 and 16 pick the blue, green and red bytes; alpha is not compared, and each
        // channel may be off by up to 12.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals(Integer.toHexString(actual),
                    expected >> shift & 0xFF, actual >> shift & 0xFF, 12);
        }
    }

    static int orientationCode(String path) throws IOException {
        ExifReader exif = new ExifReader();
        exif.readExif(path);
        return exif.getTagIntValue(ExifReader.TAG_ORIENTATION);
    }

    /** NV21 of one colour: Y, U and V bytes. */
    static byte[] nv21(int width, int height, int y, int u, int v) {
        // A width*height luma plane followed by half as many bytes of chroma: 64x48 gives 3072 +
        // 1536 = 4608 bytes.
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, 0, width * height, (byte) y);
        // The chroma bytes come in pairs with V first and U second, which is the NV21 order.
        for (int i = width * height; i < data.length; i += 2) {
            data[i] = (byte) v;
            data[i + 1] = (byte) u;
        }
        return data;
    }

    @Test
    public void jpegOnDiskGetsOrientationDateAndGps() throws IOException {
        String path = CameraStorage.getJpegPath("IMG_1");
        // The JPEG is written to its final path first and then saved with null data, so only the
        // EXIF fields are added and the pixels stay unchanged.
        CameraStorage.writeImageData(app, path, jpeg(64, 48, Color.BLUE));
        Location location = new Location("gps");
        location.setLatitude(37.4256);
        location.setLongitude(-122.0841);

        save("IMG_1", null, ImageFormat.JPEG, 64, 48, 90, location, new ExifReader());

        // A rotation of 90 degrees is stored as EXIF orientation 6.
        assertEquals(6, orientationCode(path));
        ExifInterface exif = new ExifInterface(path);
        assertTrue(exif.getAttribute(ExifInterface.TAG_DATETIME)
                .matches("\\d{4}:\\d\\d:\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        float[] latLong = new float[2];
        assertTrue(exif.getLatLong(latLong));
        assertEquals(37.4256, latLong[0], 1e-4);
        assertEquals(-122.0841, latLong[1], 1e-4);
        assertColor(Color.BLUE, BitmapFactory.decodeFile(path).getPixel(32, 24));
    }

    @Test
    public void nv21IsSavedAsJpegWithExif() throws IOException {
        String path = save("IMG_2", nv21(64, 48, 81, 90, 240), ImageFormat.NV21, 64, 48, 180, null,
                new ExifReader());

        Bitmap bitmap = BitmapFactory.decodeFile(path);
        assertEquals(64, bitmap.getWidth());
        // Y 81, U 90, V 240 should decode to nearly pure red, within the tolerance of assertColor.
        assertColor(Color.rgb(238, 14, 14), bitmap.getPixel(10, 10));
        // 180 degrees is stored as EXIF orientation 3, and no .tmp file is left next to the saved
        // image.
        assertEquals(3, orientationCode(path));
        assertFalse(new File(path + ".tmp").exists());
    }

    @Test
    public void timestampCropAndFilterChangeTheSavedPixels() {
        CameraStorage.setTimestampPosition(1);
        CameraStorage.setCropTo16x9(true);
        CameraStorage.setFilterName("mono");

        String path = save("IMG_3", jpeg(320, 240, Color.RED), ImageFormat.JPEG, 320, 240, 0, null, null);

        Bitmap bitmap = BitmapFactory.decodeFile(path);
        assertEquals(320, bitmap.getWidth());
        // The 320x240 frame is cropped to 16:9: 320*9/16 = 180 rows.
        assertEquals(180, bitmap.getHeight());
        // The mono filter turns pure red into a grey of about 76, which is the red weight (0.299)
        // times 255. This pixel is below the timestamp area.
        assertColor(Color.rgb(76, 76, 76), bitmap.getPixel(160, 150));
        int brightest = 0;
        for (int x = 0; x < 100; x++) {
            // The green channel of the mono red background is about 76, so any value above 180 in
            // the top-left 100x20 pixels has to come from the drawn timestamp.
            for (int y = 0; y < 20; y++) brightest = Math.max(brightest, Color.green(bitmap.getPixel(x, y)));
        }
        assertTrue("timestamp text", brightest > 180);
    }

    @Test
    public void savedFilterStackIsApplied() {
        // Stores a filter stack named "Grey negative" whose stack bytes list mono and then
        // negative.
        ContentValues row = new ContentValues();
        row.put("stack_id", "Grey negative");
        row.put("stack", "mono,negative".getBytes());
        FilterStackDatabase database = new FilterStackDatabase(app);
        database.getWritableDatabase().insert("filterstack", null, row);
        database.close();
        // A first filtered save loads the shared filters (once a process); the user filters are
        // then read again to take in the stack saved now.
        CameraStorage.setFilterName("mono");
        save("IMG_4", jpeg(32, 24, Color.RED), ImageFormat.JPEG, 32, 24, 0, null, null);
        FilterEnvironment env = FilterEnvironment.getInstance();
        // Clearing the loaded state and reading the user filters again makes the stack saved after
        // the first load available by name.
        env.resetLoaded();
        env.loadUserFilters(app);
        env.finishLoading();
        CameraStorage.setFilterName("mono,negative");

        String path = save("IMG_5", jpeg(32, 24, Color.RED), ImageFormat.JPEG, 32, 24, 0, null, null);

        // Mono red gives 76, and negative then gives 255 - 76 = 179.
        assertColor(Color.rgb(179, 179, 179), BitmapFactory.decodeFile(path).getPixel(16, 12));
    }

    @Test
    public void documentTreeModeWritesIntoTheTree() throws IOException {
        StandInCamera.install(app);
        Uri tree = DocumentsContract.buildTreeDocumentUri(StandInDocumentsProvider.AUTHORITY, "primary:Snap");
        // With a persisted read-and-write grant on the tree, the final "on" below switches
        // configureStorage to tree mode.
        app.getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        CameraStorage.configureStorage(app, "Default", "on", "on");
        assertTrue(CameraStorage.hasTreeUri());
        File folder = new File(Environment.getExternalStorageDirectory(), "Snap/DCIM/Camera");
        // In tree mode the directory is the tree's Snap folder under external storage, plus
        // DCIM/Camera.
        assertEquals(folder.getPath(), CameraStorage.directory);
        // Asked for its free space, a folder that is gone is made again in the tree.
        assertTrue(folder.delete());
        CameraStorage.getFreeSpace(app);
        assertTrue(folder.isDirectory());

        // The NV21 frame has to be converted and written through the tree, and 270 degrees is
        // stored as EXIF orientation 8.
        String path = save("IMG_6", nv21(64, 48, 81, 90, 240), ImageFormat.NV21, 64, 48, 270, null,
                new ExifReader());

        assertEquals(new File(folder, "IMG_6.jpg").getPath(), path);
        // The folder holds only the finished JPEG, with no temporary file left beside it.
        assertEquals(Arrays.asList("IMG_6.jpg"), Arrays.asList(folder.list()));
        assertEquals(8, orientationCode(path));
        assertTrue(CameraStorage.deleteDocument(app, path));
        assertFalse(new File(path).exists());
    }

    @Test
    public void videoThumbnailIsScaledToTheWidth() {
        Bitmap frame = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        // The frame VideoThumbnail asks for: time -1, "any representative frame".
        ShadowMediaMetadataRetriever.addFrame("/video.mp4", -1, frame);

        // 1920x1080 scaled to a width of 480 gives 480*1080/1920 = 270 rows; a path with no frame
        // registered gives null.
        Bitmap thumbnail = VideoThumbnail.createVideoThumbnail("/video.mp4", null, 480);

        assertEquals(480, thumbnail.getWidth());
        assertEquals(270, thumbnail.getHeight());
        assertNull(VideoThumbnail.createVideoThumbnail("/missing.mp4", null, 480));
    }

    @Test
    public void orientationCodes() throws IOException {
        // Pairs of a rotation in degrees and its EXIF orientation code; 90 degrees is covered by
        // jpegOnDiskGetsOrientationDateAndGps.
        int[][] codes = {{0, 1}, {180, 3}, {270, 8}};
        for (int[] code : codes) {
            String path = CameraStorage.getJpegPath("IMG_" + code[0]);
            CameraStorage.writeImageData(app, path, jpeg(16, 16, Color.GRAY));
            save("IMG_" + code[0], null, ImageFormat.JPEG, 16, 16, code[0], null, new ExifReader());
            assertEquals(code[1], orientationCode(path));
        }
        // 45 degrees is not a right angle, and the save fails with an AssertionError.
        assertThrows(AssertionError.class, () -> save("IMG_45", nv21(64, 48, 81, 90, 240),
                ImageFormat.NV21, 64, 48, 45, null, new ExifReader()));
    }

    @Test
    public void cropClampsImagesAlreadyWiderOrUpright() {
        CameraStorage.setCropTo16x9(true);
        Bitmap wide = BitmapFactory.decodeFile(
                save("IMG_7", jpeg(400, 200, Color.RED), ImageFormat.JPEG, 400, 200, 0, null, null));
        assertEquals(400, wide.getWidth());
        assertEquals(200, wide.getHeight());
        Bitmap upright = BitmapFactory.decodeFile(
                save("IMG_8", jpeg(240, 320, Color.RED), ImageFormat.JPEG, 240, 320, 0, null, null));
        // An upright 240x320 image keeps its height of 320, and its width is cut to 320*9/16 =
        // 180.
        assertEquals(180, upright.getWidth());
        assertEquals(320, upright.getHeight());
    }

    @Test
    public void freeSpaceResults() throws IOException {
        assertTrue(CameraStorage.getFreeSpace(app) >= 0);
        // Asking for free space also makes sure the default directory exists.
        assertTrue(new File(CameraStorage.directory).isDirectory());

        File blocker = new File(app.getCacheDir(), "file");
        assertTrue(blocker.createNewFile());
        // A plain file given as the directory makes getFreeSpace return -1.
        CameraStorage.configureStorage(app, blocker.getPath(), "off", "off");
        assertEquals(-1L, CameraStorage.getFreeSpace(app));

        // While external storage is still in the checking state, getFreeSpace returns -2.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_CHECKING);
        assertEquals(-2L, CameraStorage.getFreeSpace(app));
    }
}
