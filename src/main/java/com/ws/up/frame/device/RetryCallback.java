/*
 * Resends a bit payload through the owning device and reports each result to a delegate callback.
 * On failure it counts an attempt and either resends or, once the limit is reached, reports the
 * failure and then posts a closing SUCC call with message "End fails.". On success it forwards the
 * result and keeps sending while a result object comes back. The same instance is passed back into
 * sendBits, so the attempt counter is shared by the whole chain.
 */
package com.ws.up.frame.device;

import com.ws.up.base.protocol.BaseProt;
import com.ws.up.frame.ProcCodes;
import com.ws.utils.TaskPool;

import java.util.concurrent.atomic.AtomicInteger;

class RetryCallback implements ProcCodes.ResultCallback<BaseProt.ModeProt.EasyTimerProt> {
    final BaseDevice owner;
    final AtomicInteger attempts;
    final int maxAttempts;
    final AtomicInteger pending;
    final ProcCodes.ResultCallback delegate;
    final byte[] payload;

    RetryCallback(BaseDevice owner, AtomicInteger attempts, int maxAttempts, AtomicInteger pending, ProcCodes.ResultCallback delegate, byte[] payload) {
        this.owner = owner;
        this.attempts = attempts;
        this.maxAttempts = maxAttempts;
        this.pending = pending;
        this.delegate = delegate;
        this.payload = payload;
    }

    @Override
    public void onResult(int code, String msg, BaseProt.ModeProt.EasyTimerProt res) {
        boolean again;
        if (code != ProcCodes.SUCC) {
            // give up once the retry budget is used
            if (attempts.getAndIncrement() >= maxAttempts) {
                delegate.onResult(code, msg, res);
                ProcCodes.ResultCallback fin = delegate;
                // The delegate is copied into a local for the lambda, and the closing call is
                // queued on the serial pool with a delay of 10 rather than run inline.
                TaskPool.getSerialPool().postDelayed(() -> fin.onResult(ProcCodes.SUCC, "End fails.", null), 10L);
                return;
            }
            // The shared pending counter is lowered before the same payload is sent again, with
            // the resend flag set.
            pending.decrementAndGet();
            again = true;
        } else {
            delegate.onResult(code, msg, res);
            if (res == null) {
                return;
            }
            again = false;
        }
        owner.sendBits(pending, payload, this, again);
    }
}
