/*
 * Adapter that captures one call's state: cancel flag, target id, result holder, pending set,
 * finished flag and completion action. On every status it hands that state to the owner's
 * handleStatus along with the code and message. The state objects are shared with the creator, so
 * changes made in handleStatus are visible to it.
 */
package com.ws.up.frame.network;

import com.ws.up.frame.ProcCodes;
import com.ws.up.frame.UniId;
import com.ws.utils.UnsignedConversions;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 将状态回调转发给 {@link NetTrans.TransDeviceDel}.
 */
public final class StatusCallback implements ProcCodes.StatusCallback {
    private final NetTrans.TransDeviceDel owner;
    private final AtomicBoolean cancelled;
    private final UniId targetId;
    private final UnsignedConversions.ObjectRef<String> sink;
    private final Set<UniId> pending;
    private final AtomicBoolean finished;
    private final Runnable onDone;

    public StatusCallback(final NetTrans.TransDeviceDel owner, final AtomicBoolean cancelled, final UniId targetId, final UnsignedConversions.ObjectRef<String> sink, final Set<UniId> pending, final AtomicBoolean finished, final Runnable onDone) {
        this.owner = owner;
        this.cancelled = cancelled;
        this.targetId = targetId;
        this.sink = sink;
        this.pending = pending;
        this.finished = finished;
        this.onDone = onDone;
    }

    @Override
    public final void onStatus(final int code, final String msg) {
        // Arguments are passed in the stored order, followed by the status code and message.
        this.owner.handleStatus(
                this.cancelled,
                this.targetId,
                this.sink,
                this.pending,
                this.finished,
                this.onDone,
                code,
                msg
        );
    }
}
