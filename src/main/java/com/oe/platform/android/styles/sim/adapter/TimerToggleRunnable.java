/*
 * Runs on the main thread after a switch update finishes; on any code other than ok it undoes the
 * early flip of the item's disabled flag.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.View;

import com.ws.utils.ErrorCodes;

import java.util.Objects;

final class TimerToggleRunnable implements Runnable {
    final TimerResultCallback resultCallback;
    final int errorCode;

    TimerToggleRunnable(TimerResultCallback timerResultCallback, int errorCode) {
        this.resultCallback = timerResultCallback;
        this.errorCode = errorCode;
    }

    @Override
    public final void run() {
        if (this.errorCode != ErrorCodes.CommonCodes.ok) {
            TimerCheckedListener checkedListener = this.resultCallback.checkedListener;
            checkedListener.item.disabled = !checkedListener.item.disabled;
            View view = checkedListener.holder.itemView;
            Object tag = view.getTag();
            // The holder may have been recycled for another item. If its tag still equals this
            // item's id (createUtc), the switch is reset directly; otherwise the whole list
            // rebinds.
            if (Objects.equals(tag, Long.valueOf(checkedListener.adapter.getItemId(checkedListener.item)))) {
                this.resultCallback.checkedListener.holder.getEnabledSwitch().setChecked(!this.resultCallback.checkedListener.item.disabled);
            } else {
                OnlineTimerAdapter.getAdapter(this.resultCallback.checkedListener.adapter).notifyDataSetChanged();
            }
        }
    }
}
