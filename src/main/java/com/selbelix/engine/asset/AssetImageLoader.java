/*
 * Lets one image request skip Volley's caches. get sets the bypass flag on the wrapped ImageCache
 * only for the span of the base get call, where Volley both looks up the memory cache and builds
 * the network request, so getBitmap and makeImageRequest both see it. The finally block clears the
 * flag, so calls after it use the cache again.
 */
package com.selbelix.engine.asset;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * Volley's image loader with a cache switch: a request made without the cache neither reads the
 * memory cache nor keeps its response in the HTTP cache.
 */
class AssetImageLoader extends ImageLoader {

	private final CacheSwitch cache;

	AssetImageLoader(RequestQueue queue, ImageCache imageCache) {
		this(queue, new CacheSwitch(imageCache));
	}

	private AssetImageLoader(RequestQueue queue, CacheSwitch cache) {
		super(queue, cache);
		this.cache = cache;
	}

	ImageContainer get(String url, ImageListener listener, int maxWidth, int maxHeight, boolean useCache) {
		cache.bypass = !useCache;
		try {
			return get(url, listener, maxWidth, maxHeight);
		} finally {
			cache.bypass = false;
		}
	}

	@Override
	protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, String cacheKey) {
		Request<Bitmap> request = super.makeImageRequest(requestUrl, maxWidth, maxHeight, scaleType, cacheKey);
		// This decides only whether Volley's HTTP cache keeps the response; putBitmap still
		// forwards the decoded bitmap to the memory cache.
		request.setShouldCache(!cache.bypass);
		return request;
	}

	private static class CacheSwitch implements ImageCache {
		final ImageCache cache;
		boolean bypass;

		CacheSwitch(ImageCache cache) {
			this.cache = cache;
		}

		@Override
		public Bitmap getBitmap(String url) {
			return bypass ? null : cache.getBitmap(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			cache.putBitmap(url, bitmap);
		}
	}
}
