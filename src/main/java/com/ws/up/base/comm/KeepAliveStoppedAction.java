/*
 * Singleton ListenerList action that tells the keep-alive listener it is given that a keep-alive
 * period stopped.
 */
package com.ws.up.base.comm;

import com.ws.utils.ListenerList;

/**
 * Callback that notifies a keep-alive listener.
 */
public final class KeepAliveStoppedAction implements ListenerList.Action<NetLan.KeepAlive.KeepAliveListeners> {

  public final static KeepAliveStoppedAction INSTANCE = new KeepAliveStoppedAction();

  private KeepAliveStoppedAction() {
  }

  @Override
  public final void run(NetLan.KeepAlive.KeepAliveListeners keepAliveListeners) {
    keepAliveListeners.onStopped();
  }
}
