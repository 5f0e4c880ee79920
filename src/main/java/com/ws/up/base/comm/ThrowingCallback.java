/*
 * Singleton ListenerList action that calls notifyTimeout on the keep-alive listener it is given,
 * then executes throw null, which raises a NullPointerException.
 */
package com.ws.up.base.comm;

import com.ws.utils.ListenerList;

/**
 * Callback that notifies a keep-alive listener and then throws.
 */
public final class ThrowingCallback implements ListenerList.Action<NetLan.KeepAlive.KeepAliveListeners> {

  public final static ThrowingCallback INSTANCE = new ThrowingCallback();

  private ThrowingCallback() {
  }

  @Override
  public final void accept(NetLan.KeepAlive.KeepAliveListeners keepAliveListeners) {
    keepAliveListeners.notifyTimeout();
    throw null;
  }
}
