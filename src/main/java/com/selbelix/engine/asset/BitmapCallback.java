package com.selbelix.engine.asset;

import android.graphics.Bitmap;

/**
 * Hears the result of an image request, with the tag it was made with.
 */
public interface BitmapCallback {

	void onBitmapReady(Bitmap bitmap, Object tag);

	void onError(Throwable error, Object tag);
}
