package com.solronia.host;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Stands in for the host's YuvImage.compressToJpeg: Robolectric's YuvImage has no native encoder
 * and writes nothing. This shadow converts the NV21 pixels of the rectangle to ARGB (JPEG's
 * full-range YCbCr) and compresses them with the real Bitmap.compress. Other formats write nothing
 * and give false, as before.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage realImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // Only NV21 is encoded, and a YUY2 image gives false; Android's YuvImage encodes YUY2 too.
        // The rectangle and quality go unchecked, where Android throws IllegalArgumentException.
        if (realImage.getYuvFormat() != ImageFormat.NV21) return false;
        byte[] yuv = realImage.getYuvData();
        int[] strides = realImage.getStrides();
        int chroma = strides[0] * realImage.getHeight();
        int width = rectangle.width();
        int height = rectangle.height();
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            int row = rectangle.top + y;
            for (int x = 0; x < width; x++) {
                int column = rectangle.left + x;
                int luma = yuv[row * strides[0] + column] & 0xFF;
                int vu = chroma + (row / 2) * strides[1] + (column & ~1);
                int v = (yuv[vu] & 0xFF) - 128;
                int u = (yuv[vu + 1] & 0xFF) - 128;
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344136f * u - 0.714136f * v);
                int b = clamp(luma + 1.772f * u);
                argb[y * width + x] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
