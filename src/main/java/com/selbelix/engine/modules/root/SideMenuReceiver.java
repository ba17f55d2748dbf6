package com.selbelix.engine.modules.root;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The "required_update_detected" broadcast shows the notification.
 */
class SideMenuReceiver extends BroadcastReceiver
{
	final SideMenuTabBarController owner ;
	SideMenuReceiver(SideMenuTabBarController aOwner)
	{
		owner = aOwner ;
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (!owner.notificationVisible) {
			owner.showNotification();
		}
	}
}
