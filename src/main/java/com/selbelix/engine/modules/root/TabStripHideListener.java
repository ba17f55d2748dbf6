package com.selbelix.engine.modules.root;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * When the tab strip has slid up it is gone, unless the tabs were shown again meanwhile.
 */
class TabStripHideListener extends AnimatorListenerAdapter
{
	final SideMenuTabBarController owner ;
	TabStripHideListener(SideMenuTabBarController aOwner)
	{
		owner = aOwner ;
	}
	@Override
	public void onAnimationEnd(Animator animation)
	{
		if (owner.tabsHidden) {
			owner.tabStrip.setVisibility(View.GONE);
		}
	}
}
