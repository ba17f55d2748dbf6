/*
 * Handler that calls its DelayedTask's run on the handler's thread whenever any message arrives,
 * ignoring the message content.
 */
package com.selbelix.engine.helpers;

import android.os.Handler;
import android.os.Message;

class DelayedTaskHandler extends Handler
{
	final DelayedTask owner ;
	DelayedTaskHandler(DelayedTask aOwner)
	{
		owner = aOwner ;
	}
	@Override
	public void handleMessage(Message msg)
	{
		owner.run();
	}
}
