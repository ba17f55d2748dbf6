package com.selbelix.engine.modules.root;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selbelix.engine.helpers.MallOptionsMenu;

/**
 * The "required_update_detected" broadcast shows the notification; a completed configuration
 * update (a mall app's) is taken up after the update delay.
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
		if ("com.selbelix.confUpdateComplete".equals(intent.getAction())) {
			if (owner.backMenu instanceof MallOptionsMenu) {
				((MallOptionsMenu)owner.backMenu).refresh(owner.updateDelay);
			}
		}
		else if (!owner.notificationVisible) {
			owner.showNotification();
		}
	}
}
