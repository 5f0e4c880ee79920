/*
 * Waits, over repeated runs, for a network to appear in the network manager. The run that settles
 * the outcome sets the shared done flag and reports once: SUCC with a SharedNetwork when the
 * network exists, NOT_EXIST when the id matches the owner's networkId but no network is present,
 * or TIMEOUT after 30 seconds. Any later run sees the flag and removes itself from the parallel
 * task pool.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.ProcCodes;
import com.ws.utils.TaskPool;

import java.util.concurrent.atomic.AtomicBoolean;

/** Polls until the shared network is available, rejected or timed out. */
class NetworkReadyPoller implements Runnable {
  final NetworkSharing owner;
  final AtomicBoolean done;
  final UniId networkId;
  final ProcCodes.ResultCallback callback;
  long startTime;

  NetworkReadyPoller(NetworkSharing owner, AtomicBoolean done,
                     UniId networkId, ProcCodes.ResultCallback cb) {
    this.owner = owner;
    this.done = done;
    this.networkId = networkId;
    this.callback = cb;
    // The 30-second limit counts from construction, not from the first run.
    startTime = System.currentTimeMillis();
  }

  @Override
  public void run() {
    if (done.get()) {
      TaskPool.getParallelPool().remove(this);
      return;
    }
    GlobalNetwork net = CoreData.getInstance().networkManager.getNetwork(networkId);
    if (net != null) {
      done.set(true);
      NetworkSharing.SharedNetwork result = new NetworkSharing.SharedNetwork(net.getLocalId(), net.getSelfName());
      if (callback != null)
        callback.onResult(ProcCodes.SUCC, "Done", result);
    } else {
      if(networkId.equals(owner.networkId)){
        done.set(true);
        if (callback != null)
          callback.onResult(ProcCodes.NOT_EXIST, "Manager rejected.", null);
      }else {
        if ((System.currentTimeMillis() - startTime) >= 30000L) {
          done.set(true);
          if (callback != null)
            callback.onResult(ProcCodes.TIMEOUT, "Timeout", null);
        }
      }
    }
  }
}
