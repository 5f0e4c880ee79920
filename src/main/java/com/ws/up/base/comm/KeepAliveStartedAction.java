/*
 * A single shared ListenerList action that casts each listener to
 * NetLan.KeepAlive.KeepAliveListeners and calls its onStarted.
 */
package com.ws.up.base.comm;

import com.ws.utils.ListenerList;

public final class KeepAliveStartedAction implements ListenerList.Action
{
	public static final KeepAliveStartedAction INSTANCE = new KeepAliveStartedAction();
	private KeepAliveStartedAction() {}

	@Override
	public final void run(Object c)
	{
		((NetLan.KeepAlive.KeepAliveListeners) c).onStarted();
	}
}
