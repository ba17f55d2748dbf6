package com.selbelix.engine.helpers;

import android.graphics.Bitmap;

import com.selbelix.engine.asset.BitmapCallback;

/**
 * Turns a loaded bitmap into the one that is shown, and hands it on with its tag.
 */
public interface BitmapPostProcessor {

    void process(Bitmap bitmap, BitmapCallback callback, Object tag);
}
