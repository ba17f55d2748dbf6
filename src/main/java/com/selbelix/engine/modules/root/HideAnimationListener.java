package com.selbelix.engine.modules.root;

import android.animation.ValueAnimator;

/**
 * Slides the content back up over the back menu as the value runs from 10000 to 0.
 */
class HideAnimationListener implements ValueAnimator.AnimatorUpdateListener
{
	final SideMenuTabBarController owner ;
	HideAnimationListener(SideMenuTabBarController aOwner)
	{
		owner = aOwner ;
	}
	@Override
	public void onAnimationUpdate(ValueAnimator animation)
	{
		owner.contentContainer.setTranslationY((Integer)animation.getAnimatedValue() / 10000f * owner.backMenu.getHeight());
	}
}
