/*
 * Extends the base target row with one indicator per switch slot for multi-way sockets. The slot
 * count comes from the target's raw type. Device state is read inside a posted IdRunnable keyed by
 * this binder and the item, and the result is applied through handler only if the holder still
 * shows the same target. Up to eight slot icons are shown, and their selected state follows a bit
 * mask read from the device.
 */
package com.oe.platform.android.styles.sim.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.oe.platform.android.entity.Target;
import com.oe.platform.android.support.IdRunnable;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.logging.Logger;

/**
 * 多路开关的Binder
 * @see BaseTargetAdapter
 */
public class SocketBinder extends BaseTargetAdapter<SocketBinder.SocketViewHolder> {

    public SocketBinder() {
    }

    /**
     * Passes the action and background flags to BaseTargetAdapter unchanged.
     */
    public SocketBinder(boolean needAction, boolean roundBackground) {
        super(needAction, roundBackground);
    }

    @Override
    public SocketViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup
            parent) {
        return new SocketViewHolder(inflater.inflate(R.layout.item_socket, parent, false));
    }

    @Override
    public void onBindViewHolder(SocketViewHolder h, Target target) {
        // The base bind runs first so the shared row views are filled before slot handling.
        super.onBindViewHolder(h, target);
        final int slots = NetworkConfig.DeviceTypes.SwitchTypes.indexOf(target.rawType());
        GlobalNetwork globalNetwork = CoreData.getInstance().getCurrentNetwork();
        // Without a network nothing slot-related is updated, not even the slot row's visibility,
        // so a reused holder keeps its previous slot state.
        if (globalNetwork == null) {
            return;
        }
        // The key mixes this binder's hash with the item id; the multiplication by 31 is done in
        // int before the sum widens to long.
        long key = hashCode() * 31 + getItemId(target);
        UiUtils.post(new IdRunnable(key) {
            @Override
            public void run() {
                BaseDevice baseDevice = globalNetwork.getDeviceOf(target.uniId());
                if (baseDevice == null) {
                    Logger.debug("SocketBinder", "This plug[" + target.name() + "] has null base " +
                            "device");
                    return;
                }
                // The code treats hasLinkFlag as the overall on flag and the getDeviceTime value
                // as a per-slot bit mask.
                final boolean hasOnTags = baseDevice.hasLinkFlag();
                final long multiOnTags = baseDevice.getDeviceTime();
                Logger.debug("SocketBinder", "This plug[" + target.name() + "] has " + slots + "" +
                        " slots, onOff: " + hasOnTags + " multiOnOff: " + multiOnTags);
                //拿到后回主线程改UI
                handler.post(() -> {
                    // The holder may be rebound while the device is being read, so the update is
                    // dropped unless the view's tag is still a Long equal to this target's item
                    // id.
                    if (h.itemView.getTag() == null || !(h.itemView.getTag() instanceof Long)) {
                        return;
                    }
                    long viewId = (long) h.itemView.getTag();
                    if (viewId != getItemId(target)) {
                        return;
                    }
                    //来个数组遍历最简单
                    ImageView[] slotArr = {h.slot1, h.slot2, h.slot3, h.slot4, h.slot5,
                            h.slot6, h.slot7, h.slot8};
                    // Icons past the slot count are hidden; a count above eight still shows only
                    // the eight icons that exist.
                    for (int i = 0; i < slotArr.length; i++) {
                        final ImageView imageView = slotArr[i];
                        if (i < slots) {
                            // Bit i of the mask selects slot i+1, but only when the on flag is
                            // also set. Example: 3 slots, mask 5 (binary 101) and flag true select
                            // slots 1 and 3 but not 2. With the flag false all three are cleared,
                            // and a mask of -1 leaves selection as it was.
                            imageView.setVisibility(View.VISIBLE);
                            //-1表示没有多路状态，不改选中状态
                            if (multiOnTags != -1) {
                                //按位判断这一路是否亮着
                                imageView.setSelected(((1 << i) & multiOnTags) != 0 && hasOnTags);
                            }
                        } else {
                            imageView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
        //只有1路的不显示
        h.slotLayout.setVisibility(slots == 1 ? View.GONE : View.VISIBLE);
    }

    /**
     * 插座各路的ViewHolder
     */
    public class SocketViewHolder extends BaseTargetAdapter.TargetViewHolder {
        /**
         * Row holding all slot icons; it is hidden when the target has a single slot.
         */
        LinearLayout slotLayout;
        /**
         * Slot icons in order; index i in the bind loop maps to bit i of the mask.
         */
        ImageView slot1, slot2, slot3, slot4, slot5, slot6, slot7, slot8;

        public SocketViewHolder(View itemView) {
            super(itemView);
            slotLayout = itemView.findViewById(R.id.llSlot);
            slot1 = itemView.findViewById(R.id.ivSlot1);
            slot2 = itemView.findViewById(R.id.ivSlot2);
            slot3 = itemView.findViewById(R.id.ivSlot3);
            slot4 = itemView.findViewById(R.id.ivSlot4);
            slot5 = itemView.findViewById(R.id.ivSlot5);
            slot6 = itemView.findViewById(R.id.ivSlot6);
            slot7 = itemView.findViewById(R.id.ivSlot7);
            slot8 = itemView.findViewById(R.id.ivSlot8);
        }
    }

}
