/*
 * wrapBitmap crops and scales a bitmap, and renderBitmap colours it. renderBitmap looks up the
 * name given to setFilterName in the settings' environment. The processor keeps only that name;
 * the bitmap, scale and environment arrive with each call.
 */
package com.solronia.snap.filtershow.pipeline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

import com.solronia.snap.filtershow.imageshow.ImageShowHelper;

/**
 * Renders one post-processing filter over a bitmap. The filter name is either a standard filter,
 * a value of R.array.pref_postprocessing_entryvalues such as "mono", or a saved filter stack's
 * value. A stack's value is the text of its FilterStackDatabase blob (the list value
 * CameraSettingsMenu offers): standard filter names separated by commas, applied in that order,
 * e.g. "vivid,sepia".
 */
public class FilterProcessor {
    private String filterName;

    public void setFilterName(String name) {
        filterName = name;
    }

    /**
     * The part of bitmap inside ImageShowHelper's bounds (all of it when they are null or cover
     * it), scaled by settings.scale.
     */
    public Bitmap wrapBitmap(Bitmap bitmap, PipelineSettings settings) {
        Rect bounds = ImageShowHelper.getInstance().bounds;
        // Bounds equal to the whole bitmap skip the copy; otherwise they must lie inside it, or
        // createBitmap throws.
        if (bounds != null
                && !bounds.equals(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()))) {
            bitmap = Bitmap.createBitmap(bitmap, bounds.left, bounds.top,
                    bounds.width(), bounds.height());
        }
        if (settings.scale != 1.0f) {
            // Sizes round to the nearest pixel: 4160x3120 at scale 0.25 gives 1040x780.
            bitmap = Bitmap.createScaledBitmap(bitmap,
                    Math.round(bitmap.getWidth() * settings.scale),
                    Math.round(bitmap.getHeight() * settings.scale), true);
        }
        return bitmap;
    }

    /**
     * A new, mutable bitmap: bitmap drawn through the filter's colour matrix. When the environment
     * holds no such filter, bitmap itself.
     */
    public Bitmap renderBitmap(Bitmap bitmap, PipelineSettings settings) {
        ColorMatrix matrix = settings.environment.getColorMatrix(filterName);
        // A null or unknown name returns the very same input object.
        if (matrix == null) return bitmap;
        Bitmap filtered = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        // Drawing at the origin onto a same-sized ARGB_8888 bitmap passes every pixel through the
        // matrix once.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(filtered).drawBitmap(bitmap, 0, 0, paint);
        return filtered;
    }
}
