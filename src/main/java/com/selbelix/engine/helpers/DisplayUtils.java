/*
 * Converts dp to pixels with the system display density.
 */
package com.selbelix.engine.helpers;

import android.content.res.Resources;

/**
 * Screen measures.
 */
public class DisplayUtils {

    public static int dpToPx(int dp) {
        // For example, 16 dp at density 1.5 gives 24 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
