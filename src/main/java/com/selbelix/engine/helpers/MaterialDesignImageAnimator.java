/*
 * Animates an ImageView from transparent, dark grey toward its normal colours, then removes the
 * filter. ColorMatrixEvaluator fills one matrix from the animation fraction alone. ObjectAnimator
 * writes that matrix through the colorMatrix property of AnimateColorMatrixColorFilter, which
 * rebuilds its filter, and the update listener installs that filter on the view each frame.
 */
package com.selbelix.engine.helpers;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.widget.ImageView;

public class MaterialDesignImageAnimator {

	/**
	 * Its getColorMatrix and setColorMatrix form the "colorMatrix" property that ObjectAnimator
	 * finds by name, so renaming them breaks the animation.
	 */
	static class AnimateColorMatrixColorFilter
	{
		private ColorMatrixColorFilter filter;
		private ColorMatrix colorMatrix;

		public AnimateColorMatrixColorFilter(ColorMatrix colorMatrix) {
			setColorMatrix(colorMatrix);
		}

		public ColorMatrixColorFilter getFilter() {
			return filter;
		}

		public ColorMatrix getColorMatrix() {
			return colorMatrix;
		}

		/**
		 * Builds a new filter on every set, so each frame gets a filter with that frame's values.
		 */
		public void setColorMatrix(ColorMatrix colorMatrix) {
			this.colorMatrix = colorMatrix;
			this.filter = new ColorMatrixColorFilter(colorMatrix);
		}
	}

	/**
	 * Reuses one matrix and one value array across frames. Entries 15 to 17 and 19 stay 0, so the
	 * output alpha is the source alpha scaled by entry 18.
	 */
	private static class ColorMatrixEvaluator implements TypeEvaluator {
		private ColorMatrix matrix;
		float []matrixValues = new float[20];

		public ColorMatrixEvaluator()
		{
			matrix = new ColorMatrix();
		}

		public ColorMatrix getMatrix() {
			return matrix;
		}

		@Override
		public Object evaluate(float delta, Object startValue,
				Object endValue) {
			// Alpha reaches 1 at a third of the way; a fraction of 0.2 gives 0.6.
			float f = delta * 3;
			// Alpha scale
			matrixValues[18] = Math.min(f, 1);

			// The brightness offset goes from -50 at the start to 0 at fraction 5/6; at 0.5 it is
			// -round(50 × (1 − 1.5/2.5)) = -20.
			float color = 50 * (1-Math.min(f,2.5f)/(2.5f));
			color = Math.round(color);
			matrixValues[14] = matrixValues[9] = matrixValues[4] = -color;

			// The grey weights are scaled by t, which stays at 0.8 up to fraction 0.2 and falls to
			// 0 at the end, while the diagonal gains the fraction. At 0.5 the red row is 0.6065,
			// 0.3575, 0.036; at 1 it is the identity.
			float t=(1 - Math.max(0.2f, delta));
			float redWeight = 0.213f * t;
			float greenWeight = 0.715f * t;
			float blueWeight = 0.072f * t;

			matrixValues[0] = redWeight + delta;
			matrixValues[1] = greenWeight;
			matrixValues[2] = blueWeight;
			matrixValues[3] = 0;
			matrixValues[5] = redWeight;
			matrixValues[6] = greenWeight + delta;
			matrixValues[7] = blueWeight;
			matrixValues[8] = 0;
			matrixValues[10] = redWeight;
			matrixValues[11] = greenWeight;
			matrixValues[12] = blueWeight + delta;
			matrixValues[13] = 0;


			matrix.set(matrixValues);
			return matrix;
		}
	}

	public static void animateToGrayscale(final ImageView imageView, long duration)
	{
		ColorMatrixEvaluator matrixEvaluator = new ColorMatrixEvaluator();
		final AnimateColorMatrixColorFilter colorFilter = new AnimateColorMatrixColorFilter(matrixEvaluator.getMatrix());
		imageView.setColorFilter(colorFilter.getFilter());

		// Given one value, the animator reads the start from getColorMatrix; the evaluator ignores
		// both values.
		ObjectAnimator anim = ObjectAnimator.ofObject(colorFilter, "colorMatrix", matrixEvaluator, matrixEvaluator.getMatrix());

		anim.addUpdateListener(new AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				imageView.setColorFilter(colorFilter.getFilter());
			}
		});

		anim.addListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The final matrix is the identity, so dropping the filter leaves the image
				// looking the same; a cancel drops it too.
				imageView.setColorFilter(null);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				imageView.setColorFilter(null);
			}
		});
		anim.setDuration(duration);
		anim.start();
	}
	
}
