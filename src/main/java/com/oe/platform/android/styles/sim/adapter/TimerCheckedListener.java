/*
 * Reacts to a timer row's switch. It checks connectivity, flips the item's disabled flag before
 * the server answers, and sends an UpdateRunItem request through OnlineTimerAdapter.runRequest,
 * leaving rollback to TimerResultCallback.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.content.Context;
import android.widget.CompoundButton;

import com.oe.platform.android.util.PermissionUtil;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.NetworkConfig;

final class TimerCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final OnlineTimerAdapter adapter;
    final NetworkConfig.CreateRunItem item;
    final OnlineTimerViewHolder holder;

    TimerCheckedListener(OnlineTimerAdapter onlineTimerAdapter, NetworkConfig.CreateRunItem createRunItem, OnlineTimerViewHolder holder) {
        this.adapter = onlineTimerAdapter;
        this.item = createRunItem;
        this.holder = holder;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Acts only when the switch disagrees with the item, so setChecked calls that already
        // match are ignored. Example: an enabled item that the user turns off (isChecked=false,
        // !disabled=true) proceeds; the offline revert setChecked(true) then matches and is
        // skipped.
        if (isChecked != (!this.item.disabled)) {
            Context context = compoundButton.getContext();
            if (!PermissionUtil.isNetworkAvailable(context)) {
                OnlineTimerAdapter.showNetworkDialog(this.adapter);
                this.holder.getEnabledSwitch().setChecked(!isChecked);
                return;
            }
            NetworkConfig.CreateRunItem createRunItem = this.item;
            createRunItem.disabled = !createRunItem.disabled;
            NetTrans request = new NetTrans.TransRunRequest(createRunItem);
            request.setListener(new TimerResultCallback(this));
            OnlineTimerAdapter.runRequest(this.adapter, request);
        }
    }
}
