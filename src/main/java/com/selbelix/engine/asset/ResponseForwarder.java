/*
 * Turns one image response into BitmapCallback calls, keeping the request's tag and its optional
 * post-processor. With a post-processor, the bitmap is passed to it, and whatever result it
 * produces reaches the callback through a CallbackForwarder. Otherwise the bitmap goes to the
 * callback directly.
 */
package com.selbelix.engine.asset;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.selbelix.engine.helpers.BitmapPostProcessor;

class ResponseForwarder implements ImageLoader.ImageListener {
	final AssetLoader owner;
	final BitmapPostProcessor postProcessor;
	final BitmapCallback callback;
	final Object tag;
	
	ResponseForwarder(AssetLoader owner, BitmapPostProcessor postProcessor, BitmapCallback callback, Object tag) {
		this.owner = owner;
		this.postProcessor = postProcessor;
		this.callback = callback;
		this.tag = tag;
	}
	
	@Override
	public void onResponse(ImageLoader.ImageContainer r, boolean isImmediate) {
		// A response with no bitmap reaches no callback and is not reported as an error either.
		if (postProcessor != null && r.getBitmap() != null) {
			postProcessor.process(r.getBitmap(), new CallbackForwarder(this), tag);
		} else if (callback != null && r.getBitmap() != null) {
			callback.onBitmapReady(r.getBitmap(), tag);
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		if (callback != null) {
			// An error that wraps no exception, such as an error status, is handed on itself.
			callback.onError(error.getCause() != null ? error.getCause() : error, tag);
		}
	}
	
}
