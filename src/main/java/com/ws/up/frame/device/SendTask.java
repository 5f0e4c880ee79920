/*
 * Carries out one scheduled send from sendWithRetry, with every run using up one attempt. A
 * negative timeout delivers the packet once and reports at once. Otherwise the packet goes out
 * through owner.send, and SendTaskAck moves on to waiting for the reply. attempts, done and
 * finished are shared with SendTaskAck and with sendWithRetry's reply wrapper: either of them can
 * set attempts to -1 to stop the repeats. When attempts runs out without an acknowledgement, the
 * failure and timeout are reported and the task cancels itself.
 */
package com.ws.up.frame.device;

import com.ws.up.base.comm.DataPacket;

import com.ws.up.base.comm.Comm;
import com.ws.utils.TaskPool;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 发送任务类
 */
class SendTask implements Runnable {
    /**
     * attempts is shared with the reply wrapper; done marks a handled acknowledgement, and
     * finished marks that the final outcome was reported.
     */
    final BaseDevice owner;
    final AtomicInteger attempts;
    final BaseDevice.SendOptions options;
    final DataPacket packet;
    final Comm.StateListener listener;
    final Comm.StateListener fallback;
    final DataPacket replyPacket;
    final AtomicBoolean done;
    final AtomicBoolean finished;
    final int waitId;

    SendTask(BaseDevice owner, AtomicInteger attempts, BaseDevice.SendOptions options, DataPacket packet, Comm.StateListener listener, Comm.StateListener fallback, DataPacket replyPacket, AtomicBoolean done, AtomicBoolean finished, int waitId) {
        this.owner = owner;
        this.attempts = attempts;
        this.options = options;
        this.packet = packet;
        this.listener = listener;
        this.fallback = fallback;
        this.replyPacket = replyPacket;
        this.done = done;
        this.finished = finished;
        this.waitId = waitId;
    }

    /**
     * 任务执行
     */
    @Override
    public void run() {
        // send if needed
        if(attempts.decrementAndGet() >= 0) {
            // Fire-and-forget: the listener gets status 0 and the fallback status 3, and all flags
            // are closed so the next block reports nothing.
            if(options.timeoutMs < 0) {
                if (options.silent) owner.clearBusy();
                owner.deliver(packet);
                if(listener != null) listener.onFailed(packet, 0);
                if(fallback != null) fallback.onSent(replyPacket, 3);
                done.set(true);
                finished.set(true);
                attempts.set(-1);
            }
            else {
                // SendTaskAck receives the transport outcome for this attempt.
                owner.send(packet, new SendTaskAck(this));
            }
        }

        // timeout
        if(attempts.get() < 0 && !done.get()) {
            // For example, with 3 retries runs 1 to 3 transmit and run 4 lands here; the fallback
            // gets 2 when an ack was required, or 3 otherwise.
            if (options.silent) owner.clearBusy();
            if(listener != null) listener.onFailed(packet, 3);
            if(!finished.get()) {
                if(fallback != null) fallback.onSent(replyPacket, options.ackRequired ? 2 : 3);
            }
        }

        // check stop flags
        if (attempts.get() < 0) TaskPool.getParallelPool().cancel(this);
    }
}
