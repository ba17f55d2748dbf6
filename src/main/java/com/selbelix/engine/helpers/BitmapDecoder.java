package com.selbelix.engine.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selbelix.engine.general.AppDelegate;

/**
 * Decodes bitmaps from the app's resources.
 */
public class BitmapDecoder {

    public static Bitmap loadBitmap(int resourceId, Context context) {
        return BitmapFactory.decodeResource(context.getResources(), resourceId);
    }

    /** The screen's density in dpi, that images of the app's resources are scaled to. */
    public static int getBaseDimension() {
        return AppDelegate.getInstance().getResources().getDisplayMetrics().densityDpi;
    }
}
