/*
 * Reads a boolean resource flag and the display's smaller dimension.
 */
package com.ralvitix.jordandev;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Display helpers for ColumnGridLayoutManager.
 */
public class DisplayUtils {

    static boolean isColumnAdjustmentEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.column_adjustment_enabled);
    }

    /**
     * The width, in pixels, that a requested column count was made for: the display's width in
     * portrait.
     */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller side: 1080x1920 and 1920x1080 both give 1080, so the result does not change
        // when the device rotates.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
