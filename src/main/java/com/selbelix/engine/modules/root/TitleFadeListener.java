package com.selbelix.engine.modules.root;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * When the old title has faded out, the new one fades in, with the visualizer button.
 */
class TitleFadeListener extends AnimatorListenerAdapter
{
	final SideMenuTabBarController owner ;
	final String title ;
	TitleFadeListener(SideMenuTabBarController aOwner, String aTitle)
	{
		owner = aOwner ;
		title = aTitle ;
	}
	@Override
	public void onAnimationEnd(Animator animation)
	{
		owner.toolbarTitle.setText(title);
		owner.toolbarTitle.animate().alpha(1).setDuration(150).setListener(null);
		owner.showVisualizerButton.animate().alpha(1).setDuration(150);
	}
}
