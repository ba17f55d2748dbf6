package com.selbelix.engine.modules.root;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * When the notification has slid up it is hidden, unless it was shown again meanwhile.
 */
class NotificationHideListener extends AnimatorListenerAdapter
{
	final SideMenuTabBarController owner ;
	NotificationHideListener(SideMenuTabBarController aOwner)
	{
		owner = aOwner ;
	}
	@Override
	public void onAnimationEnd(Animator animation)
	{
		if (!owner.notificationVisible) {
			owner.notificationContainer.setVisibility(View.GONE);
		}
	}
}
