package com.selbelix.engine.helpers;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

/**
 * The SaturationAnimation object animates the saturation of an image view's
 * color filter from a start value to an end value
 */
public class SaturationAnimation extends Animation
{
	/**
	 * transforms a saturation value into a ColorFilter
	 */
	public static ColorFilter saturationFilter(float saturation)
	{
		// Saturation 0 gives grayscale and 1 leaves colors unchanged.
		ColorMatrix cm = new ColorMatrix();
		
		cm.setSaturation(saturation);
		
		return new ColorMatrixColorFilter(cm);
	}
	
	private ImageView imageView;

	private float startSaturation;
	private float endSaturation;
	
	public SaturationAnimation(ImageView imageView, float startSaturation, float endSaturation)
	{
		this.imageView = imageView;
		this.startSaturation = startSaturation;
		this.endSaturation = endSaturation;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		// Linear blend; going from 0 to 1 at time 0.3 gives 0.3.
		float saturation = startSaturation + ((endSaturation - startSaturation) * interpolatedTime);
		
		// A new filter is built and applied on every frame.
		imageView.setColorFilter(saturationFilter(saturation));
	}
}
