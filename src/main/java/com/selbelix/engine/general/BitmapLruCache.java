/*
 * Volley's image cache backed by an LruCache whose limit and entry sizes are both counted in
 * bytes.
 */
package com.selbelix.engine.general;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache of decoded images, bounded by bytes: an eighth of the heap.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapLruCache() {
        // For example a 256 MB heap gives a 32 MB limit; min keeps the value within int range.
        super((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8));
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // The bitmap's byte count, so the limit above is in bytes and not in entries.
        return value.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
