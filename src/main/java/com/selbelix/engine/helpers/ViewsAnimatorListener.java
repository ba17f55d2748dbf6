/*
 * When the animation ends, every non-null view in the array is set to GONE, so it takes no layout
 * space and gets no touches; null entries are skipped.
 */
package com.selbelix.engine.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Hides its views once they have faded out.
 */
class ViewsAnimatorListener extends AnimatorListenerAdapter
{
	final View[] views ;
	ViewsAnimatorListener(View[] aViews)
	{
		views = aViews ;
	}
	@Override
	public void onAnimationEnd(Animator animation)
	{
		for (View view : views)
		{
			if (view != null)
				view.setVisibility(View.GONE);
		}
	}
}
