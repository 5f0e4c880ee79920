/*
 * Receives the result of a switch update on whatever thread delivers it and posts the result code
 * to the adapter's main-thread handler for TimerToggleRunnable.
 */
package com.oe.platform.android.styles.sim.adapter;

import com.ws.up.frame.TransactionQueue.ErrorListener;
import com.ws.up.frame.network.NetTrans;

final class TimerResultCallback<T> implements ErrorListener<NetTrans> {
    final TimerCheckedListener checkedListener;

    TimerResultCallback(TimerCheckedListener timerCheckedListener) {
        this.checkedListener = timerCheckedListener;
    }

    @Override
    public final void onError(NetTrans netTrans, int code, String message) {
        this.checkedListener.adapter.getHandler().post(new TimerToggleRunnable(this, code));
    }
}
