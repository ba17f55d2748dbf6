package com.selbelix.engine.helpers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A drawable that draws a progress circle based on the current level
 * of the drawable.  The current level is normalized from 0..10000, which is the
 * range of the level param passed to onLevelChange()...
 *
 */
public class CircularProgressDrawable extends Drawable
{
	private Paint paint = new Paint();

	/**
	 * the center point
	 */
	private Point center = new Point();

	public CircularProgressDrawable()
	{
		paint.setColor(Color.WHITE);
	}

	public void setCenter(int x, int y)
	{
		center.set(x, y);
	}

	@Override
	public void draw(Canvas canvas)
	{
		// do nothing for 0 and 100% levels
		if (getLevel() == 0 || getLevel() == 10000)
			return;

		// Level 2500 gives progress 0.25 and ratio sin(pi/4) ≈ 0.71. The background alpha is then
		// about 36 and the circle alpha about 72.
		float progress = getLevel() / 10000.0f;

		// fade in and out over the course of the progress
		float ratio = (float)Math.sin((Math.PI * progress));

		// get the bounds of the drawable
		Rect bounds = getBounds();

		// Only horizontal offsets count. With bounds centerX 200 and center.x 50 the radius is
		// (150+200)*1.25 = 437.
		int radius = (int)((Math.abs(center.x - bounds.centerX()) + bounds.centerX()) * 1.25f);

		// draw the fade background
		paint.setAlpha((int)(0.2f * ratio * 255.0f));

		// Fills from the canvas origin to width/height, not from the bounds' left/top.
		canvas.drawRect(0, 0, bounds.width(), bounds.height(), paint);

		// draw the growing circle
		paint.setAlpha((int)(0.4f * ratio * 255.0f));

		canvas.drawCircle(center.x, center.y, radius * progress, paint);
	}

	@Override
	public void setAlpha(int alpha)
	{
		// ignoring alpha
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter)
	{
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.UNKNOWN;
	}

	@Override
	protected boolean onLevelChange(int level)
	{
		// Returning true requests a redraw on every level change.
		return true;
	}
}
