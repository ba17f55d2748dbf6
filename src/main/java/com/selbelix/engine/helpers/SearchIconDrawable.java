package com.selbelix.engine.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * The mall search button's icon, 24dp at 12dp from the bounds' top-left, drawn by level: a
 * magnifier at 0 (search input shown), its handle half drawn at 5000 (results shown), and only the
 * lens, a ring, at 10000 (loading).
 */
public class SearchIconDrawable extends Drawable
{
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;

	public SearchIconDrawable(Context context)
	{
		density = context.getResources().getDisplayMetrics().density;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * density);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setColor(int color)
	{
		paint.setColor(color);
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas)
	{
		float radius = 7 * density;
		float cx = getBounds().left + 22 * density;
		float cy = getBounds().top + 22 * density;
		canvas.drawCircle(cx, cy, radius, paint);

		// The handle runs from the lens down-right, 8dp long at level 0 and none at 10000.
		float handle = 8 * density * (1f - getLevel() / 10000f);
		float edge = radius * 0.7071f;
		if (handle > 0)
		{
			canvas.drawLine(cx + edge, cy + edge, cx + edge + handle * 0.7071f, cy + edge + handle * 0.7071f, paint);
		}
	}

	@Override
	protected boolean onLevelChange(int level)
	{
		invalidateSelf();
		return true;
	}

	@Override
	public void setAlpha(int alpha)
	{
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter)
	{
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}
}
