/*
 * Binds a message-summary row whose inner list shows up to three fixed notices chosen by
 * updateMessages. The binder owns one messages list and one MessageAdapter built over it;
 * updateMessages rewrites that list and notifies the adapter, while each bind attaches the same
 * adapter and wires the more link to the dispatcher.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.base.ServiceInfoListener;
import com.oe.platform.android.entity.ServiceInfo;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.replace.LinearLayoutManager;
import com.ws.utils.logging.Logger;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

import me.drakeet.multitype.ItemViewBinder;

public final class CommonMsgBinder extends ItemViewBinder<String, CommonMsgHolder> {

    @NotNull
    public final ServiceInfoListener getDispatcher() {
        return this.dispatcher;
    }

    @NotNull
    private final ServiceInfoListener dispatcher;
    private final int gatewayMsgRes;
    private final int deviceMsgRes;
    private final int resetMsgRes;
    /**
     * Holds string resource ids, not text; MessageAdapter is given this same list instance, so it
     * must be changed in place and never replaced.
     */
    private final ArrayList<Integer> messages;
    @NotNull
    private final MessageAdapter messageAdapter;

    /**
     * Rebuilds the list in a fixed order, gateway, then devices, then reset; for example false,
     * true, true leaves two entries, devices then reset, and all false leaves it empty.
     */
    public final void updateMessages(boolean hasGatewayMsg, boolean hasDeviceMsg, boolean hasResetMsg) {
        messages.clear();
        if (hasGatewayMsg) messages.add(gatewayMsgRes);
        if (hasDeviceMsg) messages.add(deviceMsgRes);
        if (hasResetMsg) messages.add(resetMsgRes);
        messageAdapter.notifyDataSetChanged();
        Logger.debug("CommonMsgBinder", "hasGatewayMsg: " + hasGatewayMsg
                + ", hasDeviceMsg: "
                + hasDeviceMsg
                + ", hasResetMsg: "
                + hasResetMsg);

    }

    @NotNull
    @Override
    protected CommonMsgHolder onCreateViewHolder(@NotNull LayoutInflater inflater, @NotNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_common_msg, parent, false);
        return new CommonMsgHolder(view);
    }

    @Override
    protected long getItemId(@NotNull String item) {
        // Hash-based stable id, so equal strings share an id.
        return item.hashCode();
    }

    @Override
    public void onBindViewHolder(@NotNull CommonMsgHolder holder, @NotNull String item) {
        RecyclerView recycler = holder.getRecycler();
        recycler.setAdapter(this.messageAdapter);
        RecyclerView listRecycler = holder.getRecycler();
        ViewGroup recyclerGroup = holder.getRecycler();
        Context context = recyclerGroup.getContext();
        // A new layout manager is made on each bind, since one manager instance cannot be attached
        // to two RecyclerViews.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        listRecycler.setLayoutManager(layoutManager);
        holder.getMoreText().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // The more link hands the message service info to the dispatcher passed in at
                // construction.
                dispatcher.onServiceInfo(ServiceInfo.Companion.getMsg());
            }
        });
    }

    public CommonMsgBinder(@NotNull ServiceInfoListener dispatcher) {
        super();
        this.dispatcher = dispatcher;
        this.gatewayMsgRes = R.string.gateway_not_ready;
        this.deviceMsgRes = R.string.devices_waiting_to_be_processed;
        this.resetMsgRes = R.string.has_reseted_devices;
        this.messages = new ArrayList<Integer>();
        this.messageAdapter = new MessageAdapter(this.messages);
    }
}
