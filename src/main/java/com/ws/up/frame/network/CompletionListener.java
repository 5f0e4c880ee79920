/*
 * Adapts the generic ProcCodes.BiResultCallback to NetworkSyncManager.onRequestDone. It holds the
 * batch of requests, the counters, the finished flag, the notify-once choice, the callbacks and
 * the owner, and passes all of them on each time an event fires. The counters and the flag are
 * objects passed in from outside, so several listeners given the same objects all report into the
 * same batch.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ProcCodes;
import com.ws.utils.HttpApiPool;
import com.ws.utils.Util;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class CompletionListener implements ProcCodes.BiResultCallback<HttpApiPool.ApiRequest, HttpApiPool.ApiResponse> {
    private final NetSyncTrans[] requests;
    private final AtomicInteger pendingCount;
    private final AtomicInteger successCount;
    private final AtomicBoolean finished;
    private final boolean notifyOnce;
    private final Util.Waiter callback;
    private final Runnable onDone;
    private final NetSyncTrans owner;

    public CompletionListener(NetSyncTrans[] requests,
                              AtomicInteger pendingCount,
                              AtomicInteger successCount,
                              AtomicBoolean finished,
                              boolean notifyOnce,
                              Util.Waiter callback,
                              Runnable onDone,
                              NetSyncTrans owner) {
        this.requests = requests;
        this.pendingCount = pendingCount;
        this.successCount = successCount;
        this.finished = finished;
        this.notifyOnce = notifyOnce;
        this.callback = callback;
        this.onDone = onDone;
        this.owner = owner;
    }

    @Override
    public final void onResult(int code, String message, HttpApiPool.ApiRequest request, HttpApiPool.ApiResponse response) {
        // request and response are cast to HttpApiPool.ApiRequest and ApiResponse, and any other
        // type throws ClassCastException.
        NetworkSyncManager.onRequestDone(requests, pendingCount, successCount, finished, notifyOnce, callback, onDone, owner, code, message, request, response);
    }
}
