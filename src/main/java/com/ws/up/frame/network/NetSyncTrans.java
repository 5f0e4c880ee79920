/*
 * Base for sync transactions that adds an optional GlobalNetwork to ApiRequestHelper. The
 * no-argument constructor leaves network null, while the other constructor rejects a null net with
 * IllegalArgumentException.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ApiRequestHelper;

/**
 * Base class of synchronize transaction class.
 *
 */
@SuppressWarnings("all")
public class NetSyncTrans extends ApiRequestHelper {
  /** The net for this session. */
  GlobalNetwork network;

  public NetSyncTrans() {
  }

  public NetSyncTrans(GlobalNetwork net) {
    if (net == null)
      throw new IllegalArgumentException("Cannot init NetSyncTrans with invalid net: " + net);
    this.network = net;
  }
}
