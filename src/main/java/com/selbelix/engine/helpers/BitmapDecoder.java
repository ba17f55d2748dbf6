package com.selbelix.engine.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes bitmaps from the app's resources.
 */
public class BitmapDecoder {

    public static Bitmap loadBitmap(int resourceId, Context context) {
        return BitmapFactory.decodeResource(context.getResources(), resourceId);
    }
}
