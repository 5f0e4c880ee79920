/*
 * Holds the timer slots of one device: the constructor seeds items from TimerCache by the device
 * key, and applyResult later replaces them with a fresh read. The support field gives the number
 * of slots, and usable plus getUsablePosition pick a slot position that no existing item occupies.
 * Items carry a per-row setting flag.
 */
package com.oe.platform.android.entity;

import com.oe.platform.android.common.TimerCache;
import com.ws.up.frame.ProcCodes;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;

import java.util.ArrayList;

public class Timer {
    private static final String TAG = "Timer";

    public NetworkConfig.DeviceBaseConfig dbc;
    public BaseDevice bd;
    /**
     * Slot count reported by the last read. It stays 0 until applyResult runs, so until then no
     * index is usable.
     */
    public int support = 0;
    public boolean isSelected = false;
    public ArrayList<Item> items = new ArrayList<>();
    public String error = null;
    /**
     * Set once items come from either the cache or a read result.
     */
    public boolean read = false;

    public Timer(NetworkConfig.DeviceBaseConfig dbc, GlobalNetwork net) {
        if (dbc == null) throw new NullPointerException("dbc == null!");
        this.dbc = dbc;
        this.bd = net.getDeviceOf(dbc.devId);
        // A cached result restores items and read, but support is left at 0, so getUsablePosition
        // returns -1 until applyResult supplies it.
        TimerCache.ReadResult rr = TimerCache.getInstance().getCached(dbc.getKeyString());
        if (rr != null) {
            for (TimerCache.TimerItem item : rr.items) {
                items.add(new Item(item));
            }
            this.read = true;
        }
    }

    public void applyResult(TimerCache.ReadResult result) {
        this.items.clear();
        for (TimerCache.TimerItem timerItem : result.items) {
            this.items.add(new Item(timerItem));
        }
        this.support = result.support;
        this.read = true;
        // A successful read clears any earlier error; otherwise the result's reason is kept for
        // display.
        this.error = result.code == ProcCodes.SUCC ? null : result.reason;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o != null && Timer.class == o.getClass()) {
            Timer t = (Timer) o;
            // Two timers match when their device configs are equal;
            // hashCode uses only the config.
            return dbc != null ? dbc.equals(t.dbc) : t.dbc == null;
        }
        return false;
    }

    /**
     * With support 4 and items at positions 0 and 2, size 2 is below 4 and the scan returns 1.
     * When items already fill every slot, -1 is returned without scanning.
     */
    public int getUsablePosition() {
        if (items.size() < support) {
            for (int i = 0; i < support; i++) {
                if (usable(i)) return i;
            }
        }
        return -1;
    }

    @Override
    public int hashCode() {
        return dbc != null ? dbc.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Timer{" +
                "dbc=" + dbc +
                ", bd=" + bd +
                ", support=" + support +
                ", isSelected=" + isSelected +
                ", items=" + items +
                ", error='" + error + '\'' +
                '}';
    }

    /**
     * Rejects indexes outside 0 to support - 1, then does a linear scan for an item already at
     * that position.
     */
    public boolean usable(int index) {
        if (index < 0 || index >= support) return false;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).timerItem.position == index) return false;
        }
        return true;
    }

    public static class Item {
        public TimerCache.TimerItem timerItem;
        public boolean setting = false;

        public Item(TimerCache.TimerItem item) {
            this.timerItem = item;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o != null && Item.class == o.getClass()) {
                return this.timerItem != null ? this.timerItem.equals(((Item) o).timerItem) : ((Item) o).timerItem == null;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return timerItem != null ? timerItem.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "Item{" +
                    "setting=" + setting +
                    ", timerItem=" + timerItem +
                    '}';
        }
    }
}
