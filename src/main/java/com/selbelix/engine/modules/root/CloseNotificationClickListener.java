/*
 * Handles a click on the notification's close button by asking the owning controller to hide the
 * notification.
 */
package com.selbelix.engine.modules.root;

import android.view.View;

/**
 * The notification's close button hides it.
 */
class CloseNotificationClickListener implements View.OnClickListener
{
	final SideMenuTabBarController owner ;
	CloseNotificationClickListener(SideMenuTabBarController aOwner)
	{
		owner = aOwner ;
	}
	@Override
	public void onClick(View v)
	{
		owner.hideNotification();
	}
}
