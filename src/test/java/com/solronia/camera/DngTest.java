/*
 * Checks the DNG path from end to end: raw10 builds a small packed RAW10 frame,
 * CameraStorageTest.save writes it through CameraStorage, and Dng reads the file back with
 * decodeCrop, which gives one output pixel for each 2x2 Bayer quad. Dng.setBayerPattern(0) is
 * called before anything is written, and the storage is configured first so the save has a folder
 * to go to. A second test gives writeDng byte counts that it must accept or refuse, and checks
 * what storage keeps when the DNG is refused.
 */
package com.solronia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DngTest {
    /** Packed RAW10 (4 pixels in 5 bytes, rows of 40 bytes), 32x16 RGGB: a red left half, black right. */
    static byte[] raw10() {
        byte[] data = new byte[40 * 16];
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 32; x++) {
                // The choice is nested: the right half is 64 everywhere, and on the left only even
                // x on even y, the R site of RGGB, gets 1000, while the rest get 100.
                int value = x >= 16 ? 64 : x % 2 == 0 && y % 2 == 0 ? 1000 : 100;
                // Each group of four pixels takes five bytes, so x = 5 on row 1 starts at 40 + 5 =
                // 45 and its top bits go in byte 46.
                int base = y * 40 + x / 4 * 5;
                // The top eight bits go in the pixel's own byte: 1000 >> 2 = 250, 100 >> 2 = 25
                // and 64 >> 2 = 16.
                data[base + x % 4] = (byte) (value >> 2);
                // The fifth byte gathers the low two bits of all four pixels, with pixel i at bits
                // 2i, so it is OR-ed into and relies on the new array starting at zero.
                data[base + 4] |= (byte) ((value & 3) << (2 * (x % 4)));
            }
        }
        return data;
    }

    @Test
    public void raw10IsSavedAsDngAndDecodedBack() {
        CameraStorage.configureStorage(RuntimeEnvironment.getApplication(), "Default", "on", "off");
        Dng.setBayerPattern(0);
        String path = CameraStorageTest.save("RAW_1", raw10(), ImageFormat.RAW10, 32, 16, 0, null, null);

        Bitmap bitmap = new Dng(path).decodeCrop(null, null);

        // 32x16 sensor pixels make 16x8 quads, one output pixel each.
        assertEquals(16, bitmap.getWidth());
        assertEquals(8, bitmap.getHeight());
        // Column 3 lies among quads 0..7, the red half.
        int red = bitmap.getPixel(3, 3);
        assertTrue(Integer.toHexString(red), Color.red(red) > Color.green(red) + 60
                && Color.red(red) > Color.blue(red) + 60);
        // The right half's value of 64 must come out as pure black.
        assertEquals(Color.BLACK, bitmap.getPixel(12, 3));
        // Options as BitmapFactory leaves them: no sample size, the whole picture.
        assertEquals(16, new Dng(path).decodeCrop(null, new BitmapFactory.Options()).getWidth());

        // A crop of quads 4..11, every second one.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        // The rectangle is in quad units, so 8x8 quads at sample size 2 give 4x4, and crop pixel x
        // maps to quad 4 + 2x: pixel 1 is quad 6 (red) and pixel 2 is quad 8 (black).
        Bitmap crop = new Dng(path).decodeCrop(new Rect(4, 0, 12, 8), options);
        assertEquals(4, crop.getWidth());
        assertEquals(4, crop.getHeight());
        assertEquals(red, crop.getPixel(1, 1));
        assertEquals(Color.BLACK, crop.getPixel(2, 1));
    }

    @Test
    public void writeDngTakesKnownSizesAndRefusesShortData() throws IOException {
        Dng.setBayerPattern(0);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "known.dng");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 2969600 bytes is a 1976x1200 frame with rows of 2472 bytes, whatever the arguments say.
            assertTrue(Dng.writeDng(out, new byte[2969600], 0, 0, 0));
        }
        Bitmap bitmap = new Dng(file.getPath()).decodeCrop(null, null);
        // Half of 1976x1200, as in any quad decode.
        assertEquals(988, bitmap.getWidth());
        assertEquals(600, bitmap.getHeight());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 32x16 RAW10 frame needs 40 * 16 = 640 bytes, so 600 is refused, and so is a zero
        // width.
        assertFalse(Dng.writeDng(out, new byte[600], 0, 0, 16));
        assertFalse(Dng.writeDng(out, new byte[600], 0, 32, 16));
        // A refused call writes nothing to the stream.
        assertEquals(0, out.size());

        // Saved anyway: the raw bytes under the JPEG name.
        CameraStorage.configureStorage(RuntimeEnvironment.getApplication(), "Default", "on", "off");
        byte[] data = new byte[600];
        data[0] = 7;
        // These 600 bytes are too few for a 32x16 frame, so no DNG can be made, yet the save still
        // keeps the file.
        CameraStorageTest.save("RAW_2", data, ImageFormat.RAW10, 32, 16, 0, null, null);
        assertEquals(600, Files.readAllBytes(new File(CameraStorage.getJpegPath("RAW_2")).toPath()).length);
    }
}
