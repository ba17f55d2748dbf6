/*
 * Animates a view's layout width and height from their values at construction to the given
 * targets. Each frame writes linearly interpolated sizes into the layout params, and
 * willChangeBounds returns true.
 */
package com.selbelix.engine.helpers;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An animation that resizes the specified view to the specified width/height bounds
 */
public class ViewResizeAnimation extends Animation
{
	private View view;
	private int startWidth, startHeight, targetWidth, targetHeight;

	public ViewResizeAnimation(final View view, int width, int height)
	{
		this.view = view;
		
		this.targetWidth = width;
		// Read once at construction; a MATCH_PARENT (-1) or WRAP_CONTENT (-2) start is
		// interpolated as that raw number.
		this.startWidth = view.getLayoutParams().width;
		
		this.targetHeight = height;
		this.startHeight = view.getLayoutParams().height;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation)
	{
		// Truncated to int; e.g. start 100, target 300 and time 0.5 give 100 + 100 = 200.
		int effectiveWidth = startWidth + (int)((targetWidth - startWidth) * interpolatedTime);
		int effectiveHeight = startHeight + (int)((targetHeight - startHeight) * interpolatedTime);
		
		ViewGroup.LayoutParams params = view.getLayoutParams();
		
		params.width = effectiveWidth;
		
		params.height = effectiveHeight;
		
		// The params are set again so the view requests a new layout with the changed size.
		view.setLayoutParams(params);
	}

	@Override
	public boolean willChangeBounds()
	{
		return true;
	}
}
