/*
 * A single shared ListenerList action that casts each listener to
 * NetLan.KeepAlive.KeepAliveListeners and calls its onKeepAlive.
 */
package com.ws.up.base.comm;

import com.ws.utils.ListenerList;

public final class ThrowingCallback2 implements ListenerList.Action
{
	public static final ThrowingCallback2 INSTANCE = new ThrowingCallback2();
	private ThrowingCallback2() {}

	@Override
	public final void invoke(Object c)
	{
		((NetLan.KeepAlive.KeepAliveListeners) c).onKeepAlive();
		throw null;
	}
}
