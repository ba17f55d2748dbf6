/*
 * Width-only resize animation: reads the start width from the layout params at construction, and
 * each frame sets the linearly interpolated width and reapplies the params.
 */
package com.selbelix.engine.helpers;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An animation that resizes the specified view to the specified width
 */
public class ViewWidthAnimation extends Animation
{
	private View view;
	private int startWidth, targetWidth;

	public ViewWidthAnimation(final View view, int width)
	{
		this.view = view;
		
		this.targetWidth = width;
		this.startWidth = view.getLayoutParams().width;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation)
	{
		// e.g. start 50, target 20 and time 0.25 give 50 + (int)(-7.5) = 43, since the cast
		// truncates toward zero.
		int width = startWidth + (int)((targetWidth - startWidth) * interpolatedTime);

		ViewGroup.LayoutParams params = view.getLayoutParams();

		params.width = width;

		view.setLayoutParams(params);
	}


	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight)
	{
		super.initialize(width, height, parentWidth, parentHeight);
	}

	@Override
	public boolean willChangeBounds()
	{
		return true;
	}
}
