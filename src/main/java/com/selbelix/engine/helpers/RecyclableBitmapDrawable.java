/*
 * BitmapDrawable with reference counting: retain and release change a counter under the instance
 * lock, and release recycles the bitmap once the count is zero or below. The static retainDrawable
 * and releaseDrawable count any Recyclable directly and recurse into each layer of a
 * LayerDrawable, so a holder of a composite drawable pairs one retain with one release.
 */
package com.selbelix.engine.helpers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;

/**
 * A bitmap drawable with reference counting.
 */
public class RecyclableBitmapDrawable extends BitmapDrawable implements Recyclable
{
	public RecyclableBitmapDrawable(Resources res, Bitmap bitmap)
	{
		super(res, bitmap);
	}

	/**
	 * call retain() on any instances of Recyclable inside the drawable
	 */
	public static void retainDrawable(Drawable drawable)
	{
		if (drawable != null)
		{
			// A Recyclable is counted directly and not searched further; drawable types other than
			// LayerDrawable are ignored.
			if (drawable instanceof Recyclable)
			{
				((Recyclable)drawable).retain();
			}
			else if (drawable instanceof LayerDrawable)
			{
				LayerDrawable layer = (LayerDrawable)drawable;

				for (int idx = 0;idx < layer.getNumberOfLayers();idx++)
					retainDrawable(layer.getDrawable(idx));
			}
		}
	}

	/**
	 * call release() on any instances of Recyclable inside the drawable
	 */
	public static void releaseDrawable(Drawable drawable)
	{
		if (drawable != null)
		{
			if (drawable instanceof Recyclable)
			{
				((Recyclable)drawable).release();
			}
			else if (drawable instanceof LayerDrawable)
			{
				LayerDrawable layer = (LayerDrawable)drawable;

				for (int idx = 0; idx < layer.getNumberOfLayers(); idx++)
					releaseDrawable(layer.getDrawable(idx));
			}
		}
	}

	/**
	 * Starts at 0, so recycleIfUnused on a never-retained drawable recycles it; e.g. retain,
	 * retain, release leaves 1 and keeps the bitmap, and one more release reaches 0 and recycles
	 * it.
	 */
	private int refCount = 0;

	@Override
	public synchronized void retain()
	{
		refCount++;

		Log.w("bitmaps", String.format("RecyclableBitmapDrawable %s retained, refcount=%d", this.toString(), refCount));
	}

	@Override
	public synchronized void release()
	{
		refCount--;

		Log.w("bitmaps", String.format("RecyclableBitmapDrawable %s released, refcount=%d", this.toString(), refCount));

		recycleIfUnused();
	}

	public synchronized void recycleIfUnused()
	{
		if (refCount <= 0)
		{
			Bitmap bitmap = getBitmap();

			// Prevents a second recycle when later releases push the count further below zero.
			if (bitmap != null && !bitmap.isRecycled())
			{
				Log.e("bitmaps", String.format("Bitmap recycled: %s", bitmap.toString()));
				
				bitmap.recycle();
			}
		}
	}
}
