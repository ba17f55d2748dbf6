/*
 * Holds a target object; the two-argument constructor schedules run through a DelayedTaskHandler
 * message delivered after the given delay in milliseconds.
 */
package com.selbelix.engine.helpers;

import android.os.Message;

public class DelayedTask implements Runnable
{
	protected Object target;

	public DelayedTask(Object target)
	{
		this.target = target;
	}
	
	public DelayedTask(Object target, int delay)
	{
		this.target = target;

		new DelayedTaskHandler(this).sendMessageDelayed(new Message(), delay);
	}

	@Override
	public void run()
	{
		if (target == null)
		{
		}
	}
}
