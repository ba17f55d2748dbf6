package com.selbelix.engine.modules.root;

import android.animation.ValueAnimator;

/**
 * Slides the content down over the back menu: 0..10000 is none of the menu's height to all of it.
 */
class ShowAnimationListener implements ValueAnimator.AnimatorUpdateListener
{
	final SideMenuTabBarController owner ;
	ShowAnimationListener(SideMenuTabBarController aOwner)
	{
		owner = aOwner ;
	}
	@Override
	public void onAnimationUpdate(ValueAnimator animation)
	{
		owner.contentContainer.setTranslationY((Integer)animation.getAnimatedValue() / 10000f * owner.backMenu.getHeight());
	}
}
