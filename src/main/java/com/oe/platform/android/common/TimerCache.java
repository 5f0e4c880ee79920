/*
 * Reads, caches, switches and deletes the timer slots of devices, and broadcasts each outcome to
 * registered TimerListener objects. One shared instance keeps an LRU cache of ReadResult keyed by
 * device name, plus a set of device names with a read in flight, so overlapping fetches for one
 * device collapse into one. fetchTimers asks the device for its slot count, then streams timer
 * entries, notifying per entry and once more at the end; only fully successful reads are cached.
 * switchTimer and deleteTimer send a timer frame and patch the cached list when the device
 * answers.
 */
package com.oe.platform.android.common;

import android.util.LruCache;

import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.ws.up.base.protocol.BaseProt;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.ProcCodes;
import com.ws.up.frame.UniId;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.logging.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class TimerCache {

    public static final String LOG_TAG = "o";

    /**
     * Holds results for up to 1024 devices, keyed by device name. Entries older than two minutes
     * are bypassed by fetchTimers but are still returned by getCached and used by
     * findFreePosition.
     */
    private final LruCache<String, ReadResult> cache = new LruCache<>(1024);

    /**
     * Device names whose read is in progress; guarded by its own lock and cleared on summary
     * failure or when the final entry marker arrives.
     */
    private final HashSet<String> pendingKeys = new HashSet<>();

    private static volatile TimerCache instance;

    /**
     * Every notification walks this list in insertion order.
     */
    private final List<TimerListener> listeners = new ArrayList<>();

    /**
     * Double-checked lazy creation; the volatile field makes the constructed instance visible to
     * other threads.
     */
    public static TimerCache getInstance() {
        if (instance == null) {
            synchronized (TimerCache.class) {
                if (instance == null) {
                    instance = new TimerCache();
                }
            }
        }
        return instance;
    }

    private TimerCache() { }

    private void notifyListeners(ReadResult result) {
        for (TimerListener listener : listeners) {
            listener.onReadSummary(result);
        }
    }

    /**
     * fromUi means the user chose the state value, so the protocol is set to it before sending and
     * the frame carries the new state. Non-UI calls send the item's protocol as it stands.
     */
    private void applySwitch(boolean fromUi, boolean value, BaseDevice dev, TimerItem item) {
        if (fromUi) {
            item.protocol.setValid(value);
        }
        dev.setTimer(item.position, item.protocol, (c, m) -> {
            if (fromUi) {
                // Evaluates as (c == SUCC) == value: on success enabled becomes value, on failure
                // it becomes !value, so with value true a failed send leaves the item disabled.
                item.protocol.setValid(c == ProcCodes.SUCC == value);
            }
            notifySwitch(fromUi, value, dev, item, c, m);
            ReadResult result = getCached(dev.getDeviceName());
            if (result == null) {
                return;
            }
            List<TimerItem> list = result.items;
            // indexOf relies on TimerItem.equals, which matches by network, device and position
            // rather than by identity.
            int index = list.indexOf(item);
            if (c == ProcCodes.SUCC) {
                if (index == -1) {
                    list.add(item);
                    Logger.debug(LOG_TAG, "Set timer " + item + " success! Cache it cause it did not exist in cache.");
                } else {
                    // The cached item takes a reference to the sent protocol object.
                    list.get(index).protocol = item.protocol;
                    Logger.debug(LOG_TAG, "Set timer success! Update cache.");
                }
            } else {
                if (fromUi && index != -1) {
                    // Only UI switches changed the state before sending, so only their cached copy
                    // is reverted.
                    list.get(index).protocol.setValid(!value);
                    Logger.error(LOG_TAG, "Switch timer failed! Update cache. " + "Code: " + c + ", reason: " + m);
                } else {
                    Logger.error(LOG_TAG, "Switch timer failed! " + "Code: " + c + ", reason: " + m);
                }
            }
        });
    }

    /**
     * UI switches go to onSwitchResult with the requested value; every other switch is reported
     * through onSwitchFailure, whatever the code.
     */
    private void notifySwitch(boolean fromUi, boolean value, BaseDevice dev, TimerItem item, int c, String m) {
        for (TimerListener listener : listeners) {
            if (!fromUi) {
                listener.onSwitchFailure(dev, item, c, m);
            } else {
                listener.onSwitchResult(value, dev, item, c, m);
            }
        }
    }

    private void notifyDeleteResult(BaseDevice dev, TimerItem item, int c, String m) {
        for (TimerListener listener : listeners) {
            listener.onDeleteResult(dev, item, c, m);
        }
    }

    private void removePending(String key) {
        synchronized (pendingKeys) {
            pendingKeys.remove(key);
        }
    }

    /**
     * Returns the lowest slot index below the device's supported count that no cached item
     * occupies. It returns -1 when the id is null, there is no current network or device, nothing
     * is cached, or every slot is taken. For example, support 4 with cached items at positions 0
     * and 2 gives 1. Only the cache is read, so a device never fetched always yields -1.
     */
    public int findFreePosition(UniId devId) {
        if (devId == null) {
            Logger.debug(LOG_TAG, "devId == null!");
        } else {
            GlobalNetwork net = CoreData.getInstance().getCurrentNetwork();
            if (net == null) {
                Logger.debug(LOG_TAG, "CoreData.core().CurrNet() == null!");
            } else {
                BaseDevice dev = net.getDeviceOf(devId);
                if (dev == null) {
                    Logger.debug(LOG_TAG,  "CoreData.core().CurrNet().GetDevice(devId) == null!");
                } else {
                    ReadResult result = cache.get(dev.getDeviceName());
                    if (result == null) {
                        Logger.debug(LOG_TAG,  "Result in cache == null!");
                    } else {
                        int count = result.items.size(), max = result.support;
                        // count >= max means every slot is in use, so the loop is skipped and -1
                        // follows.
                        if (count >= max) {
                        } else {
                            for (int i = 0; i < max; i++) {
                                boolean usable = isPositionFree(result, i);
                                Logger.debug(LOG_TAG, "Position " + i + " usable? " + usable);
                                if (usable) {
                                    return i;
                                }
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    public ReadResult getCached(String devName) {
        return cache.get(devName);
    }

    public void addListener(TimerListener listener) {
        listeners.add(listener);
    }

    /**
     * A non-forced fetch, so a fresh cached result answers listeners instead of a device query.
     */
    public void loadTimers(BaseDevice dev) {
        fetchTimers(dev, false);
    }

    /**
     * A null device or item is ignored, with no notification.
     */
    public void deleteTimer(BaseDevice dev, TimerItem item) {
        if (dev == null || item == null) {
        } else {
            // a disabled timer set to a past time counts as deleted
            item.protocol.setValid(false);
            // Seconds since the epoch, one second in the past.
            item.protocol.setFromLong((System.currentTimeMillis() / 1000) - 1);
            dev.setTimer(item.position, item.protocol, (c, m) -> {
                notifyDeleteResult(dev, item, c, m);
                ReadResult result = getCached(dev.getDeviceName());
                if (result == null) {
                    return;
                }
                List<TimerItem> list = result.items;
                int index = list.indexOf(item);
                if (c == ProcCodes.SUCC) {
                    if (index != -1) {
                        // Removal also matches by TimerItem.equals, so a different object with the
                        // same slot is removed.
                        list.remove(item);
                        Logger.debug(LOG_TAG, "Delete timer success! Remove it from cache.");
                    } else {
                        Logger.warn(LOG_TAG, "Delete timer success but it did not exist in cache?");
                    }
                } else {
                    Logger.error(LOG_TAG, "Delete timer failed! " + "Code: " + c + ", reason: " + m);
                }
            });
        }
    }

    /**
     * Reports only through listeners. With forceUpdate false, a cached result younger than two
     * minutes answers at once: one stamped 90000 ms ago is reused, one at 130000 ms is not. If a
     * read for this device is already pending, the call returns without any notification.
     */
    public void fetchTimers(BaseDevice dev, boolean forceUpdate) {
        String key = dev.getDeviceName();
        if (!forceUpdate) {
            ReadResult cache = this.cache.get(dev.getDeviceName());
            // cached results are reused for two minutes
            if (cache != null && System.currentTimeMillis() - cache.timestamp < 120 * 1000) {
                // Marks the shared cached object itself, so the flag stays set for later readers
                // of the same entry.
                cache.fromCache = true;
                Logger.debug(LOG_TAG, "Result for this request exist in cache, just return it. Last update utc: " + cache.timestamp);
                notifyListeners(cache);
                return;
            }
        }
        // Check and insert happen under one lock, so two concurrent calls cannot both start a
        // read.
        synchronized (pendingKeys) {
            if (pendingKeys.contains(key)) {
                return;
            }
            pendingKeys.add(key);
        }
        final ReadResult result = new ReadResult();
        result.device = dev;
        final AtomicBoolean allSuccess = new AtomicBoolean(true);
        // The first callback answers the summary. On success p.first is the number of timer slots
        // the device supports; on failure listeners get the whole result and the pending mark is
        // cleared.
        dev.queryWithTimer((c, m, p) -> {
            result.codes.add(c);
            if (c != ProcCodes.SUCC) {
                boolean offline = !dev.checkReady();
                if (offline) {
                    Logger.error(LOG_TAG, "Device offline! Read timer failed!");
                    // -1 stands for an offline device and comes with the localized offline message
                    // instead of the device's reason.
                    result.setResult(dev, -1, UiUtils.getStringRes(R.string.device_offline));
                } else {
                    result.setResult(dev, c, m);
                    Logger.error(LOG_TAG, "Device online but read timer failed! code: " + c + ", reason: " + m);
                }
                notifyListeners(result);
                removePending(key);
            } else {
                Logger.debug(LOG_TAG, "Read timer summary successfully!");
                result.support = (Integer) p.first;
            }
        }, (c, m, p) -> {
            // The second callback runs per entry: a success code with null p is the end marker,
            // and anything else is one entry or one failure.
            result.codes.add(c);
            if (c != ProcCodes.SUCC || p != null) {
                result.readCount++;
                // Each entry also goes out alone as a single-item ReadResult with isSingle set.
                notifyListeners(new ReadResult(dev, c, m, p));
                if (c != ProcCodes.SUCC) {
                    result.failedCount++;
                    Logger.error(LOG_TAG, "Read timer item failed, code: " + c + ", reason: " + m);
                    allSuccess.set(false);
                    // -2 marks a partial failure on the accumulated result, and allSuccess then
                    // stops the end marker from caching it.
                    result.code = -2;
                    result.reason = m;
                } else {
                    if (p.noRepeatFlag()) {
                        // A one-shot timer holds its moment as epoch seconds in the 31 bits toLong
                        // reads. A one-shot timer whose moment has passed still
                        // counts in readCount but is left out of items and effectiveCount.
                        if (p.toLong() * 1000 < System.currentTimeMillis()) {
                            return;
                        }
                    }
                    result.effectiveCount++;
                    NetworkConfig.DeviceBaseConfig cfg = dev.currentConfig();
                    result.items.add(new TimerItem(cfg.networkId, cfg.devId, p, cfg.getResolvedType()));
                }
            } else {
                // The end marker delivers the accumulated result. It is cached with a fresh
                // timestamp only if no entry failed, and the pending mark is cleared either way.
                notifyListeners(result);
                if (allSuccess.get()) {
                    Logger.debug(LOG_TAG, "Read timer from " + dev.getModel() + " fully success.");
                    result.refreshTimestamp();
                    cache.put(key, result);
                } else {
                    Logger.debug(LOG_TAG, "Read timer from " + dev.getModel() + " did not fully success. Skip caching it.");
                }
                removePending(key);
            }
        });
    }

    /**
     * A position is free when it lies between 0 and support - 1 and no item in the result uses it;
     * with support 0 nothing is free.
     */
    public boolean isPositionFree(ReadResult result, int position) {
        if (position < 0 || position >= result.support) {
            return false;
        }
        for (int i = 0; i < result.items.size(); i++) {
            if (result.items.get(i).position == position) {
                return false;
            }
        }
        return true;
    }

    public void removeListener(TimerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Sends the item's protocol unchanged. As a non-UI switch, its outcome reaches listeners
     * through onSwitchFailure, and a failure leaves the cache as it is.
     */
    public void switchTimer(BaseDevice dev, TimerItem item) {
        applySwitch(false, true, dev, item);
    }

    /**
     * Holds one fetch: code and reason keep the last failure, support the slot count from the
     * summary, and the counters track entries read, kept and failed.
     */
    public static class ReadResult {
        public BaseDevice device;
        public int code = ProcCodes.SUCC;
        public List<Integer> codes = new ArrayList<>();
        public String reason;
        public int support = 0;
        public int readCount = 0;
        public int effectiveCount = 0;
        public int failedCount = 0;
        /**
         * Set at construction and refreshed just before caching; fetchTimers checks it against the
         * two-minute window.
         */
        public long timestamp = System.currentTimeMillis();
        public List<TimerItem> items = new ArrayList<>();
        public boolean isSingle = false;

        public boolean fromCache;

        public ReadResult(){
        }

        /**
         * Builds the per-entry notification. items holds the entry only when p is present, and
         * isSingle tells it apart from the accumulated result.
         */
        public ReadResult(BaseDevice dev, int c, String m, BaseProt.ModeProt.EasyTimerProt p) {
            setResult(dev, c, m);
            if (p != null) {
                NetworkConfig.DeviceBaseConfig cfg = dev.currentConfig();
                items.add(new TimerItem(cfg.networkId, cfg.devId, p, cfg.getResolvedType()));
            }
            isSingle = true;
        }

        public void refreshTimestamp() {
            this.timestamp = System.currentTimeMillis();
        }

        public void setResult(BaseDevice dev, int c, String m) {
            this.device = dev;
            this.code = c;
            this.reason = m;
        }

        @Override
        public String toString() {
            return "Result{" +
                    "bd=" + device.getModel() +
                    ", code=" + code +
                    ", codes=" + codes +
                    ", reason='" + reason + '\'' +
                    ", support=" + support +
                    ", readCount=" + readCount +
                    ", effectiveCount=" + effectiveCount +
                    ", failedCount=" + failedCount +
                    ", items=" + items +
                    ", isSingle=" + isSingle +
                    '}';
        }
    }

    /**
     * One timer slot of a device. position is copied from the protocol at construction, so
     * changing it later does not change the protocol.
     */
    public static class TimerItem {
        public UniId networkId;
        public UniId devId;
        public int position;
        public BaseProt.ModeProt.EasyTimerProt protocol;
        /**
         * Filled with the device's resolved type, which describeAction checks for cool-warm
         * support.
         */
        public int support;

        public TimerItem(UniId networkId, UniId devId, BaseProt.ModeProt.EasyTimerProt protocol, int support) {
            this.networkId = networkId;
            this.devId = devId;
            this.position = protocol.getIndex();
            this.protocol = protocol;
            this.support = support;
        }

        /**
         * One-shot timers are described by their date, repeating ones by their weekdays.
         */
        public static String describe(BaseProt.ModeProt.EasyTimerProt prot) {
            if (prot == null) {
                return "";
            }
            if (prot.noRepeatFlag()) {
                return describeTime(prot);
            } else {
                return describeWeekdays(prot);
            }
        }

        public static String describeWeekdays(BaseProt.ModeProt.EasyTimerProt prot) {
            if (prot == null) {
                return "";
            }
            int weekdays = prot.getWeekRepeatByte();
            StringBuilder builder = new StringBuilder();
            // Bit i of the weekday mask is a day counted from Monday at bit 0, and bit 6 falls to
            // the default, Sunday. A mask of 5 gives Monday, then Wednesday, each followed by a
            // space.
            for (int i = 0; i < 7; i++) {
                if ((weekdays & 1 << i) != 0) {
                    int res;
                    switch (i) {
                        case 0:
                            res = R.string.monday;
                            break;
                        case 1:
                            res = R.string.tuesday;
                            break;
                        case 2:
                            res = R.string.wednesday;
                            break;
                        case 3:
                            res = R.string.thursday;
                            break;
                        case 4:
                            res = R.string.friday;
                            break;
                        case 5:
                            res = R.string.saturday;
                            break;
                        default:
                            res = R.string.sunday;
                            break;
                    }
                    builder.append(UiUtils.getStringRes(res)).append(" ");
                }
            }
            return builder.toString();
        }

        private static String describeTime(BaseProt.ModeProt.EasyTimerProt prot) {
            if (prot == null) {
                return "";
            }
            // Protocol time is in seconds and is converted to milliseconds for formatting.
            return UiUtils.formatDate(prot.toLong() * 1000L);
        }

        public String describeAction(BaseProt.ModeProt.EasyTimerProt prot) {
            int res;
            // Action 0 is off and 1 is on. For 3 the text depends on whether the device type
            // supports cool-warm, and any other value is described as color.
            switch (prot.getCmd()) {
                case 0:
                    res = R.string.off;
                    break;
                case 1:
                    res = R.string.on;
                    break;
                case 3:
                    if (NetworkConfig.DeviceTypes.LightTypes.hasCw(support)) {
                        res = R.string.cool_warm_light;
                        break;
                    }
                    res = R.string.adjust_brightness;
                    break;
                default:
                    res = R.string.color_light;
                    break;
            }
            return String.format(Locale.getDefault(), "%s %s", UiUtils.getStringRes(R.string.execute), UiUtils.getStringRes(res));
        }

        /**
         * Beyond the protocol's position, its contents are ignored, so two items for the same slot
         * compare equal even when their timer settings differ.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || TimerItem.class != o.getClass()) {
                return false;
            }
            TimerItem timerItem = (TimerItem) o;
            if (position != timerItem.position) {
                return false;
            }
            if (networkId != null ? !networkId.equals(timerItem.networkId) : timerItem.networkId != null) {
                return false;
            }
            if (devId != null ? !devId.equals(timerItem.devId) : timerItem.devId != null) {
                return false;
            }
            return protocol != null ? protocol.getIndex() == timerItem.protocol.getIndex() : timerItem.protocol == null;
        }

        @Override
        public int hashCode() {
            int result = networkId != null ? networkId.hashCode() : 0;
            result = 31 * result + (devId != null ? devId.hashCode() : 0);
            result = 31 * result + position;
            result = 31 * result + (protocol != null ? protocol.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "TimerItem{" +
                    "networkId=" + networkId +
                    ", devId=" + devId +
                    ", position=" + position +
                    ", prot=" + protocol +
                    '}';
        }
    }

    public interface TimerListener {
        void onSwitchResult(boolean fromUi, BaseDevice dev, TimerItem item, int code, String reason);
        void onSwitchFailure(BaseDevice dev, TimerItem item, int code, String reason);
        void onReadSummary(ReadResult summary);
        void onDeleteResult(BaseDevice device, TimerItem item, int code, String reason);
    }

    /**
     * Empty implementations, so listeners override only the events they need.
     */
    public static class TimerListenerAdapter implements TimerListener {
        @Override
        public void onSwitchResult(boolean fromUi, BaseDevice dev, TimerItem item, int code, String reason) { }
        @Override
        public void onSwitchFailure(BaseDevice dev, TimerItem item, int code, String reason) { }
        @Override
        public void onReadSummary(TimerCache.ReadResult summary) { }
        @Override
        public void onDeleteResult(BaseDevice device, TimerItem item, int code, String reason) { }
    }

}
