package com.selbelix.engine.modules.root;

import android.app.AlertDialog;
import android.content.Intent;

import com.wix.touch.visualizer.R;

/**
 * A push notification that opened the app: its "message" extra is shown in a dialog. An intent
 * without one (a plain start) is left alone.
 */
class NotificationIntentRunnable implements Runnable
{
	final SideMenuTabBarController owner ;
	final Intent intent ;
	NotificationIntentRunnable(SideMenuTabBarController aOwner, Intent aIntent)
	{
		owner = aOwner ;
		intent = aIntent ;
	}
	@Override
	public void run()
	{
		String message = intent == null ? null : intent.getStringExtra("message");
		if (message != null) {
			new AlertDialog.Builder(owner).setTitle(R.string.app_name).setMessage(message)
					.setPositiveButton(android.R.string.ok, null).show();
		}
	}
}
