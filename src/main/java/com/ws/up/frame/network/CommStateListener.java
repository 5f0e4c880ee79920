/*
 * Watches one Comm for a NetworkRouter: any status other than 4 clears the router's localAddrCache
 * and detaches this listener from the Comm.
 */
package com.ws.up.frame.network;

import com.ws.up.base.comm.CommAddr;
import com.ws.up.base.comm.Comm;
import com.ws.utils.TaskPool;

class CommStateListener extends Comm.CommListener {
    final NetworkRouter router;
    final Comm comm;

    CommStateListener(NetworkRouter r, Comm c) {
        router = r;
        comm = c;
    }

    @Override
    public void onStatus(CommAddr sourceAddr, int status, int reason) {
        if (status != 4) {
            router.localAddrCache.clear();
            // Removal is queued on the serial pool instead of being done inside the status
            // callback itself.
            TaskPool.getSerialPool().post(() -> {
                comm.removeListener(this);
            });
        }
    }
}
