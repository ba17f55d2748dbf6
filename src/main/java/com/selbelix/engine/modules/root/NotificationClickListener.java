package com.selbelix.engine.modules.root;

import android.view.View;

/**
 * A click on the notification refreshes the back menu.
 */
class NotificationClickListener implements View.OnClickListener
{
	final SideMenuTabBarController owner ;
	NotificationClickListener(SideMenuTabBarController aOwner)
	{
		owner = aOwner ;
	}
	@Override
	public void onClick(View v)
	{
		owner.refreshBackMenu();
	}
}
