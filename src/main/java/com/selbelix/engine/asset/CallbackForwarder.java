/*
 * Passes a post-processed bitmap, or an error, with its tag on to the callback of the
 * ResponseForwarder it wraps. A null callback drops both.
 */
package com.selbelix.engine.asset;

import android.graphics.Bitmap;

class CallbackForwarder implements BitmapCallback {
	final ResponseForwarder wrapper;

	CallbackForwarder(ResponseForwarder wrapper) {
		this.wrapper = wrapper;
	}

	@Override
	public void onBitmapReady(Bitmap bm, Object tag) {
		if (wrapper.callback != null) {
			wrapper.callback.onBitmapReady(bm, tag);
		}
	}

	@Override
	public void onError(Throwable error, Object tag) {
		if (wrapper.callback != null) {
			wrapper.callback.onError(error, tag);
		}
	}

}
