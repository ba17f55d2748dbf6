package com.selbelix.engine.helpers;

import android.animation.ValueAnimator;
import android.view.Window;

/**
 * Sets the status bar to the blend of the two colours at the animated fraction.
 */
class StatusBarColorUpdateListener implements ValueAnimator.AnimatorUpdateListener
{
	final int startColor ;
	final int endColor ;
	final Window window ;
	StatusBarColorUpdateListener(int aStartColor, int aEndColor, Window aWindow)
	{
		startColor = aStartColor ;
		endColor = aEndColor ;
		window = aWindow ;
	}
	@Override
	public void onAnimationUpdate(ValueAnimator animation)
	{
		window.setStatusBarColor(AnimationHelper.blendColors(startColor, endColor, (Float)animation.getAnimatedValue()));
	}
}
