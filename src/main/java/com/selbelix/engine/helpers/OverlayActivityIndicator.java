package com.selbelix.engine.helpers;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * The spinner shown over content while it loads.
 */
public class OverlayActivityIndicator {

    public static ProgressBar create(Context context) {
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        return progressBar;
    }
}
