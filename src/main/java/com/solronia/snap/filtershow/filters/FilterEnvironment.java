/*
 * Keeps one process-wide map from a standard filter name or a saved stack's text to a colour
 * matrix. initialize must run before loadStandardFilters, which reads the resources it stores. The
 * usual order is loadStandardFilters, resetLoaded, loadUserFilters and then finishLoading.
 * loadUserFilters only collects stack texts, and finishLoading composes each one from the STANDARD
 * table. FilterProcessor then looks filters up by the same keys.
 */
package com.solronia.snap.filtershow.filters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.ColorMatrix;

import com.solronia.snap.filtershow.data.FilterStackDatabase;
import com.solronia.snaptrial.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The shared set of post-processing filters, each a colour matrix: the standard ones, named by
 * the values of R.array.pref_postprocessing_entryvalues, and the user's filter stacks saved in
 * FilterStackDatabase (see FilterProcessor for a stack's value).
 */
public class FilterEnvironment {
    /**
     * Each array is a row-major 4x5 ColorMatrix: every row gives one output channel (R, G, B, A)
     * as weights of the input R, G, B, A plus a constant offset.
     */
    private static final Map<String, float[]> STANDARD = new HashMap<>();

    static {
        // All three colour rows carry the same weights, so red, green and blue get one shared sum
        // and the picture turns grey; alpha passes through.
        STANDARD.put("mono", new float[] {
                0.299f, 0.587f, 0.114f, 0, 0,
                0.299f, 0.587f, 0.114f, 0, 0,
                0.299f, 0.587f, 0.114f, 0, 0,
                0, 0, 0, 1, 0});
        STANDARD.put("sepia", new float[] {
                0.393f, 0.769f, 0.189f, 0, 0,
                0.349f, 0.686f, 0.168f, 0, 0,
                0.272f, 0.534f, 0.131f, 0, 0,
                0, 0, 0, 1, 0});
        // Each colour becomes 255 minus itself, so a red of 55 turns into 200; alpha is kept.
        STANDARD.put("negative", new float[] {
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0});
        ColorMatrix vivid = new ColorMatrix();
        // A saturation of 1 is the identity, so 1.6 strengthens colours.
        vivid.setSaturation(1.6f);
        STANDARD.put("vivid", vivid.getArray());
    }

    private static FilterEnvironment instance;

    private Resources resources;
    /** Filters by name or stack value, in the order they were loaded. */
    private final Map<String, ColorMatrix> filters = new LinkedHashMap<>();
    /** Stack values read by loadUserFilters; finishLoading turns them into filters. */
    private final List<String> stacks = new ArrayList<>();

    /** Makes the shared environment on the first call; it reads its standard filters from res. */
    public static void initialize(Resources res) {
        // A later call keeps the loaded filters and only replaces the resources.
        if (instance == null) instance = new FilterEnvironment();
        instance.resources = res;
    }

    public static FilterEnvironment getInstance() {
        return instance;
    }

    /** The names and stack values of the loaded filters. */
    public List<String> getFilters() {
        return new ArrayList<>(filters.keySet());
    }

    /** The colour matrix of a filter name or stack value; null when none is loaded. */
    public ColorMatrix getColorMatrix(String name) {
        return filters.get(name);
    }

    /** Loads the standard filters offered in the post-processing list. */
    public void loadStandardFilters(Context context) {
        // Names with no STANDARD entry are skipped, and the LinkedHashMap keeps the resource
        // list's order.
        for (String name : resources.getStringArray(R.array.pref_postprocessing_entryvalues)) {
            float[] matrix = STANDARD.get(name);
            if (matrix != null) filters.put(name, new ColorMatrix(matrix));
        }
    }

    /** Forgets the stacks read before, so that loadUserFilters reads them afresh. */
    public void resetLoaded() {
        // A stack text equal to a standard name shares that key, so it is kept.
        for (String stack : stacks) {
            if (!STANDARD.containsKey(stack)) filters.remove(stack);
        }
        stacks.clear();
    }

    /** Reads the values of the saved filter stacks. */
    public void loadUserFilters(Context context) {
        // Rows come back ordered by _id, so stacks keep their saved order; a row with a null blob
        // adds nothing.
        FilterStackDatabase database = new FilterStackDatabase(context);
        try (Cursor cursor = database.getReadableDatabase().query("filterstack",
                new String[] {"stack"}, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                byte[] stack = cursor.getBlob(0);
                if (stack != null) stacks.add(new String(stack));
            }
        } finally {
            database.close();
        }
    }

    /**
     * Makes a filter of each stack read: its standard filters applied in turn. Names that are no
     * standard filter are passed over.
     */
    public void finishLoading() {
        for (String stack : stacks) {
            // Skips texts already made or equal to a standard name, so a duplicate stack yields
            // one filter.
            if (filters.containsKey(stack)) continue;
            ColorMatrix matrix = new ColorMatrix();
            for (String name : stack.split(",")) {
                float[] standard = STANDARD.get(name.trim());
                // postConcat applies each matrix after the earlier ones, so "vivid,sepia"
                // saturates and then tints; unknown names leave the identity.
                if (standard != null) matrix.postConcat(new ColorMatrix(standard));
            }
            filters.put(stack, matrix);
        }
    }
}
