/*
 * Static animation helpers. blendColors mixes each ARGB channel of two colors linearly. The
 * listener factories wrap a single view, an array of views or a Runnable in animator listeners.
 * The status bar methods run a ValueAnimator from 0 to 1 that feeds a StatusBarColorUpdateListener
 * built with the start color, end color and window. animateStatusBarTo reads the window's current
 * status bar color as the start, so callers only pass the target.
 */
package com.selbelix.engine.helpers;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Functions to help with all kinds of animations...
 */
public class AnimationHelper
{
	public static enum AnimationType
	{
		FadeIn
	}

	/**
	 * Shared by all status bar animations; a factor of 1.5 makes the slowdown toward the end
	 * stronger than the default factor of 1.
	 */
	public static final Interpolator decelerator = new DecelerateInterpolator(1.5f);
	
	/**
	 * Blends two colors with a specified amount
	 */
	public static int blendColors(int c1, int c2, float ratio)
	{
	    // A ratio of 0 gives c1 and 1 gives c2; e.g. ratio 0.25 with reds 200 and 100 gives
	    // 200*0.75 + 100*0.25 = 175. The ratio is not clamped, and the int casts truncate toward
	    // zero.
	    final float inverseRatio = 1f - ratio;
	    
	    float r = Color.red(c1) * inverseRatio + Color.red(c2) * ratio;
	    
	    float g = Color.green(c1) * inverseRatio + Color.green(c2) * ratio;
	    
	    float b = Color.blue(c1) * inverseRatio + Color.blue(c2) * ratio;
	    
	    float a = Color.alpha(c1) * inverseRatio + Color.alpha(c2) * ratio;
	    
	    return Color.argb((int)a, (int)r, (int)g, (int)b);
	}
	
	/**
	 * creates an animator listener for the supplied view
	 */
	public static Animator.AnimatorListener listenerForView(final View view)
	{
		// Puts the single view in a one-element array so both view factories share
		// ViewsAnimatorListener.
		final View[] views = new View[1];
		
		views[0] = view;
		
		return listenerForViews(views);
	}

	public static Animator.AnimatorListener listenerForRunnable(final Runnable r)
	{
		return new RunnableAnimatorListener(r); 
	}
	
	/**
	 * creates an animator listener for the supplied views
	 */
	public static Animator.AnimatorListener listenerForViews(final View[] views)
	{
		return new ViewsAnimatorListener(views);
	}
	
	public static void animateStatusBarColor(int startColor, int endColor, long animatorDuration, Window window)
	{
		// Status bar color calls exist only from API level 21, so older devices get no animation.
		if (Build.VERSION.SDK_INT >= 21)
		{
			ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);

			anim.setDuration(animatorDuration);
			anim.setInterpolator(decelerator);
			anim.addUpdateListener(new StatusBarColorUpdateListener(startColor, endColor, window));

			anim.start();
		}
	}
	
	public static void animateStatusBarTo(int endColor, long animatorDuration, Window window)
	{
		if (Build.VERSION.SDK_INT >= 21)
		{
			animateStatusBarColor(window.getStatusBarColor(), endColor, animatorDuration, window);
		}
	}
}
