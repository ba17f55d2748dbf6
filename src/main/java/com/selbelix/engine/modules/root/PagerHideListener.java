package com.selbelix.engine.modules.root;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * When the tabs are hidden, the strip is gone and the pager takes its place: its offset is undone.
 */
class PagerHideListener extends AnimatorListenerAdapter
{
	final SideMenuTabBarController owner ;
	PagerHideListener(SideMenuTabBarController aOwner)
	{
		owner = aOwner ;
	}
	@Override
	public void onAnimationEnd(Animator animation)
	{
		if (owner.tabsHidden) {
			owner.viewPager.setTranslationY(0);
		}
	}
}
