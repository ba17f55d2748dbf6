/*
 * Lets a plain Runnable serve as the end callback of an animation, including a cancelled one; a
 * null runnable makes the listener do nothing.
 */
package com.selbelix.engine.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Runs its runnable when the animation ends.
 */
class RunnableAnimatorListener extends AnimatorListenerAdapter
{
	final Runnable runnable ;
	RunnableAnimatorListener(Runnable aRunnable)
	{
		runnable = aRunnable ;
	}
	@Override
	public void onAnimationEnd(Animator animation)
	{
		if (runnable != null)
			runnable.run();
	}
}
