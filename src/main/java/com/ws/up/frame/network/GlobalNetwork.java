/*
 * Holds one network's configuration and live state, and keeps them in step with LAN and address
 * events. LAN callbacks in devListener and device responses in onResponse feed handleAddr, which
 * writes or drops host routes in config.hosts and then flushes records or removes devices.
 * Status changes go through applyDeviceAction into callbacksByKey, and pendingFlush later swaps
 * that map out and applies its entries. refreshStatus fills laneStore with reachability results,
 * and each async result is kept only if its timestamp is still the latest. config is shared by
 * most methods and is null after the protected constructor, so config-backed calls need the other
 * constructor.
 */
package com.ws.up.frame.network;

import com.ws.up.base.comm.BaseLowInfo;
import com.ws.up.base.comm.BinaryLowInfo;
import com.ws.up.base.comm.Comm;
import com.ws.up.base.comm.CommAddr;
import com.ws.up.base.comm.CommDeviceLowInfo;
import com.ws.up.base.comm.CommLan;
import com.ws.up.base.comm.CommManager;
import com.ws.up.base.comm.NetLan;
import com.ws.up.base.comm.NetListener;
import com.ws.up.base.comm.WanNet;
import com.ws.up.base.protocol.BaseProt;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.ProcCodes;
import com.ws.up.frame.TransRecord;
import com.ws.up.frame.TransactionQueue;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.actions.ActionBase;
import com.ws.up.frame.actions.CommandContext;
import com.ws.up.frame.actions.OnOffContext;
import com.ws.up.frame.tag.TagController;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.frame.dispatch.MessageProcessor;
import com.ws.up.frame.session.DeviceGroup;
import com.ws.up.frame.scene.AutoSceneManager;
import com.ws.up.frame.scene.SceneController;
import com.ws.utils.BooleanCallback;
import com.ws.utils.HexCodec;
import com.ws.utils.ErrorCodes;
import com.ws.utils.ISaveRestore;
import com.ws.utils.OrmManager;
import com.ws.utils.Pair2;
import com.ws.utils.TaskPool;
import com.ws.utils.Util;
import com.ws.utils.ValueCallback;
import com.ws.up.base.comm.DataPacket;
import com.ws.up.base.comm.MeshLan;
import com.ws.up.base.comm.CommLan;
import com.ws.up.base.comm.DeviceLowInfo;
import com.ws.up.base.comm.MeshDeviceLowInfo;
import com.ws.up.base.comm.NetDeviceLowInfo;
import com.ws.up.base.protocol.UniIdTlv;
import com.ws.up.frame.device.LinkStatus;
import com.ws.utils.ISRUtil;
import com.ws.utils.NetworkCheck;
import com.ws.utils.TaskPool;
import com.ws.utils.UnsignedConversions;
import com.ws.up.frame.ApiRequestHelper;
import org.json.JSONObject;
import com.ws.up.base.comm.MeshDeviceLowInfo;
import com.ws.up.base.protocol.BufProcessor;
import com.ws.up.base.protocol.TlvMap;
import com.ws.up.ui.config.ConfigStrings;
import org.json.JSONException;
import com.ws.up.frame.solution.UserConfigs;
import com.ws.utils.DeviceInfo;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.LinkedHashSet;
import java.util.TreeSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

/** 网络核心类
 */
public final class GlobalNetwork extends NetworkEventDispatcher
    implements ISaveRestore // 存取接口
{
    // region 类型定义---------------------------------------------------------------------------------------

    public static class SimpleLan {
        /**
         * Must be non-null. Its lanType decides isActive and isEnabled, and the constructor writes
         * the current LAN state back into its lanState.
         */
        public NetworkConfig.DeviceEntry baseConf;                // 基本配置
        public CommLan realLan;                                  // 真实局域网
        /**
         * Copied from the LAN's state object at construction; isConnected treats 3 as connected.
         */
        public int state;                                       // 状态

        /** 建构函数
         */
        SimpleLan(NetworkConfig.DeviceEntry conf, CommLan lan) {
            // A null entry fails at once, because every accessor below dereferences baseConf.
            if (conf == null) {
                throw new IllegalArgumentException("SimpleLanConf must be inited with a non-null LanConfig!");
            }

            baseConf = conf;
            realLan = lan;
            state = 0;
            if (realLan != null) {
                state = realLan.getStateObj().getValue();
            }

            state = lan.getStateObj().getValue();
            // Mirrors the live LAN state into the config entry, so code reading only baseConf sees
            // the same value as state.
            baseConf.lanState = lan.getStateObj().getValue();
        }

        boolean isConnected() {
            // Connected only when the stored state is exactly 3; it is not re-read from realLan
            // after construction.
            return state == 3;
        }

        boolean isActive() {
            // lanType 2, 3, 4 or 5 counts as active; isEnabled accepts only the subset 2 and 3.
            return baseConf.lanType == 2 ||
                    baseConf.lanType == 3 ||
                    baseConf.lanType == 5 ||
                    baseConf.lanType == 4;
        }

        boolean isEnabled() {
            return baseConf.lanType == 2 ||
                    baseConf.lanType == 3;
        }

        @Override
        public String toString() {
            return "{baseConf: " + baseConf + ", realLan: " + realLan + ", state: " + state + "}";
        }

    } // 简单局域网类

    // endregion 类型定义

    // region 成员变量---------------------------------------------------------------------------------------------

    NetworkConfig.DeviceRecord config = null;

    /**
     * Built with this instance; refreshTask2 clears its caches before stopping device connectors.
     */
    public final NetworkRouter syncer = new NetworkRouter(this);

    private Util.ElapsedTimer syncTimer = new Util.ElapsedTimer(600000L);

    boolean loaded = false;

    // endregion 成员变量

    // region 内部方法---------------------------------------------------------------------------------------

    private void refreshStatus() {
        // Stamps the request time and captures it. The callback drops its result unless the stamp
        // is unchanged, so if refreshStatus runs again before an old reply arrives, only the
        // newest reply updates laneStore.
        long seenTime = laneStore.lastSeenTime = System.currentTimeMillis();
        requestFlags((ValueCallback<Pair2<Integer, Boolean>>) result -> {
            if (seenTime != laneStore.lastSeenTime) {
                return;
            }

            laneStore.phoneToServerStatusCode = result.first;
            // Status codes from 200 to 299 count as reachable: 204 gives REACHABLE, 300 gives
            // UNREACHABLE.
            laneStore.phoneToServer = 200 <= result.first && result.first < 300
                    ? NetworkStatus.ReachabilityState.REACHABLE : NetworkStatus.ReachabilityState.UNREACHABLE;
            laneStore.serverToGateway = result.second ? NetworkStatus.ReachabilityState.REACHABLE : NetworkStatus.ReachabilityState.UNREACHABLE;

            networkDispatcher.onNetworkUpdated(this);
        });

        // Uses its own stamp, lastCheckTime, so the flag check and the device-online check can
        // finish in either order without discarding each other.
        long checkTime = laneStore.lastCheckTime = System.currentTimeMillis();
        checkDevicesOnline((BooleanCallback) result -> {
            if (checkTime != laneStore.lastCheckTime) {
                return;
            }
            laneStore.phoneToGateway = result ? NetworkStatus.ReachabilityState.REACHABLE : NetworkStatus.ReachabilityState.UNREACHABLE;
            networkDispatcher.onNetworkUpdated(this);
        });
    }

    /**
     * Returns the RSSI to use. A valid value is cached and returned, and a change event (code 20)
     * is published only if it differs from the cached value. An invalid value is replaced by the
     * cached one if there is one, otherwise returned as is. Example: cached -60, new invalid value
     * gives -60; nothing cached gives the invalid value back.
     */
    double cacheValue(UniId devId, double newValue) {
        Double rssi = distanceCache.get(devId);

        // 3.处理缓存
        // 3.1 如果是有效值，更新缓存
        if (Comm.isValidRssi(newValue)) {
            // 3.1.1 更新缓存
            distanceCache.put(devId, Double.valueOf(newValue));

            // 3.1.2 发布RSSI变化
            if (rssi == null || newValue != rssi) { // 有变化才发布
                NetworkConfig.DeviceBaseConfig cfg = getConfigOrLocal(devId); // 获取设备
                if (cfg != null) {
                    // Posted to the serial pool so listeners run there instead of on the thread
                    // that delivered the RSSI.
                    TaskPool.getSerialPool().post(() -> networkDispatcher.onDeviceStatusChanged(this, cfg, 20));
                }
            }
        }
        // 3.2 新值是无效值
        else if (rssi != null) { // 有缓存时才替换
            return rssi;
        } // 没有缓存则返回新值

        return newValue;
    }

    /** 获取设备组合类型
     * @param type1 设备类型1
     * @param type2 设备类型2
     * @return 组合后的类型，失败返回-2
     */
    private int mergeType(int type1, int type2) {
        // Both types must fall into the same category. Lights, switches and remotes delegate to
        // their family's merge, while curtain, door-lock and sweeper return the shared category
        // itself. Mixed categories and every other category give -2.
        int category1 = NetworkConfig.DeviceTypes.categoryOf(type1);
        int category2 = NetworkConfig.DeviceTypes.categoryOf(type2);
        if (category1 == category2) {
            if (category1 == NetworkConfig.DeviceTypes.lightType) {
                return NetworkConfig.DeviceTypes.LightTypes.combine(type1, type2);
            } else if (category1 == NetworkConfig.DeviceTypes.switchType) {
                return NetworkConfig.DeviceTypes.SwitchTypes.combine(type1, type2);
            } else if (category1 == NetworkConfig.DeviceTypes.remoteType) {
                return NetworkConfig.DeviceTypes.RemoteTypes.combine(type1, type2);
            } else if (category1 == NetworkConfig.DeviceTypes.curtainType
                    || category1 == NetworkConfig.DeviceTypes.doorLockType
                    || category1 == NetworkConfig.DeviceTypes.applianceType) {
                return category1;
            }
        }
        return -2;
    }

    /**
     * Picks a random non-zero ID in 1..65535 that no cached scene record uses and writes it to
     * scene.shortId. The whole search runs under lock, so two allocations never run their
     * query-and-assign steps at the same time. The 5-second timeout is checked only after a
     * collision; on timeout shortId is left unchanged and sceneIdTimeout is returned.
     */
    private int allocShortId(NetworkConfig.NetworkStatusConfig scene) {
        synchronized (lock) {
            // 1.局部变量定义
            long start = System.currentTimeMillis(); // 遍历开始时间
            boolean timeOuted = false; // 是否超时
            int newId = 0; // 新ID

            // 2.生成短ID
            while (true) {
                // 2.1 超时判断
                if (timeOuted) {
                    break;
                }

                // 2.1.2 生成随机数(0-65535)
                newId = new Random().nextInt(0Xffff + 1);

                // 2.1.3 检查可用性
                if (newId == 0) { // 0不可用
                    // Zero is rejected without checking the timeout and simply redrawn.
                    continue;
                }

                // 2.1.3.2 若与其它ID冲突，则重新生成
                OrmManager.EntityMapper.ColumnBuilder k = new OrmManager.EntityMapper.ColumnBuilder();
                k.put(newId, "shortId");
                // Looks for existing scene records whose shortId column equals the candidate; any
                // match means a collision.
                List<NetworkConfig.NetworkStatusConfig> list = config.scenes.findWhere(k, null);
                if (!(list == null || list.isEmpty())) {
                    long now = System.currentTimeMillis();
                    // Measured from the start of this allocation, so it covers all retries
                    // together, not each draw.
                    if (now - start > 5 * 1000) {
                        timeOuted = true;
                    }

                    continue;
                }

                // 2.1.4 停止生成
                scene.shortId = newId;
                break;
            }

            // ok means scene.shortId now holds a non-colliding value.
            return timeOuted ? ErrorCodes.CommunicationCodes.sceneIdTimeout : ErrorCodes.CommonCodes.ok;
        }
    }

    /**
     * A null info gives an empty WifiConfig. If one field fails to decode, that field keeps its
     * default and the other is still decoded, because each conversion has its own try.
     */
    public static NetworkConfig.WifiConfig convertInfo(BaseProt.WifiProt info) {
        NetworkConfig.WifiConfig conf = new NetworkConfig.WifiConfig();
        if (info != null) {
            try {
                conf.ssid = new String(info.ssid.bytes,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                conf.psw = new String(info.psw.bytes,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return conf;
    }

    /**
     * Only states 1 and 2 produce an entry; every other state returns null. lanType copies the
     * state, and linkType is 1 or 2 to match.
     */
    NetworkConfig.DeviceEntry createLanEntry(CommLan.LanInfo info) {
        NetworkConfig.DeviceEntry entry = null;
        switch (info.state) {
            case 1:
                entry = new NetworkConfig.DeviceEntry(getLocalId());
                NetworkConfig.DeviceEventIndex meshConf = new NetworkConfig.DeviceEventIndex(entry);
                // State 1 builds an event-index extension whose password is filled from
                // xorKeyBytes.
                meshConf.password = xorKeyBytes();
                // For state 1, lanId comes from the local ID's shrunk value ANDed with a fixed
                // mask, not from info.
                entry.lanId = new UniId.ShrunkUniId(getLocalId().toShrunk().getValue() & 0x81fffffffffffffL).toUniId();
                entry.setExtendConfig(meshConf);
                entry.lanType = info.state;
                entry.linkType = 1;
                break;
            case 2:
                entry = new NetworkConfig.DeviceEntry(getLocalId());
                NetworkConfig.DeviceEventSet wifiConf = new NetworkConfig.DeviceEventSet(entry);
                entry.setExtendConfig(wifiConf);
                entry.lanId = info.uniId;
                entry.lanType = info.state;
                entry.linkType = 2;
                // The cast requires every state-2 info to be a CommLan.WifiInfo2; anything else
                // throws ClassCastException.
                wifiConf.bssid = ((CommLan.WifiInfo2)info).bssid.toString();
                break;
            default:
                break;
        }

        // A zero lanId is normalised to UniId.create(0), so callers always get a lanId object on a
        // non-null entry.
        if (entry != null && !entry.lanId.isNonZero()) {
            entry.lanId = UniId.create(0);
        }

        return entry;
    }

    /** 处理地址
     * @param addr 地址
     * @param action 动作 4:添加，6:移除
     * @param state 状态
     */
    void dispatchAddr(CommAddr addr, int action, int state) {
        // 1.处理地址
        handleAddr(null, addr, action, state);
    }

    /**
     * Only CommDeviceLowInfo and BinaryLowInfo are handled; other info types are ignored. The new
     * config takes short ID and name from the low info and is stored. The address is then bound to
     * the short ID, device ID and LAN ID and routed as an insert (action 4, state 4).
     */
    void onResponse(BaseLowInfo data) {
        // 1.创建内联设备配置
        if (data instanceof CommDeviceLowInfo || data instanceof BinaryLowInfo) {
            // 1.1 创建设备配置
            NetworkConfig.DeviceBaseConfig device = buildConnConfig(data.lowInfo);

            // 1.2 设置短ID、设备名
            NetworkConfig.DeviceBaseConfig source = data.roleInfo;
            device.shortId = source.shortId;
            device.deviceName = source.deviceName;

            // 1.3 保存设备
            insertDevice(device);

            // 1.4 处理路由
            CommAddr addr = data.lowInfo.addr;
            // The address must carry the IDs before handleAddr runs, because handleAddr resolves
            // the host and LAN from it.
            addr.setShortIdAndIds(device.shortId, device.devId, data.lanConfig.lanId);
            handleAddr(device, addr, 4, 4);
            // Role 2 devices also trigger flushRecords right away.
            if (device.role == 2) {
                flushRecords();
            }

            // 2.分三次下发开关指令
            TaskPool.getParallelPool().schedule(new Runnable() {
                // Counts runs. The task starts after 500 ms and repeats every 200 ms, so
                // on-commands go out at about 500, 700 and 900 ms.
                private int ticks = 0;

                @Override
                public void run() {
                    // The session is looked up on every tick, so a tick where none is available
                    // yet sends nothing but still counts toward the three.
                    MessageProcessor session = getSession(device.devId);
                    if (session != null) {
                        session.dispatchReply(new OnOffContext(true), null);
                    }

                    ticks++;
                    if (ticks >= 3) {
                        // Cancels itself after the third run, whether or not any command was sent.
                        TaskPool.getParallelPool().cancel(this);
                    }
                }
            }, 500L, 200L);
        }
    }

    /**
     * Maps the action to a status item: on/off state, RGBCW state, or command code. Any other
     * action type leaves device and item null, so applyDeviceAction returns at once.
     */
    private void applyAction(UniId id, ActionBase action, boolean notify) {
        if (id == null || action == null) {
            return;
        }

        BaseDevice device = null;
        NetworkConfig.RunStatusItem info = null;
        if (action instanceof OnOffContext) {
            device = getDeviceOf(id);
            info = new NetworkConfig.NetworkSessionConfig.OnOffStat(getLocalId(), ((OnOffContext) action).onOffState.isOn());
        } else if (action instanceof ActContext.RGBCWContext) {
            device = getDeviceOf(id);
            info = new NetworkConfig.NetworkSessionConfig.RgbcwStat(getLocalId(), ((ActContext.RGBCWContext) action).state);
        } else if (action instanceof CommandContext) {
            device = getDeviceOf(id);
            info = new NetworkConfig.NetworkSessionConfig.IoStat(getLocalId(), ((CommandContext) action).command.value);
        }

        applyDeviceAction(device, info, notify);
    }

    /**
     * Actions 4 (insert) and 6 (remove) are acted on; any other action is ignored. Both require
     * the LAN to be loaded and the resolved host to exist.
     */
    void handleAddr(NetworkConfig.DeviceBaseConfig conf, CommAddr addr, int action, int state) {
        // 1.参数判断
        if (addr == null) {
            // Prints a stack trace to record where the null address came from, then ignores the
            // call.
            new Throwable().printStackTrace();
            return;
        }

        // 2.添加或移除
        if (action == 4 || action == 6) {
            // 2.1.1 获取局域网ID
            UniId lanId = addr.getLanId();

            // 2.1.2 判断局域网是否加载
            if (getLanConfig(lanId) == null && !SysConfig.appId.equals(lanId)) {
                // Addresses on LANs with no config are dropped, except on the app's own LAN ID.
                return;
            }

            // 2.1.3 获取主机ID
            UniId hostId = addr.resolveHostId(getLocalDeviceId()); // 解析主机ID

            // 2.1.4 判断设备或本机是否存在
            boolean hasDev = false;
            // A zero host, or RESERVED_ID, leaves hasDev false and the call returns. The local
            // host always counts as present; any other host must have a config.
            if (hostId.isNonZero()) { // 不为0
                if (hostId.equals(getLocalDeviceId())) { // 是本机
                    hasDev = true;
                } else if (!hostId.equals(UniId.MAC_ID)) {
                    hasDev = getConfigOrLocal(hostId) != null; // 普通检查
                }
            }
            if (!hasDev) { // 设备未加入或本机不存在
                return;
            }

            // 2.2 更新路由表
            if (action == 4) { // 插入
                // 2.2.1 写入数据库
                NetworkConfig.DeviceEventList data = createAddrConfig(addr, hostId);
                // Stored under the (lanId, hostId) pair and then announced with a save-route
                // request.
                config.hosts.link(lanId, hostId, data);

                // 2.2.2 通知设备
                publishEvent(new NetworkRequest.RouteRequests.SaveRouteRequest(this, data, true));
            }
            else { // 移除
                // 2.2.3 此类通道只处理本机的地址
                if (addr.getChannelType() == 1) {
                    // On channel type 1, only routes of the local host may be removed; removals
                    // for other hosts are ignored.
                    if (!getLocalDeviceId().equals(hostId))
                    {
                        return;
                    }
                }

                // 2.2.4 解除映射
                unlinkPair(lanId, hostId);
            }

            // 2.3 本机或保留ID，刷新记录
            if (getLocalDeviceId().equals(hostId) ||
                    UniId.MAC_ID.equals(hostId)) {
                // Routes touching this host change what flushRecords writes, so it runs after both
                // insert and remove.
                flushRecords();
            }

            // 2.4 其它主机
            if (!getLocalDeviceId().equals(hostId) && !UniId.MAC_ID.equals(hostId)) {
                // Runs after both insert and remove for any host other than this one.
                removeDevice(hostId);
            }
        }
    }

    /**
     * The status is set before saving, so the stored rule carries the new status. The event
     * carries oldStatus so listeners see the transition.
     */
    private void updateRule(NetworkConfig.NetworkMessage rule, NetworkConfig.NetworkMessage.MessageStatus newStatus, NetworkConfig.NetworkMessage.MessageStatus oldStatus) {
        rule.status = newStatus;
        config.eventHistory.addOccurrence(rule);
        networkDispatcher.onMessageStatusChanged(this, rule, oldStatus);
    }

    /**
     * A null request is ignored. Otherwise it goes to the shared transaction queue first and is
     * then recorded.
     */
    private void submitTask(NetworkRequest request, TransactionQueue.ErrorListener<TransRecord> listener) {
        if (request != null) {
            CoreData.getInstance().syncManager.submitTransaction(request, listener);
            recordEvent(request);
        }
    }

    /**
     * Updates the link session's local and synced on/off flags and buffers the item in
     * callbacksByKey under "devId@statKey". Only the latest item per device and stat type is kept
     * until pendingFlush applies it. Remote updates also publish a device change.
     */
    private void applyDeviceAction(BaseDevice dev, NetworkConfig.RunStatusItem ms, boolean fromRemote) {
        if (dev == null || ms == null) {
            return;
        }

        // 1.修改还是插入开关状态
        NetworkConfig.NetworkSessionConfig session = getSessionConfig(dev.getUniId());
        if (session == null) {
            return;
        }

        // 2.更新状态
        boolean newState = session.onOff;
        if (ms instanceof NetworkConfig.NetworkSessionConfig.OnOffStat) { // 开关状态
            newState = ((NetworkConfig.NetworkSessionConfig.OnOffStat) ms).isOn();
            // An on/off item that matches both local and synced state is a no-op: nothing is
            // buffered or published.
            if (session.syncedOn == newState && session.onOff == newState) {
                return;
            }
        } else if (ms instanceof NetworkConfig.NetworkSessionConfig.RgbcwStat) { // 亮度状态
            // RGBCW items count as on unless the colour is off; other stat types keep the current
            // localOn.
            newState = !((NetworkConfig.NetworkSessionConfig.RgbcwStat) ms).getValue().isEmpty();
        }

        // 3.处理缓冲
        session.onOff = newState;
        // syncedOn follows only remote-origin updates, so local changes can differ from it until
        // the remote side confirms.
        if (fromRemote) {
            session.syncedOn = newState;
        }

        // 4.更新到回调组
        callbacksByKey.put(dev.getUniId().toString() + '@' +
                ms.statType.name, new Pair2<>(fromRemote, ms));

        // 5.刷新缓存
        pendingFlush.schedule();

        // 6.发布设备状态改变
        if (fromRemote) {
            // Delayed 10 ms on the serial pool and published with change code 18; local-origin
            // updates publish nothing here.
            TaskPool.getSerialPool().postDelayed(() ->
                    networkDispatcher.onDeviceStatusChanged(this, getConfigOrLocal(dev.getUniId()), 18), 10L);
        }
    }

    /**
     * Reports true as soon as any non-orphan sub-device connects, and false when there are none or
     * all have reported without success. Example: with 3 devices, connections start at 0, 300 and
     * 600 ms; if all three fail, the third failure reports false.
     */
    private void checkDevicesOnline(BooleanCallback callback) {
        List<NetworkConfig.DeviceBaseConfig> devices = getSubDevices();
        if (devices == null || devices.isEmpty()) {
            if (callback != null) {
                callback.onChanged(false);
            }
            return;
        }

        List<NetworkConfig.DeviceBaseConfig> todo = getOrphanDevices();
        if (todo != null) {
            // Orphan devices are removed from the list before counting, so they affect neither
            // total nor result.
            devices.removeAll(todo);
        }

        if (devices.isEmpty()) {
            if (callback != null) {
                callback.onChanged(false);
            }
            return;
        }

        // count grows even after finishing, so later reports after a success are ignored and never
        // produce a second callback.
        ProcCodes.StatusCallback cb = new ProcCodes.StatusCallback() {
            private boolean finished = false;
            private int total = devices.size();
            private int count = 0;

            @Override
            public void onStatus(int code, String msg) {
                count++;

                if (finished) {
                    return;
                }

                if (code == ProcCodes.SUCC) {
                    finished = true;
                    if (callback != null) {
                        callback.onChanged(true);
                    }
                } else if (count >= total) {
                    if (callback != null) {
                        callback.onChanged(false);
                    }
                }
            }
        };

        for (int i = 0; i < devices.size(); i++) {
            BaseDevice device = getDeviceOf(devices.get(i).devId);
            if (device == null) {
                // A missing device counts as a failed report straight away, so total can still be
                // reached.
                cb.onStatus(-1, "Device is null");
            } else {
                TaskPool.getSerialPool().postDelayed(() ->
                                device.ensureConnected(cb), i * 300);
            }
        }
    }

    /**
     * Re-puts each existing key under its tag-key form with value t, reading keys from getKeys
     * before writing.
     */
    private static void putLongAll(OrmManager.EntityMapper.ColumnBuilder k, long t) {
        String[] keys = k.getKeys();
        for (String key : keys) {
            k.put(NetworkConfig.toTagKey(key), t);
        }
    }

    /**
     * Always takes the cloud path; use setAttrInternal with false to change only local state.
     */
    private void setAttr(String attrName, String attrValue, final ProcCodes.StatusCallback callback) {
        setAttrInternal(attrName, attrValue, true, callback);
    }

    /**
     * The cloud path applies the value locally only when the request succeeds and a response
     * exists. A success without a response is reported as NOT_SUPPORTED and nothing is applied. A
     * failure code is passed to the callback unchanged.
     */
    private void setAttrInternal(String attrName, String attrValue, boolean updateRemote, final ProcCodes.StatusCallback callback) {
        // 1.更新参数
        OrmManager.EntityMapper.ColumnBuilder k = new OrmManager.EntityMapper.ColumnBuilder();
        k.put(attrName, (Object) attrValue);

        Runnable updater = () -> {
            // Only these four names also update a config field; every name, known or not, goes
            // through setGlobalValue.
            if ("name".equals(attrName)) {
                config.name = attrValue;
            }
            if ("labels".equals(attrName)) {
                config.labels = attrValue;
            }
            if ("anonymousPsw".equals(attrName)) {
                config.anonymousPsw = attrValue;
            }
            if ("anonymousAction".equals(attrName)) {
                config.anonymousAction = attrValue;
            }

            setGlobalValue(attrName, attrValue);
        };

        // 2.上传到云
        if (updateRemote) {
            new NetworkInfoRequest(this, k)
                    .push((code, message, data, response) -> {
                        if (code == ProcCodes.SUCC) {
                            if (response != null) {
                                // After transport success the callback gets the server's code and
                                // message, while the local update has already run.
                                code = response.code;
                                message = response.reason;

                                updater.run();
                                TaskPool.getSerialPool().post(() ->
                                        networkDispatcher.onNetworkUpdated(this));

                            } else {
                                code = ProcCodes.NOT_SUPPORTED;
                                message = "not valid response";
                            }
                        }

                        if (callback != null) {
                            callback.onStatus(code, message);
                        }
                    });
        }
        // 3.本地更新
        else {
            // The local-only path applies the value and always reports SUCC.
            updater.run();

            if (callback != null) {
                callback.onStatus(ProcCodes.SUCC, "SUCCESS");
            }
        }
    }

    /**
     * The list is submitted in one call with one shared callback; null entries are skipped only
     * when recording.
     */
    private void submitAll(List<NetworkRequest> requests, ProcCodes.StatusCallback callback) {
        CoreData.getInstance().syncManager.submitTransactions(requests, callback);
        for (NetworkRequest req : requests) {
            if (req != null) {
                recordEvent(req);
            }
        }
    }

    // endregion 内部方法

    // region 构造及初始化-------------------------------------------------------------------------------------
    protected GlobalNetwork() {
        // 1.基本构造
        super();
        // config stays null here, unlike the config constructor below.
        events = new EventSink(this);
    }

    GlobalNetwork(NetworkConfig.DeviceRecord config/* 所有者 */) {
        super();
        events = new EventSink(this);
        this.config = config;
        // The supplied record's index is rebuilt before refreshLocal runs.
        this.config.rebuildIndexes();
        refreshLocal();
    }
    // endregion 构造及初始化

    // region 主机映射-------------------------------------------------------------------------------------

    /** 已使用的短ID */
    public Set<Integer> usedShortIds = new HashSet<>();

    /**
     * Keyed by communication address; it is initialised empty here.
     */
    protected Map<CommAddr, UniId> addrToId = new HashMap<>();
    // endregion 主机映射

    // region 接口实现-------------------------------------------------------------------------------------

    /** 定时提交缓冲的设备状态
     */
    Util.PeriodicTask pendingFlush = new Util.PeriodicTask(-1L, 0L, 20000L, 85000L,
            () -> {
                // 1.无操作
                if (this.callbacksByKey.size() == 0) {
                    // An empty buffer means nothing to apply on this run.
                    return;
                }

                // 2.刷新状态
                System.currentTimeMillis();
                // Takes the current buffer and installs a new empty map, so statuses buffered
                // during the loop wait for the next run instead of changing the map being
                // iterated.
                Map<String, Pair2<Boolean, NetworkConfig.RunStatusItem>> vals = this.callbacksByKey;
                callbacksByKey = new HashMap<>(); // 重新创建缓存字典
                for (String key : vals.keySet()) {
                    String[] keys = key.split("@");
                    // Keys have the form "devId@statKey"; a key that does not split into exactly
                    // two parts is skipped.
                    if (keys.length != 2) {
                        continue;
                    }

                    try {
                        UniId devId = new UniId(keys[0]);
                        Pair2<Boolean, NetworkConfig.RunStatusItem> pair = vals.get(key);
                        // Each entry runs in its own try, so a bad device ID or a failed apply
                        // does not stop the rest of the batch.
                        applyDeviceAttr(getDeviceOf(devId), pair.second, pair.first);
                    } catch (Throwable e) {
                        // do nothing
                    }
                }
            });

    /** GLK1 密钥配置缓存
     */
    private Util.ExpiringValue<NetworkConfig.DeviceSnapshot> glkConfigCache = new Util.ExpiringValue<>(null, 60 * 1000L,
            oldV -> {
                // Reloaded at most once per 60 s. A missing GLK1 entry yields a new snapshot, and
                // ownerId is always reset to the current local ID.
                NetworkConfig.DeviceSnapshot cfg = config.keyStore.getCached("GLK1");
                if (cfg == null) {
                    cfg = new NetworkConfig.DeviceSnapshot(getLocalId(), "GLK1", 0);
                }
                cfg.networkId = getLocalId();
                return cfg;
            });

    private Util.ExpiringValue<NetworkConfig.DeviceSnapshot> uakKeyCache = new Util.ExpiringValue<>(null, 60 * 1000L,
            oldV -> {
                // Built fresh on each reload instead of read from keyCache; also expires after 60
                // s.
                NetworkConfig.DeviceSnapshot cfg = new NetworkConfig.DeviceSnapshot(getLocalId(), "UAK1", 0);
                cfg.key = HexCodec.decode(System.getProperty("standin.uak1.key", "YOUR_UAK1_KEY_HEX").toCharArray());
                cfg.networkId = getLocalId();
                return cfg;
            });

    private Util.ExpiringMap<String, NetworkConfig.DeviceSnapshot> configCache = new Util.ExpiringMap<>(60 * 1000L,
            (k, oldV, field) -> {
                // Loads one key name per entry from keyCache, falling back to a new snapshot for
                // the local ID.
                NetworkConfig.DeviceSnapshot cfg = config.keyStore.getCached(k);
                return cfg == null ? new NetworkConfig.DeviceSnapshot(getLocalId(), k, 0) : cfg;
            });

    /**
     * Guards allocShortId.
     */
    private final Object lock = new Object();
    /**
     * Write buffer for status items, keyed "devId@statKey"; the value pairs the fromRemote flag
     * with the item. A later write for the same key replaces the earlier one.
     */
    Map<String, Pair2<Boolean, NetworkConfig.RunStatusItem>> callbacksByKey = new HashMap<>();

    /** 设备消息处理器缓存
     */
    private Util.ExpiringMap<UniId, MessageProcessor> processorCache = new Util.ExpiringMap<>(30 * 1000L,
            (k, oldV, field) -> {
                // 1.获取已经创建
                MessageProcessor p = CoreData.getInstance().groupManager.getGroup(k);
                // Lookup order: existing agent info, then the device if it is itself a
                // MessageProcessor, then a new TagController built from the profile. The result is
                // null if all fail and is cached for 30 s.
                if (p == null) {
                    BaseDevice device = getDeviceOf(k);
                    if (device instanceof MessageProcessor) {
                        p = (MessageProcessor) device;
                    }
                }

                // 2.若无法则创建临时处理器
                if (p == null) {
                    NetworkConfig.NetworkAddressConfig agent = getProfile(k);
                    if (agent != null) {
                        p = new TagController(this, agent);
                    }
                }

                return p;
            });

    /** 获取场景控制器
     */
    private Util.ExpiringMap<UniId, SceneController> sceneCache =
            new Util.ExpiringMap<>(30 * 1000L, (k, oldV, field) -> {
                // Null when no record exists for the ID; otherwise a new controller is cached for
                // 30 s.
                NetworkConfig.NetworkStatusConfig scene = getSceneConfig(k);
                if (scene == null) {
                    return null;
                }

                return new SceneController(this, scene);
            });

    /**
     * Clears the syncer caches, stops the connector of every node device under the local ID, then
     * refreshes every known device group.
     */
    private Util.PeriodicTask refreshTask2 = new Util.PeriodicTask(-1L, 0L, 2000L, 8000L,
            () -> {
                // 1.停止所有设备连接
                syncer.clearCache();
                for (UniId id : getAllNodeIds()) {
                    BaseDevice d = CoreData.getInstance().deviceManager.find(getLocalId(), id);
                    if (d != null) {
                        d.stopConnector();
                    }
                }

                // 2.刷新设备组
                for (UniId id : getAllContentIds()) {
                    DeviceGroup group = CoreData.getInstance().groupManager.getGroup(id);
                    if (group != null) {
                        group.refresh();
                    }
                }
            });

    /** 已使用的短ID */
    /** 地址通讯侦听
     */
    public final CommManager.CommManagerListener devListener = new CommManager.CommManagerListener() {
        @Override
        public void onLanChanged(CommLan lan, int newState, int oldState) {
            // 1.检查状态
            NetworkConfig.DeviceEntry entry = getLanConfig(lan.getUniId());
            // LANs with no config are ignored unless their ID is the app ID.
            if (entry == null && !(SysConfig.appId.equals(lan.getUniId()))) { // 未加载，则不处理
                return;
            }

            // The stored LAN state is updated before routes change, so later steps see the new
            // state.
            updateLanState(lan);

            // 2.处理地址
            boolean refreshPrivate = newState == 3 || newState == 6
                    || newState == 7; // 是否刷新设备
            // States 3, 6 and 7 also reload the LAN's devices below.
            final CommAddr addr = lan.getAddr();
            if (addr == null) { // 2.1 检查参数
                new Throwable().printStackTrace();
            } else {
                // 2.2.1 局域网地址
                CommAddr addr1 = addr.clone();

                // 2.2.2 状态定义
                boolean connected = newState == 3;
                // Maps the LAN state to handleAddr's codes: connected (3) becomes insert (4);
                // everything else takes the detach branch.
                int state = newState == 3 ? 4 : 6;

                if (connected) { // 添加
                    // 2.2.3.1 设置短ID、主机ID和局域网ID
                    addr1.setShortIdAndIds(32768, getLocalDeviceId(), lan.getUniId());

                    // 2.2.3.2 处理地址
                    dispatchAddr(addr1, state, state);
                }
                else { // 移除
                    // On any state other than 3, the local host is detached from this LAN and its
                    // other members are removed.
                    detachFromLocal(lan.getUniId());
                    removeOtherMembers(lan.getUniId());
                }
            }

            // 3.发布局域网改变
            if (refreshPrivate) {
                // Posted so the device reload runs on the serial pool, not inside the LAN
                // callback.
                TaskPool.getSerialPool().post(() -> loadDevice(lan.getUniId()));
            }
            // For network and WAN LANs, states 3, 6 and 7 also clear all routes and flush records.
            if (lan instanceof NetLan || lan instanceof WanNet) {
                if (newState == 3 || newState == 6
                        || newState == 7) {
                    clearRoutes();
                    flushRecords();
                }
            }
            // Always runs, even when the address was null or no device reload was needed.
            notifyLanChanged(lan);

        }
    };

    /** 统一地址监听辅助
     */
    public final Comm.CommListener addrListener = new Comm.CommListener() {
        @Override
        public void onStatus(CommAddr addr, int newStatus, int oldStatus) {
            // do nothing
        }

        @Override
        public void onSendResult(CommAddr addr, DataPacket packet) {
            // Forwards the packet to sendToAddress with no callback.
            sendToAddress(addr, packet, null);
        }

        @Override
        public void onReceive(CommAddr addr, DataPacket packet) {
            // Received packets take the same path as send results.
            onSendResult(addr, packet);
        }

        @Override
        public void onRssi(CommAddr addr, double value) {
            UniId devId = addr.resolveHostId(getLocalDeviceId()); // 是对应的设备
            // Addresses that resolve to no host are ignored.
            if (devId == null) {
                return;
            }

            cacheValue(devId, value);
        }
    };

    private HashMap<UniId, Long> lastSeen = new HashMap<>();

    /**
     * Holds up to 2048 RSSI values, each expiring after 2 minutes; the loader returns the previous
     * value instead of computing a new one.
     */
    private Util.ExpiringMap<UniId, Double> distanceCache = new Util.ExpiringMap<>(
            2 * 60 * 1000L, 2048,
            (id, oldValue, time) -> oldValue);

    /** 局域网监听器
     */
    public final NetListener commCallback = new DeviceListener(this);

    /** 网络可达状态
     */
    private final NetworkStatus laneStore = new NetworkStatus();
    // endregion 接口实现

    // region 事项分发-------------------------------------------------------------------------------------
    private Util.PeriodicTask fastTask = new Util.PeriodicTask(0L, -1L, 500L, 1682L, () -> updateNetworkState());
    /**
     * Drives refreshStatus, built with timing values of 5 and 20 minutes.
     */
    private Util.PeriodicTask refreshTask = new Util.PeriodicTask(0L, -1L, 5 * 60 * 1000L, 20 * 60 * 1000L, () -> refreshStatus());
    private Util.ElapsedTimer cooldown = new Util.ElapsedTimer(2000L);
    // endregion 事项分发

    // region 事件层---------------------------------------------------------------------------------------

    public final GlobalNetwork.EventSink events; // 事件接口集合

    // endregion 事件层


    /**
     * Timer window of 10 * 60 * 1000 = 600000 ms, that is ten minutes.
     */
    private Util.ElapsedTimer refreshTimer = new Util.ElapsedTimer(10 * 60 * 1000);

    boolean initialized = false;

    public NetworkConfig.NetworkStatusConfig getSceneConfig(UniId id) {
        return config.scenes.getCached(id);
    }

    /**
     * The stored run status of a device, or a fresh unsaved one when the device has none yet.
     */
    public NetworkConfig.NetworkSessionConfig getSessionConfig(UniId devId) {
        NetworkConfig.NetworkSessionConfig session = config.runStatus.getCached(devId);
        if (session == null) {
            session = new NetworkConfig.NetworkSessionConfig(getLocalId());
            session.devId = devId;
        }
        return session;
    }

    public MessageProcessor getSession(UniId id) {
        return processorCache.get(id);
    }

    public SceneController getSceneOf(UniId sceneId){
        return sceneCache.get(sceneId);
    }
    private HashMap<UniId, Long> updateTimes = new HashMap<>();
    private Util.TimedCache<UniId, Double> weightCache = new Util.TimedCache<>(120000L, 2048, NetworkDoubleUpdater.INSTANCE);

    protected Map<UniId, CommLan.LanInfo> getLanMap() {
        return CoreData.getInstance().comms.getLanInfoMap();
    }

    public int getRank(UniId netId) {
        return config.sceneItems.countByLeft(netId);
    }

    public List<SimpleLan> getSimpleLans() {
        List<SimpleLan> result = new LinkedList<>();
        // Collects every key of `itemCache`; a row lacking the key column maps to `new UniId(0L,
        // 0L)`, which then finds no channel and is skipped.
        List<UniId> indexs = config.lanConfigs.findKeys(
                (OrmManager.RowMapper<UniId>) row -> row.getValue(config.lanConfigs.getKeyName(), new UniId(0L, 0L)),
                (OrmManager.EntityMapper.ColumnBuilder) null);
        for (UniId lanId : indexs) {
            CommLan lan = getCommChannel(lanId);
            if (lan == null) continue;
            NetworkConfig.DeviceEntry lanConf = config.lanConfigs.getCached(lanId);
            // `fixKey` accepts null and returns it unchanged, so calling it before the null check
            // is harmless; it may replace a mesh password in place.
            fixKey(lanConf);
            if (lanConf == null) continue;
            result.add(new SimpleLan(lanConf, lan));
        }
        return result;
    }

    /**
     * A device of id type 2 counts as orphaned when neither it nor any member of its group has
     * address info via `getCollectiveInfo`.
     */
    public List<NetworkConfig.DeviceBaseConfig> getOrphanDevices() {
        List<UniId> ids = getIdsByType(2);
        List<NetworkConfig.DeviceBaseConfig> result = new ArrayList<>();
        for (UniId id : ids) {
            if (getCollectiveInfo(id) == null)
                result.add(getConfigOrLocal(id));
        }
        return result;
    }

    public List<NetworkConfig.NetworkLinkConfig> getLinks(UniId nodeId) {
        return config.sceneItems.findByLeft(nodeId);
    }

    /**
     * Selects the rows of `tagCache` whose `role` column equals 2.
     */
    public List<NetworkConfig.DeviceBaseConfig> getSubDevices() {
        NetworkConfig.DeviceExtManager table = config.devices;
        OrmManager.EntityMapper.ColumnBuilder columns = new OrmManager.EntityMapper.ColumnBuilder();
        columns.put("role", Integer.valueOf(2));
        return table.query(columns);
    }

    public List<NetworkConfig.NetworkLinkConfig> getLinksOf(UniId lanId) {
        OrmManager.EntityMapper.ColumnBuilder columns = new OrmManager.EntityMapper.ColumnBuilder();
        columns.put("targetId", lanId);
        return config.sceneItems.findWhere(columns, null);
    }

    /**
     * Returns null when neither stored nor local config exists for the node; otherwise it returns
     * that config's TLV holder.
     */
    public NetworkConfig.ProtocolMessage getDeviceInfo(UniId nodeId) {
        NetworkConfig.DeviceBaseConfig conf = getConfigOrLocal(nodeId);
        if (conf == null) return null;
        return conf.getTlvs();
    }

    public List<UniId> getRecordIds() {
        return config.scenes.getIds();
    }

    public NetworkConfig.NetworkAddressConfig getProfile(UniId itemId) {
        return config.networkTags.getCached(itemId);
    }


    public List<NetworkConfig.NetworkStatusConfig> getAllRecords() {
        return getOneOffConfigs(false);
    }

    public int getCount(UniId profileId) {
        return config.tagItems.countByRight(profileId);
    }

    public List<UniId> getProfileIds() {
        return config.networkTags.listTagIds();
    }

    public int getProfileCount() {
        return config.networkTags.size();
    }

    public List<NetworkConfig.NetworkTripleConfig> getSubItems(UniId profileId) {
        return config.tagItems.findByRight(profileId);
    }

    public List<NetworkConfig.NetworkAddressConfig> getAllProfiles() {
        return config.networkTags.findAll();
    }

    public List<NetworkConfig.NetworkTripleConfig> getSubItemsOf(UniId nodeId) {
        return config.tagItems.findByLeft(nodeId);
    }

    public int getSubItemCount(UniId typeId) {
        return config.tagItems.countByLeft(typeId);
    }

    public NetworkConfig.DeviceRootConfig getSettings() {
        return config.members;
    }

    public NetworkConfig.DeviceItem getTimerConfig(UniId id) {
        return config.deviceItems.getCached(id);
    }

    public String getSelfName() {
        return getRoleName(getManagerId());
    }

    /**
     * The owner never comes from `userIndex`: a fresh owner role is built with the network id,
     * while every other user is looked up.
     */
    public NetworkConfig.DeviceRootConfig.UserRole getRoleInfo(UniId user) {
        if (config.ownerId.equals(user)) {
            return new NetworkConfig.DeviceRootConfig.UserRole(user, getLocalId(), "network.user.role.owner");
        }
        return config.members.userIndex.getCached(user);
    }

    public List<NetworkConfig.DeviceRootConfig.UserRole> getAllRoles() {
        return config.members.userIndex.findAll();
    }

    public UniId getLocalId() {
        return config.networkId.clone();
    }

    /**
     * A user with no role record reports the quit role string instead of null, so callers compare
     * strings without null checks.
     */
    public String getRoleName(UniId target) {
        NetworkConfig.DeviceRootConfig.UserRole record = getRoleInfo(target);
        return record != null ? record.role : "network.user.role.quit";
    }

    private boolean hasRoleOf(UniId target, String[] roles) {
        String role = getRoleName(target);
        for (String r : roles) if (r.equals(role)) return true;
        return false;
    }

    public List<NetworkConfig.DeviceBaseConfig> getChildren(UniId id) {
        return getChildConfigs(getConfigOrLocal(id));
    }

    public boolean isSelfManager() {
        return isManager(getManagerId());
    }

    /**
     * Checks the node and its group members and skips any without config; when several have
     * address info, the one met last in the set's iteration order is returned.
     */
    public NetworkConfig.WifiConfig getCollectiveInfo(UniId nodeId) {
        Set<UniId> nodes = getGroupMembers(nodeId);
        nodes.add(nodeId);
        NetworkConfig.WifiConfig result = null;
        for (UniId node : nodes) {
            if (getConfigOrLocal(node) == null) continue;
            NetworkConfig.ActionPayload info = getConfigOrLocal(node).linkConfig;
            if (info instanceof NetworkConfig.WifiConfig) result = (NetworkConfig.WifiConfig) info;
        }
        return result;
    }

    public boolean isNetworkReady() {
        return getSchedule().isReachable();
    }

    public boolean isRootUser() {
        return UniId.STAMP_ID.equals(getManagerId());
    }

    public boolean isManager(UniId userId) {
        return hasRoleOf(userId, new String[]{
                "network.user.role.owner", "network.user.role.admin"
        });
    }

    public boolean isConnectedAny() {
        return getConnectedLans().size() > 0;
    }

    public boolean isSystemId(UniId id) {
        return UniId.STAMP_ID.equals(id);
    }

    /**
     * True when any LAN is active or, failing that, when the schedule reports ready.
     */
    public boolean isOnline() {
        return isConnectedAny() || Boolean.valueOf(isNetworkReady());
    }

    public boolean isInMeshLan(UniId group) {
        for (SimpleLan slan : getConnectedLans()) {
            CommLan l = slan.realLan;
            if (l == null || !(l instanceof MeshLan)) continue;
            if (((MeshLan) l).isAssociated(group)) return true;
        }
        return false;
    }

    public boolean isOwner() {
        return getOwnerId() != null && getOwnerId().equals(getManagerId());
    }

    public boolean hasMember(UniId uId) {
        return config.hasUser(uId);
    }

    boolean isGroupAllowed(UniId groupId) {
        return removeConfig(groupId, true);
    }

    /**
     * `String.split` drops trailing empty strings, so "a,b," yields two roles; null labels give an
     * empty array.
     */
    public String[] getCustomRoles() {
        String roleStr = config.labels;
        if (roleStr != null) {
            return roleStr.split(",");
        }
        return new String[0];
    }

    public String getRoleString() {
        return config.labels;
    }

    boolean isGroupDenied(UniId groupId) {
        return computeShortIdOk(groupId, true);
    }

    public String getNetworkName() {
        return config.name;
    }

    /**
     * Removes the host entry and then publishes a route deletion, which also records the event
     * through `publishEvent`.
     */
    void dropMember(UniId userId) {
        config.hosts.unlinkByRight(userId);
        publishEvent(new NetworkRequest.RouteRequests.DeleteRouteRequest(this, userId, null));
    }

    public UniId getOwnerId() {
        return config.ownerId;
    }

    /**
     * Clears both the role and permission entries of the user; a null id is ignored.
     */
    void removeMember(UniId userId) {
        if (userId == null) return;
        config.members.userIndex.removeByKey(userId);
        config.members.permissionIndex.unlinkByLeft(userId);
    }

    void removeGroupMember(UniId groupId) {
        if (groupId == null) return;
        config.members.permissionIndex.unlinkByLeft(groupId);
    }

    public boolean hasLanConnection() {
        return hasAnyConnection(false);
    }

    /**
     * True while a LAN link of the network to one of its devices is connected: a local one (lanType 2 or
     * 3, getEnabledConfigs), or with relayed also one reached over the internet (4 or 5, getReadyConfigs).
     */
    public boolean hasAnyConnection(boolean relayed) {
        return !(relayed ? getReadyConfigs() : getEnabledConfigs()).isEmpty();
    }

    /**
     * Returns -1 for an id that has no short id in `networkIdToIndex`.
     */
    public int getShortId(UniId id) {
        Integer id_ = config.idToShortId.get(id);
        return id_ == null ? -1 : id_;
    }

    /**
     * Compares wall-clock millis with `nextFullSyncUtc`; a value of 0 makes the network count as
     * expired at once.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() >= config.nextFullSyncUtc;
    }

    public UniId getHomeId() {
        return config.usingGroup;
    }

    int applyRecord(NetworkConfig.NetworkStatusConfig cr, Map<String, Object> ps) {
        // Existence must be checked before the `put` below, because afterwards the record is
        // always present; the flag picks change code 2 for a replaced record and 0 for a new one.
        boolean existed = config.scenes.containsKey(cr.sceneID);
        // Properties are merged into the record before it is stored and submitted, so the cache,
        // the submitted event and the listener all see the updated values.
        cr.readProps(ps);
        config.scenes.add2(cr.sceneID, cr);
        SceneRequest event = new SceneRequest(this, cr);
        // republish locally when the submit did not succeed
        submitTask(event, (req, code, data) -> {
            if (code != ErrorCodes.CommonCodes.ok)
                publishEvent(event);
        });
        networkDispatcher.onStatusConfigChanged(this, cr, existed ? 2 : 0);
        // Always reports success; a failed submit shows up only through the local republish in the
        // callback.
        return ErrorCodes.CommonCodes.ok;
    }

    /**
     * When allocation is requested and `allocShortId` fails, its error code is returned and the
     * record is neither stored nor submitted.
     */
    int applyRecordChecked(boolean needAlloc, NetworkConfig.NetworkStatusConfig cr, Map<String, Object> ps) {
        if (needAlloc) {
            int code = allocShortId(cr);
            if (code != ErrorCodes.CommonCodes.ok) return code;
        }
        return applyRecord(cr, ps);
    }

    public UniId getHomeGroupId() {
        return config.usingGroup;
    }

    NetworkConfig.DeviceBaseConfig createDevice(int type, String name, Map<String, Object> props, UniId parentId) {
        return createConnConfig(type, name, props, parentId, false);
    }

    // keeps the upper bits of the local id and replaces the low 16 bits
    private UniId buildUniId(int id) {
        // Example: shrunk local value 0xABCD1234 with id 0x12345 gives 0xABCD0000 | 0x2345 =
        // 0xABCD2345, because the id is masked to 16 bits as well.
        long l = getLocalId().toShrunk().getValue();
        return new UniId.ShrunkUniId(((l & (~0xFFFFL)) | (id & 0xFFFF))).toUniId();
    }

    private boolean isAllZero(byte[] array) {
        if (array == null) return true;
        for (byte b : array) if (b != 0) return false;
        return true;
    }

    // mesh key derived by XOR-ing the global key with the local key
    private byte[] xorKeyBytes() {
        // Clones the stored bytes so the XOR below does not alter the saved configuration; the
        // result always has the length of the first key.
        byte[] glk = getLanConfigByName("GLK1").key.clone();
        byte[] uak = getLanConfigByName("UAK1").key;
        // The second key repeats cyclically: with a 4-byte first key and a 2-byte second key,
        // bytes 0 and 2 use byte 0 of the second key, and bytes 1 and 3 use byte 1.
        for (int i = 0; i < glk.length; i++) {
            glk[i] = (byte) (glk[i] ^ uak[i % uak.length]);
        }
        return glk;
    }

    /**
     * Runs only for LANs with stored settings; a channel without settings is ignored.
     */
    private void updateLanState(CommLan lan) {
        NetworkConfig.DeviceEntry s = getLanConfig(lan.getUniId());
        if(s == null) return;
        // State 7 is sticky: once stored, it is never overwritten from the live channel, and no
        // timestamp, persistence or publish happens.
        if (s.lanState != 7) {
            s.lanState = lan.getStateObj().getValue();
            s.lastUpdateUtc = System.currentTimeMillis();
            config.lanConfigs.add2(s.lanId, s);
            if (SysConfig.publishLanState) publishEvent(new LanConfigTrans(this, s, true));
        }
        // Acts on the stored state after the update. In state 3 with `linkType` 1 it opens a comm
        // for each linked host address. In state 7 it removes the LAN and publishes its deletion
        // unless its `lanType` is 1.
        switch (s.lanState) {
            case 3:
                if (s.linkType == 1) {
                    for (NetworkConfig.DeviceEventList node : getLanRoutes(s.lanId)) {
                        lan.createComm(node.hostAddr);
                    }
                }
                break;
            case 7:
                if (s.lanType != 1) {
                    removeLanAndPublish(s);
                }
                break;
        }
    }

    /**
     * Derives one combined device type for a group from its members' resolved types. Records with
     * no type or a zero short id are skipped.
     */
    private void updateDType(NetworkConfig.ContentTrans rec) {
        if (rec == null || rec.type <= 0 || rec.shortId == 0) return;
        int type = -1;
        List<NetworkConfig.ColorRecord> subs = getRouteEntries(rec.groupId);
        for (NetworkConfig.ColorRecord sub : subs) {
            if (sub == null) continue;
            NetworkConfig.DeviceBaseConfig conf = getConfigOrLocal(sub.devId);
            if (conf == null) continue;
            int type_ = conf.getResolvedType();
            // Members whose type equals the running value change nothing; the first member seen
            // while the value is still non-positive is adopted as is, without merging.
            if (type == type_) continue;
            if (type <= 0) {
                type = type_;
                continue;
            }
            type = mergeType(type, type_);
            // A merge result of -2 ends the scan early, since no later member is looked at.
            if (type == -2) break;
        }
        final int ntype = type;
        // Writes only on change; a group with no usable members keeps -1, which is then stored if
        // `dType` differs.
        if (rec.dType != ntype) {
            updateGroup(rec, new HashMap<String, Object>() {{
                put("dType", ntype);
            }});
        }
    }

    /**
     * Every event is stored in `methodCache` under its network id and method signature; only the
     * kinds listed below also produce a listener notification.
     */
    private void recordEvent(NetworkRequest event) {
        if (event == null) return;
        NetworkConfig.MethodItem re = NetworkSyncManager.toRecord(event);
        config.methods.link(re.networkId, re.methodSignature(), re);
        if (event instanceof DeleteDeviceRequest ||
                event instanceof DeviceUpdateRequest ||
                event instanceof ModifyDeviceRequest ||
                event instanceof SetGroupInfoRequest ||
                event instanceof DeleteGroupRequest ||
                event instanceof ModifyGroupRequest ||
                event instanceof GroupSlotSaveTrans ||
                event instanceof DeleteGroupSlotTrans ||
                event instanceof NetworkRequest.RunStatusRequests.DeleteRunStatusRequest ||
                event instanceof NetworkRequest.RunStatusRequests.UpdateRunStatusRequest ||
                event instanceof NetworkRequest.RunStatusRequests.SetDeviceStatusRequest ||
                event instanceof NetworkRequest.RunStatusRequests.RemoveDeviceStatRequest ||
                event instanceof SetDeviceTimerConfigRequest ||
                event instanceof DeleteDeviceTimerConfigRequest ||
                event instanceof SetDeviceTimerRequest ||
                event instanceof DeleteTimerTrans ||
                event instanceof TagUpdateRequest ||
                event instanceof ModifyTagRequest ||
                event instanceof DeleteTagRequest ||
                event instanceof TagTargetRequest ||
                event instanceof DeleteTagTargetRequest ||
                event instanceof SetUserPermissionsTrans ||
                event instanceof DeleteUserTrans) {
            notifyListeners(new NetworkConfig.NetworkNotification(getLocalId(), re));
        }
    }

    /**
     * Copies a reported status into the device's session, and keeps the "onOff" flag in step with
     * it. Nothing happens when the device has no session.
     */
    private void applyDeviceAttr(BaseDevice device, NetworkConfig.RunStatusItem stat, boolean callListener) {
        if (device == null || stat == null) return;
        NetworkConfig.NetworkSessionConfig session = getSessionConfig(device.getUniId());
        if (session == null) return;
        if (stat instanceof NetworkConfig.NetworkSessionConfig.OnOffStat) {
            session.onOff = ((NetworkConfig.NetworkSessionConfig.OnOffStat) stat).isOn();
            saveProperty(device.getUniId(), "onOff", Boolean.valueOf(session.onOff));
        } else if (stat instanceof NetworkConfig.NetworkSessionConfig.RgbcwStat) {
            boolean on = !((NetworkConfig.NetworkSessionConfig.RgbcwStat) stat).getValue().isEmpty();
            // For colour status, on means the colour is not off; the flag is written only when
            // this differs from the session's stored value.
            if (session.onOff != on)
                saveProperty(device.getUniId(), "onOff", Boolean.valueOf(on));
        }
        // Any failure while adding the stat is swallowed, so the listener below is still
        // scheduled.
        try {
            session.updateStat(stat);
        } catch (Throwable ignore) {
        }
        // The change listener runs later on the serial pool and re-reads the device config at that
        // time.
        if (callListener)
            TaskPool.getSerialPool().execute(() -> networkDispatcher.onDeviceStatusChanged(this, getConfigOrLocal(device.getUniId()), 18));
    }

    // appends the lowest free trailing number to the prefix
    private String generateName(String prefix) {
        // Numbers are taken from the last space-separated word of every tag name, whatever its
        // prefix; names whose last word is not an integer are skipped.
        List<String> names = config.devices.queryMapped(null, "name", (row) -> row.getValue("name", ""));
        TreeSet<Integer> sets = new TreeSet<>();
        for (String name : names) {
            String[] parts = name.split(" ");
            if (parts.length > 0) {
                try {
                    sets.add(Integer.parseInt(parts[parts.length - 1]));
                } catch (Throwable ignore) {
                }
            }
        }
        names.clear();
        int c = getNodeCount();
        // Searches downward from the node count first: with count 3 and names ending in 1 and 3, 3
        // is taken and 2 is returned as "prefix 2".
        for (int i = c; i > 0; i--) {
            if (!sets.contains(i)) return prefix + " " + i;
        }
        // When every number from 1 to the count is taken, the search continues upward from count +
        // 1 to 0x7FFE; if those are all taken too, the bare prefix is returned.
        for (int i = ++c; i < 0x7FFF; i++) {
            if (!sets.contains(i)) return prefix + " " + i;
        }
        return prefix;
    }

    List<NetworkConfig.DeviceEntry> fixKeys(List<NetworkConfig.DeviceEntry> list) {
        if (list == null) ;
        else for (NetworkConfig.DeviceEntry item : list)
            fixKey(item);
        return list;
    }

    private void publishEvent(NetworkRequest evt) {
        if (evt != null) {
            CoreData.getInstance().syncManager.processTransaction(evt);
            recordEvent(evt);
        }
    }

    private NetworkConfig.DeviceEntry fixKey(NetworkConfig.DeviceEntry lan) {
        NetworkConfig.ConfBase item = lan != null ? lan.getExtendConfig() : null;
        if (item instanceof NetworkConfig.DeviceEventIndex) {
            NetworkConfig.DeviceEventIndex config = (NetworkConfig.DeviceEventIndex) item;
            if (isAllZero(config.password)) {
                byte[] b = config.password;
                config.password = xorKeyBytes();
            }
        }
        return lan;
    }

    /**
     * Type 0 uses id type 1, and types 1, 2 and 3 use id type 2. Any other type uses -1, for which
     * `computeShortId` returns -1, so the fallback allocator is consulted.
     */
    private int generateShortId(UniId netId, int type) {
        int idType = 1;
        if (type != 0) {
            if (type != 1 && type != 2 && type != 3) {
                idType = -1;
            } else {
                idType = 2;
            }
        }
        TreeSet<Integer> set = new TreeSet<>();
        // Holding the `config` lock keeps the taken set and the chosen id consistent with
        // concurrent registrations that also lock `config`.
        synchronized (config) {
            set.addAll(config.shortIdToId.keySet());
            set.addAll(usedShortIds);
            int shortId = computeShortId(netId, idType);
            // The hashed id is kept unless it is negative or already used by a device or in
            // `usedShortIds`; otherwise `nextFreeShortId` picks one.
            if (shortId < 0 || set.contains(shortId)) shortId = generateShortId(idType);
            // A result outside 0..0xFFFF ends in the RuntimeException below instead of being
            // returned.
            if (shortId >= 0 && shortId <= 0xFFFF) return shortId;
        }
        throw new RuntimeException("Generate new shortId failed for idType:" + idType + "...");
    }

    // type 1 maps into 0x8001..0x87FE, type 2 into 0x9000..0xF7FF
    private int computeShortId(UniId netId, int type) {
        // Hash of the shrunk network id into a fixed window; collisions are resolved by the
        // caller, not here.
        if (netId == null) return -1;
        long id;
        int base;
        long reg;
        switch (type) {
            case 1:
                base = 0x8001;
                id = netId.toShrunk().getValue();
                reg = 0x7FE;
                break;
            case 2:
                base = 0x9000;
                id = netId.toShrunk().getValue();
                // Clearing bits above bit 30 keeps the modulo non-negative. Example: 0x12345 %
                // 0x6800 = 0x5345, plus 0x9000 gives 0xE345.
                id &= 0x7FFFFFFFL;
                reg = 0x6800;
                break;
            default:
                return -1;
        }
        // For type 1, the same value gives 0x12345 % 0x7FE = 0x38D, plus 0x8001 gives 0x838E.
        return (int) (id % reg) + base;
    }

    /**
     * Acts only when both stored settings and live LAN info exist for the id, and always returns
     * true whether or not anything was loaded.
     */
    private boolean loadDevice(UniId nodeId) {
        NetworkConfig.DeviceEntry lan = config.lanConfigs.getCached(nodeId);
        fixKey(lan);
        if (lan != null) {
            CommLan.LanInfo callback = CoreData.getInstance().comms.getLanInfo(lan.lanId);
            if (callback != null) {
                networkDispatcher.onEntryLanChanged(this, lan, callback);
                // For `lanType` 1, each sub-device with `linkType` 1 gets a short-id address bound
                // to this LAN and is passed to `handleAddr`.
                if (lan.lanType == 1) for (NetworkConfig.DeviceBaseConfig sub : getSubDevices()) {
                    if (sub.linkType == 1) {
                        CommAddr addr = new CommAddr(new CommAddr.ShortIdAddr(sub.shortId), sub.linkType);
                        addr.setShortIdAndIds(sub.shortId, sub.devId, lan.lanId);
                        handleAddr(sub, addr, 4, 4);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Deletes only online timer rows whose `targetId` is this id and whose `targetType` is
     * "group"; rows of other target types with the same id stay.
     */
    private void removeGroupRefs(UniId id) {
        if (id == null) return;
        OrmManager.EntityMapper.ColumnBuilder columns = new OrmManager.EntityMapper.ColumnBuilder();
        columns.put(id, "targetId");
        columns.put((Object) "group", "targetType");
        config.createRunItems.deleteWhere(columns, "");
    }

    /**
     * Same filter as `removeGroupRefs`, but it applies to the online triggers.
     */
    private void removeGroupLinks(UniId id) {
        if (id == null) return;
        OrmManager.EntityMapper.ColumnBuilder columns = new OrmManager.EntityMapper.ColumnBuilder();
        columns.put(id, "targetId");
        columns.put((Object) "group", "targetType");
        config.createItems.deleteWhere(columns, "");
    }

    void insertDevice(NetworkConfig.DeviceBaseConfig dev) {
        // Both the UniId and the short id must be unused; a clash in either map throws before any
        // state changes.
        if (config.idToShortId.get(dev.devId) != null || config.shortIdToId.get(dev.shortId) != null) {
            throw new IllegalArgumentException("Cannot add device with existed uniId(" + dev.devId + ") or shortId(" + dev.shortId
                    + ").");
        }
        boolean restored = dev.isLoaded();
        // Fills both index maps before the tag table, so lookups by either key work when the join
        // event and the added callback fire.
        Runnable register = () -> {
            config.idToShortId.put(dev.devId, dev.shortId);
            config.shortIdToId.put(dev.shortId, dev.devId);
            config.devices.add2(dev.devId, dev);
            publishEvent(new DeviceUpdateRequest(this, dev));
            networkDispatcher.onDeviceAdded(this, dev);
            // Virtual devices stop after registration: no switch-on or refresh is queued for them.
            if (dev.isSubDevice()) {
                return;
            }
            // Both steps look up the device or control again when they run, so a device removed in
            // the meantime is skipped. The delays order them switch-on, refresh, switch-on,
            // refresh at 382, 618, 1024 and 1382 ms.
            Runnable refreshState = () -> {
                BaseDevice device = getDeviceOf(dev.devId);
                if (device != null) {
                    device.refreshState();
                }
            };
            Runnable switchOn = () -> {
                MessageProcessor control = getSession(dev.devId);
                if (control != null) {
                    control.dispatchReply(new OnOffContext(true), null);
                }
            };
            // each step runs twice at staggered delays
            TaskPool.getSerialPool().postDelayed(switchOn, 382L);
            TaskPool.getSerialPool().postDelayed(refreshState, 618L);
            TaskPool.getSerialPool().postDelayed(switchOn, 1024L);
            TaskPool.getSerialPool().postDelayed(refreshState, 1382L);
        };
        int deviceClass = dev.role;
        // Device classes other than 0, 1 and 2 get a timer config and a session, unless the device
        // was restored. All other devices are only registered.
        if (deviceClass != 0 && deviceClass != 2 && deviceClass != 1 && !restored) {
            applyTlvs(dev.devId, null);
            long currentTimeMillis = System.currentTimeMillis();
            // Registration, timer setup and session creation run under one `config` lock, so other
            // code that locks `config` sees either none of them or all of them.
            synchronized (config) {
                register.run();
                // A single timer item at index 0, named "t 0" with state 0, is created and
                // published after its parent timer config.
                NetworkConfig.DeviceItem timers = new NetworkConfig.DeviceItem(getLocalId(), dev.devId, dev.shortId, 1);
                config.deviceItems.add2(dev.devId, timers);
                publishEvent(new SetDeviceTimerConfigRequest(this, timers, true));
                for (int i = 0; i < 1; i++) {
                    try {
                        NetworkConfig.TagKey item = new NetworkConfig.TagKey(getLocalId());
                        item.devId = dev.devId;
                        item.timerId = i;
                        item.setTitleAndDesc("t " + i, " ");
                        item.type = 0;
                        item.setHandler(new NetworkConfig.DeviceSyncBase(item));
                        timers.configs.add2(Integer.valueOf(i), item);
                        publishEvent(new SetDeviceTimerRequest(this, item, true));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                NetworkConfig.NetworkSessionConfig session = new NetworkConfig.NetworkSessionConfig(getLocalId());
                session.devId = dev.devId;
                config.runStatus.add2(dev.devId, session);
                // The run-status update carries the time read before the lock was taken.
                publishEvent(new NetworkRequest.RunStatusRequests.UpdateRunStatusRequest(this, session, currentTimeMillis));
                return;
            }
        }
        register.run();
    }

    /**
     * Recomputes gateway and connectivity flags, stores them in `laneStore` and dispatches them.
     * Sub-devices are examined only when an active owner exists.
     */
    private void updateNetworkState() {
        boolean gwa = hasActiveOwner();
        boolean hasLan = getLanConfigs(4, true).size() > 0;
        boolean hasGrp = getLanConfigs(1, true).size() > 0;
        boolean lgw = false, wgw = false;
        // `lgw` needs a deliverable session and a non-empty LAN list, while `wgw` needs a relayed
        // session and an active LAN config. The loop stops once both are found.
        if (gwa) {
            for (NetworkConfig.DeviceBaseConfig node : getSubDevices()) {
                BaseDevice d = getDeviceOf(node.devId);
                NetworkRouter.RouteResult groupProt = d != null ? d.getSession() : null;
                if (groupProt == null) continue;
                if (!lgw) lgw = groupProt.isDeliverable() && hasGrp;
                if (!wgw) wgw = groupProt.isRelayed() && hasLan;
                if (lgw && wgw) break;
            }
            // With an active LAN config, the refresh task is scheduled again; it is cancelled
            // first only when `laneStore` had no gateway and one has just been found.
            if (hasLan) {
                if (!laneStore.hasGateway() && (lgw || wgw))
                    refreshTask.cancel();
                refreshTask.schedule();
            }
        }
        // The active-LAN-config flag is stored as `hasWan` and the LAN-list flag as `hasLan`,
        // before listeners are told through `gatewayDispatcher`.
        laneStore.readyGateway = gwa;
        laneStore.hasLan = hasGrp;
        laneStore.hasWan = hasLan;
        laneStore.lanGateway = lgw;
        laneStore.wanGateway = wgw;
        gatewayDispatcher.onGatewayChanged(this);
    }

    public long getCurrentTime() {
        // Root users get the wall clock; everyone else gets the last incremental sync time, which
        // stays fixed until the next sync.
        return isRootUser() ? System.currentTimeMillis() : config.lastIncSyncUtc;
    }
    /** Scene controllers by scene ID, built from the scene configurations. */
    private Util.ExpiringCache<UniId, SceneController> sceneControllers = new Util.ExpiringCache<>(30000L,
        (sceneId, old, time) -> {
            // Returns null when no scene configuration exists for the ID, so a lookup in this
            // cache can yield null. A controller that is found is rebuilt after 30000 ms.
            NetworkConfig.NetworkStatusConfig sceneConf = getSceneConfig(sceneId);
            if(sceneConf == null)
                return null;
            return new SceneController(this, sceneConf);
        });


    /**
     * Restores only the address-to-ID map, under the key "cachedAddrIdMap". The returned map
     * replaces the field, and the method returns this object.
     */
    @Override
    public Object restore(Map<String, Object> map)
    {
        this.addrToId = ISRUtil.restore(this.addrToId, "cachedAddrIdMap", map);
        return this;
    }


    /**
     * Get all the LAN/channel configuration records by their type.
     * 
     * @param type The type of the LAN/channel.
     * @param onlyEnabled If only to return the connected ones.
     * @return The LAN list.
     */
    public List<SimpleLan> getLanConfigs(int type, boolean onlyEnabled)
    {
        // Type 4 is handled apart from the configuration table; every other type is found by a
        // column query on the item cache.
        List<SimpleLan> result = new LinkedList<>();

        // For type 4 the channel registered under SysConfig.appId is used, so the list holds at
        // most one entry, and onlyEnabled is not applied to it.
        if(type == 4)
        {
            CommLan lanObj = getCommChannel(SysConfig.appId);
            if(lanObj != null)
                result.add(new SimpleLan(lanObj.getConfig(), lanObj));
        }

        else
        {
            // Selects the rows whose lanType column equals type and maps each row to its key. A
            // row without a key maps to UniId(0, 0), which then matches no channel and is skipped.
            NetworkConfig.LanConfigTable table = config.lanConfigs;
            OrmManager.RowMapper mapper = row -> row.getValue(config.lanConfigs.getKeyName(), new UniId(0L, 0L));
            OrmManager.EntityMapper.ColumnBuilder columns = new OrmManager.EntityMapper.ColumnBuilder();
            columns.put("lanType", Integer.valueOf(type));

            for(UniId devId : (List<UniId>) table.findKeys(mapper, columns))
            {
                CommLan lanObj = getCommChannel(devId);
                NetworkConfig.DeviceEntry lanConf = config.lanConfigs.getCached(devId);
                // The entry is refreshed before the checks below, even when it is then skipped.
                fixKey(lanConf);
                // An entry is kept only when both the configuration and the live channel exist,
                // and the channel's own configuration still has the requested lanType. With
                // onlyEnabled, the channel's live state code must also be 3, the same value
                // SimpleLan.isConnected uses.
                if((lanConf != null)
                    && (lanObj != null)
                    && (!onlyEnabled || (lanObj.getStateObj().getValue() == 3))
                    && (lanObj.getConfig() != null)
                    && (lanObj.getConfig().lanType == type)){
                    result.add(new SimpleLan(lanConf, lanObj));
                }
            }
        }

        return result;
    }


    /**
     * Create a new connection configuration object.
     *
     * @param deviceType The type of the device.
     * @param name The name of the device.
     * @param props The fundamental properties of the connection to build on.
     *            (Can be null)
     * @param networkId The ID of the network that this device belongs to.
     *            (Can be null)
     * @param verifyId If to pick an ID not used yet and allocate a short ID.
     * @return The result device configuration object.
     */
    NetworkConfig.DeviceBaseConfig createConnConfig(int deviceType, String name,
        Map<String, Object> props, UniId networkId, boolean verifyId)
    {
        // The new configuration always has role 3 and linkType 5, plus a DeviceGroupIndex
        // extension, which is the same extension buildConnConfig gives role 3.
        NetworkConfig.DeviceBaseConfig result = new NetworkConfig.DeviceBaseConfig(getLocalId());
        result.role = 3;

        if(verifyId)
        {
            // The constructor's ID is redrawn at random until no network index uses it. Without
            // verifyId, one random ID is taken without any check.
            while(config.idToShortId.containsKey(result.devId))
                result.devId = UniId.randomId();
        }
        else
            result.devId = UniId.randomId();
        // A short ID is allocated only for a verified ID. -1 means the configuration has no short
        // ID.
        result.shortId = verifyId ? generateShortId(result.devId, result.role)
            : -1;
        result.linkType = 5;
        result.setType(deviceType);
        result.deviceName = name;
        // The network ID is stored as the "pId" property. A map the caller passed in is changed in
        // place; a null map is replaced with a new one.
        if(networkId != null)
        {
            if(props == null)
                props = new HashMap<>();
            props.put("pId", networkId);
        }
        result.putProps(props);

        result.setExt(new NetworkConfig.DeviceGroupIndex(result));
        return result;
    }


    /**
     * Create a new connection configuration object.
     *
     * @param deviceType The type of the device.
     * @param name The name of the device.
     * @param props The fundamental properties of the connection to build on.
     *            (Can be null)
     * @param oldNet The configuration whose ID is used as the network ID.
     *            (Can be null)
     * @return The result device configuration object.
     */
    NetworkConfig.DeviceBaseConfig createConnConfigFrom(int deviceType, String name,
        Map<String, Object> props, NetworkConfig.DeviceBaseConfig oldNet)
    {
        // The old configuration's device ID becomes the network ID, and createDevice builds the
        // result; a null oldNet gives a null network ID.
        UniId netId = null;
        if(oldNet != null)
            netId = oldNet.devId;
        return createDevice(deviceType, name, props, netId);
    }


    /**
     * Create a new device connection configuration object from the given
     * information.
     * 
     * @param info The low level device information.
     * @return The result DeviceBaseConfig object.
     */
    NetworkConfig.DeviceBaseConfig buildConnConfig(DeviceLowInfo info)
    {
        // Returns null for null info. Every other input starts from role 3, no short ID (-1), type
        // -1 and no name, and the subtype checks below then fill in the details.
        NetworkConfig.DeviceBaseConfig connConf = null;
        if(info == null)
            return connConf;

        connConf = new NetworkConfig.DeviceBaseConfig(getLocalId());
        connConf.role = 3;
        connConf.shortId = -1;
        connConf.devId = info.devId;
        connConf.linkType = info.lanConfig.linkType;
        connConf.setType(-1);
        connConf.deviceName = null;
        // For a scanned device, details come from its ID info when there is some. The link type is
        // set to 1 in either case.
        if(info instanceof MeshDeviceLowInfo)
        {
            // Detail information of a scanned device.
            MeshDeviceLowInfo info2 = (MeshDeviceLowInfo)info;
            UniId.UniIdInfo idInfo = info2.idInfo;
            if(idInfo != null)
            {
                connConf.setType(idInfo.deviceType);
                connConf.deviceName = idInfo.typeName;
                // Group device types get role 2 and all other types get role 3, which later
                // decides which group extension is attached.
                connConf.role = NetworkConfig.DeviceTypes.DeviceTypeIds.isGateway(connConf.type) ? 2
                    : 3;
                connConf.linkProtVer = idInfo.formatVersion;
                connConf.idProtVer = idInfo.protocolVersion;
                connConf.firmwareVer = idInfo.firmwareVersion;
                connConf.manuId = idInfo.manufacturerId;
                connConf.productId = idInfo.extraFlags;
                connConf.tFlag = idInfo.tFlag;
                connConf.supports = idInfo.supports;
            }

            connConf.linkType = 1;
        }
        else if(info instanceof NetDeviceLowInfo)
        {
            // Detail information of a network device.
            NetDeviceLowInfo info2 = (NetDeviceLowInfo)info;
            // Role and type codes are read as unsigned 16-bit values, so a raw code of -1 becomes
            // 65535. Such a role matches no case of the switch below.
            connConf.role = info2.netInfo.thisRole & 0xFFFF;
            connConf.setType(info2.devInfo.devType & 0xFFFF);
            connConf.deviceName = NetworkConfig.DeviceTypes.nameOf(connConf.type);
            connConf.linkProtVer = info2.netInfo.protVer;
            BaseProt.DeviceAddrProt node = info2.netInfo;
            connConf.idProtVer = node.protVer;
            connConf.firmwareVer = info2.devInfo.fwVer;
            connConf.tFlag = node.tFlag;
            connConf.supports = node.reserved;
            int shortId = node.shortId;
            // The device's short ID is taken only when it is nonzero and no other device has it.
            // For example, a short ID of 5 that is already mapped leaves shortId at -1.
            if(shortId != 0 && getIdByShortId(shortId) == null)
                connConf.shortId = info2.netInfo.shortId;
            // When the shrunk form of the reported ID is not valid, a newly created ID takes its
            // place, so the configuration still has a usable key.
            if(!connConf.devId.toShrunk().isNonZero())
                connConf.devId = UniId.create(4).toShrunk().toUniId();
            connConf.linkType = 2;
            connConf.linkConfig = convertInfo(info2.devInfo.getSsidPsw());
        }
        // Replaces any name set above with the name from the link wrapper, so this wrapper decides
        // the final name whatever the info type.
        connConf.deviceName = getConnWrapper(connConf).getName();

        NetworkConfig.DeviceExtBase group = null;
        // The extension follows the role: 3 gets an index, 0 gets a group configuration, and 2
        // gets a member list. Any other role leaves group null, so the extension is set to null.
        switch(connConf.role)
        {
            case 3:
                group = new NetworkConfig.DeviceGroupIndex(connConf);
                break;

            case 0:
                group = new NetworkConfig.DeviceGroupConfig(connConf);
                break;

            case 2:
                NetworkConfig.DeviceGroupList mGroup = new NetworkConfig.DeviceGroupList(connConf);

                // Members can only be filled in from network device info that carries a member
                // TLV; a scanned group starts with an empty list.
                if(info instanceof NetDeviceLowInfo)
                {
                    NetDeviceLowInfo info2 = (NetDeviceLowInfo)info;
                    UniIdTlv tlv = info2.devInfo.getSceneTlv();
                    if(tlv != null)
                    {
                        mGroup.bridgeIds.addAll(tlv.codec.items);
                    }
                }
                group = mGroup;
                break;
        }

        connConf.setExt(group);

        return connConf;
    }


    /**
     * Create a new basic network configuration object.
     *
     * @param name The name of the network.
     * @param deviceType The type of the network.
     * @return The result configuration object.
     */
    NetworkConfig.ContentTrans createDeviceConfig(String name, int deviceType)
    {
        // New network configurations start with short ID 0 and a group ID made by UniId.create(0).
        NetworkConfig.ContentTrans result = new NetworkConfig.ContentTrans(getLocalId());
        result.shortId = 0;
        result.groupId = UniId.create(0);
        result.name = name;
        result.type = deviceType;
        return result;
    }


    /**
     * Get the brightness or related setting configuration object by ID and
     * type.
     *
     * @param objType The type value of the object.
     * @param devId The peer device's ID.
     * @return The result configuration object from the local cache, or null if
     *         not found.
     */
    public NetworkConfig.ColorRecord getConfigByTypeAndId(int objType, UniId devId)
    {
        // Looks up the brightness cache by ID and type. A hit queues notifyFetched on the serial
        // pool, so listeners hear of it after this method returns; a miss tells no one.
        NetworkConfig.ColorRecord result = config.brightnessRecords.getCached(devId, objType);
        if(result != null)
        {
            // Notify asynchronously.
            TaskPool.getSerialPool().queueEvent(() -> networkDispatcher.onColorAdded(this, result));
        }
        return result;
    }


    /**
     * Get the setting configuration object by ID and type.
     *
     * @param devId The peer device's ID.
     * @param objType The type value of the object.
     * @return The result configuration object from the local cache, or null if
     *         not found.
     */
    public NetworkConfig.ColorRecord getConfigByIdAndType(UniId devId, int objType)
    {
        // Reads the color cache, which is separate from the brightness cache used by
        // getConfigByTypeAndId, and sends no fetch event.
        return config.colorRecords.getCached(devId, objType);
    }


    /**
     * Get the snapshot configuration by its name.
     * 
     * @param name The name of the configuration.
     * @return The cached configuration, or a new empty one.
     */
    public NetworkConfig.DeviceSnapshot getLanConfigByName(String name)
    {
        // A name missing from the cache runs the cache loader, so this returns an empty snapshot
        // rather than null.
        return configCache.get(name);
    }


    /**
     * Create a new address configuration entity with the address and ID.
     * 
     * @param addr The address object of some device.
     * @param peerId The peer device's ID.
     * @return The configuration object.
     */
    NetworkConfig.DeviceEventList createAddrConfig(CommAddr addr, UniId peerId)
    {
        // The entry lives for a time that depends on the address type: type 0 gets 120000 ms, type
        // 1 gets 0, and types 2 and 3 get 60000 ms. Any other type keeps the default of 120000 ms.
        // For example, a type 2 address is touched with 60000.
        NetworkConfig.DeviceEventList result = new NetworkConfig.DeviceEventList(getLocalId());
        result.hostAddr = addr;
        int maxAge = 120000;
        switch(addr.getAddrType())
        {
            case 0:
                maxAge = 120000;
                break;
    
            case 1:
                maxAge = 0;
                break;
    
            case 2:
            case 3:
                maxAge = 60000;
                break;
        }
        result.touch(maxAge);
        result.lanId = addr.getLanId();
        result.hostId = peerId;
        return result;
    }
    
    
    /**
     * Create a {@link LinkStatus} object with the given connection configuration
     * object.
     * 
     * @param conn The connection configuration. (Can be null)
     * @return The {@link LinkStatus} object with the given configuration.
     */
    public LinkStatus getConnWrapper(NetworkConfig.DeviceBaseConfig conn)
    {
        // Builds the wrapper from the cached link state without queueing a refresh.
        return getConnWrapperWithSync(conn, false);
    }
    
    
    /**
     * Create a {@link LinkStatus} object with the given connection configuration
     * object.
     * 
     * @param conn The connection configuration. (Can be null)
     * @param sync If to refresh the link state asynchronously first.
     * @return The {@link LinkStatus} object with the given configuration.
     */
    public LinkStatus getConnWrapperWithSync(NetworkConfig.DeviceBaseConfig conn,
            boolean sync)
    {
        // The refresh is only queued. The wrapper below is built from the link state cached right
        // now, so it does not show the result of this refresh.
        if(sync && conn != null)
            TaskPool.getSerialPool().queueEvent(() -> CoreData.getInstance().vendors.getConfig(conn.devId, !conn.hasBit2()));
        // A null configuration gives a wrapper with no link state and no configuration.
        return new LinkStatus(conn == null ? null
                                : CoreData.getInstance().vendors.getConfig(conn.devId, false),
                            conn);
    }
    


    /**
     * Set the labels of the main network. This method will run in asynchronous
     * mode.
     * 
     * @param labels The label string.
     * @param callback The result callback listener. (can be null)
     * @return The current labels string.
     */
    public String setLabels(String labels, ProcCodes.StatusCallback callback)
    {
        // A null value is treated as an empty string. When the value matches the current role
        // string, nothing is sent and the callback gets SUCC with "No needed." at once. The
        // returned string is read right away, before the asynchronous update reports.
        if(labels == null)
            labels = "";
        if(labels != null && !labels.equals(getRoleString()))
            setAttr("labels", labels,
                (code, s) ->
                {
                    if(callback != null)
                        callback.onStatus(code, s);
                });
        else if(callback != null)
            callback.onStatus(ProcCodes.SUCC, "No needed.");
        return getRoleString();
    }
    
    
    /**
     * Set a new name for the current network.
     * 
     * @param name The name to be set for the network.
     * @param svrSync The synchronizing flag passed on with the update.
     * @param onStatus The transaction status object.
     * @return The current name of the network.
     */
    public String setName(String name, boolean svrSync, ProcCodes.StatusCallback onStatus)
    {
        // A null name or an unchanged name sends nothing and reports SUCC. Otherwise the attribute
        // update gets the svrSync flag, and the callback receives its status.
        if(name != null && !name.equals(getNetworkName()))
            setAttrInternal("name", name,
                svrSync, (code, s) ->
                {
                    if(onStatus != null)
                        onStatus.onStatus(code, s);
                });
        else if(onStatus != null)
            onStatus.onStatus(ProcCodes.SUCC, "No needed.");
        return getNetworkName();
    }
    
    
    /**
     * Get all the records for key matched triggers.
     * 
     * @param targetId This is the device ID of the target of the triggers to
     *            search. (Can be null)
     * @param srcId This is the event occur device ID of the triggers to search.
     *            (Can be null)
     * @param pName The target type. (Can be null)
     * @return The result configuration object list from the database.
     */
    public List<NetworkConfig.CreateItem> getDestConfigs(UniId targetId,
        UniId srcId, String pName)
    {
        // Each argument that is not null adds an equality filter, so passing all nulls returns
        // every trigger in the cache.
        OrmManager.EntityMapper.ColumnBuilder columns = new OrmManager.EntityMapper.ColumnBuilder();
        if(pName != null)
            columns.put((Object) pName, "targetType");
        if(targetId != null)
            columns.put((Object) targetId, "targetId");
        if(srcId != null)
            columns.put((Object) srcId, "srcId");
        return config.createItems.findWhere(columns, "");
    }


    /**
     * Get all the records for key matched timers.
     * 
     * @param targetId This is a target device ID of the timers to search.
     *            (Can be null)
     * @param pName The target type. (Can be null)
     * @return The result configuration object list from the database.
     */
    public List<NetworkConfig.CreateRunItem> getTargetConfigs(UniId targetId, String pName)
    {
        // Same filter rules as getDestConfigs: null arguments are left out, so two nulls list
        // every timer.
        OrmManager.EntityMapper.ColumnBuilder columns = new OrmManager.EntityMapper.ColumnBuilder();
        if(pName != null)
            columns.put((Object) pName, "targetType");
        if(targetId != null)
            columns.put((Object) targetId, "targetId");
        return config.createRunItems.findWhere(columns, "");
    }


    /**
     * Resolves each group member to its configuration and keeps those whose linkType is in the
     * given list. Members that cannot be resolved are skipped, and the result follows the set's
     * iteration order.
     */
    public List<NetworkConfig.DeviceBaseConfig> getConnConfigsByTypes(UniId networkID, List<Integer> linkTypes)
    {
    	Set<UniId> list = getGroupMembers(networkID);
    	List<NetworkConfig.DeviceBaseConfig> arrayList = new ArrayList<>();
        for(UniId devId : list)
        {
        	NetworkConfig.DeviceBaseConfig conf = getConfigOrLocal(devId);
        	if(conf == null || !linkTypes.contains(conf.linkType)) {
        		continue;
        	}
        	arrayList.add(conf);
        }
        return arrayList;
    }

    public List<NetworkConfig.NetworkMessage> getTaskConfigs(String categ,
        NetworkConfig.NetworkMessage.MessageStatus status, UniId targetId)
    {
        // The status is matched by its enum constant name. Any null argument adds no filter.
        OrmManager.EntityMapper.ColumnBuilder columns = new OrmManager.EntityMapper.ColumnBuilder();
        if(categ != null)
            columns.put((Object) categ, "type");
        if(status != null)
            columns.put((Object) status.name(), "status");
        if(targetId != null)
            columns.put((Object) targetId, "targetId");
        return config.eventHistory.findWhere(columns, null);
    }


    /**
     * Get all the scene configurations.
     * 
     * @param likeMe Whether to keep the preset configurations.
     * @return The result configuration list.
     */
    public List<NetworkConfig.NetworkStatusConfig> getOneOffConfigs(boolean likeMe)
    {
        // -1 means there is no limit.
        return getOneOffConfigsLimited(likeMe, -1);
    }


    /**
     * Get all the scene configurations.
     * 
     * @param likeMe Whether to keep the preset configurations.
     * @param maxCount The max count of configurations to return.
     * @return The result configuration list.
     */
    public List<NetworkConfig.NetworkStatusConfig> getOneOffConfigsLimited(boolean likeMe,
        int maxCount)
    {
        // A limit clause is added only for a positive count, so 0 also means no limit.
        List<NetworkConfig.NetworkStatusConfig> result = config.scenes.findWhere(
                new OrmManager.EntityMapper.ColumnBuilder(),
                maxCount > 0 ? " limit " + maxCount : "");

        // Preset scenes are removed after the limited query has run, so with likeMe false the list
        // can be shorter than maxCount.
        if(!likeMe)
        {
            List<NetworkConfig.NetworkStatusConfig> removedList = new ArrayList<>();
            for(NetworkConfig.NetworkStatusConfig conf : result)
                if(AutoSceneManager.AutoScene.isPresetId(conf.sceneID))
                    removedList.add(conf);
            result.removeAll(removedList);
        }


        return result;
    }


    /**
     * Get all the connection records.
     * 
     * @param priorityOnly If to leave out the local device itself and the
     *            configurations of role 0.
     * @param sameNetwork If to leave out the attached ones and to keep one
     *            entry for the members of each group.
     * @return The result configuration list, sorted by name.
     */
    public List<NetworkConfig.DeviceBaseConfig> getConnConfigs(boolean priorityOnly,
        boolean sameNetwork)
    {
        return getConnConfigsLimited(priorityOnly, sameNetwork, -1);
    }


    /**
     * Get all the connection records.
     * 
     * @param priorityOnly If to leave out the local device itself and the
     *            configurations of role 0.
     * @param sameNetwork If to leave out the attached ones and to keep one
     *            entry for the members of each group.
     * @param maxCount The max count of configurations to return.
     * @return The result configuration list, sorted by name.
     */
    public List<NetworkConfig.DeviceBaseConfig> getConnConfigsLimited(boolean priorityOnly,
        boolean sameNetwork, int maxCount)
    {
        // A null tail means the query has no limit clause.
        String mTail = maxCount > 0 ? " limit " + maxCount : null;
        List<NetworkConfig.DeviceBaseConfig> result =
            config.devices.findWhere(new OrmManager.EntityMapper.ColumnBuilder(),
                mTail);

        // Entries that have an "attachIndex" property other than the default -1 are dropped.
        if(sameNetwork)
        {
            List<NetworkConfig.DeviceBaseConfig> removedList = new ArrayList<>();
            for(int i = 0; i < result.size(); i++)
            {
                NetworkConfig.DeviceBaseConfig conf = result.get(i);
                if(conf.prop.getInt("attachIndex", -1) != -1)
                    removedList.add(conf);
            }
            result.removeAll(removedList);
        }

        if(priorityOnly || sameNetwork)
        {
            final HashMap<UniId, NetworkConfig.DeviceBaseConfig> groups = new HashMap<>();
            BaseDevice dev = CoreData.getInstance().getLocalDevice();
            // The index only moves forward when an entry stays, because a removal shifts the next
            // entry into slot i. priorityOnly drops the local device and role 0 entries;
            // sameNetwork moves role 2 entries into groups.
            for(int i = 0; i < result.size(); )
            {
                NetworkConfig.DeviceBaseConfig conf = result.get(i);
                if(priorityOnly
                    && (conf.devId.equals(dev.getUniId())
                        || conf.role == 0))
                    result.remove(i);
                else if(sameNetwork && conf.role == 2)
                    groups.put(conf.devId, result.remove(i));
                else
                {
                    i += 1;
                    continue;
                }

            }

            // Loops over a copy of the keys because the loop body removes entries from groups.
            Set<UniId> devIds = new HashSet<>(groups.keySet());
            for(UniId devId : devIds)
            {
                NetworkConfig.DeviceBaseConfig netConf = groups.get(devId);
                // A group may already have been removed because it was a member of a group handled
                // earlier, so it gets no pass of its own.
                if(netConf != null)
                {
                    // Collects the members plus the group itself, and records one ID per link
                    // type; when several members share a type, the last one seen is recorded.
                    Set<UniId> members = getGroupMembers(devId);
                    members.add(devId);
                    UniId sysId = null, spId = null, netId = null, psId = null, rd52Id = null;
                    NetworkConfig.DeviceBaseConfig conf;
                    for(UniId conId : members)
                    {
                        conf = config.devices.getCached(conId);
                        if(conf == null)
                            continue;
                        switch(conf.linkType)
                        {
                            case 0:
                                spId = conId;
                                break;
                            case 1:
                                sysId = conId;
                                break;
                            case 2:
                                netId = conId;
                                break;
                            case 3:
                                psId = conId;
                                break;
                            case 4:
                                rd52Id = conId;
                                break;
                            default:
                                break;
                        }
                    }

                    // Keep one entry per group, preferring the link types in this order.
                    if(sysId == null)
                        sysId = spId;
                    if(sysId != null)
                        netId = sysId;
                    if(netId == null)
                        netId = psId;
                    if(netId == null)
                        netId = rd52Id;
                    if(netId == null)
                        netId = devId;
                    members.remove(netId);
                    for(UniId conId : members)
                        groups.remove(conId);
                }
            }

            // The group entries that survive are added back before the list is sorted.
            result.addAll(groups.values());
        }

        // Sorts by device name with String.compareTo, which is case-sensitive; a null name counts
        // as empty and so comes first.
        Collections.sort(result, (d1, d2) -> {
            String name1 = d1.deviceName==null ? "" : d1.deviceName, name2 = d2.deviceName==null ? "" : d2.deviceName;
            return name1.compareTo(name2);
        });

        return result;
    }


    /**
     * Remove a device by its short ID from the local cache.
     *
     * @param targetId The target device's short ID value.
     */
    void removeById(int targetId)
    {
        // Maps the short ID to the full ID, then removes that ID from the connection cache.
        processorCache.remove(getIdByShortId(targetId));
    }


    /**
     * Query the status value of a device by its short ID. -1 is passed on
     * failure.
     *
     * @param devId The device short ID value to query its status.
     * @param callback The result listener. (Can be null)
     */
    public void queryStatusById(int devId, ValueCallback<Integer> callback)
    {
        // Maps the short ID to the full ID and lets queryStatus do the lookup and the callbacks.
        queryStatus(getIdByShortId(devId), callback);
    }


    /**
     * Update the network's last full synchronize UTC time. The in-memory data
     * property and the global data item in database will also be updated.
     * 
     * @param utc The UTC time from device to update.
     */
    void saveLastFullSync(long utc)
    {
        // Writes the database first. When that fails, a RuntimeException is thrown and the
        // in-memory value stays as it was.
        if(!setGlobalValue("lastFullSyncUtc", Long.valueOf(utc)))
            throw new RuntimeException(
                "Failed to update network's lastFullSyncUtc to database!");
        this.config.lastFullSyncUtc = utc;
    }


    /**
     * Remove a specified item of the timer configuration, identified by its ID
     * value. The transaction request will be pushed to the transaction pool.
     * 
     * @param itemId The ID value of the item to delete.
     * @param handler The result callback listener. (Can be null)
     */
    void deleteItem(long itemId, TransactionQueue.ErrorListener<TransRecord> handler)
    {
        // An item that is not cached gets no transaction; the handler gets ERROR_NONE with a
        // null record.
        NetworkConfig.CreateRunItem conf = config.createRunItems.getCached(Long.valueOf(itemId));
        if(conf == null)
        {
            if(handler != null)
                handler.onError(null, TransactionQueue.ERROR_NONE,
                    "Item is null, Done.");
            return;
        }

        // The cache entry is removed and the removal announced only on an ok result. The handler
        // then always gets the transaction's outcome.
        submitTask(new DeleteOnlineTimerRequest(this, itemId), (tr, er, msg) -> {
            if(er == ErrorCodes.CommonCodes.ok)
            {
                GlobalNetwork.this.config.createRunItems.removeByKey(conf.createUtc);
                networkDispatcher.onRunItemRemoved(GlobalNetwork.this, conf);
            }
            if(handler != null)
                handler.onError(tr, er, msg);
        });
    }


    /**
     * Deliver the LAN channel changed event to the listeners.
     *
     * @param item The changed LAN channel.
     */
    void notifyLanChanged(CommLan item)
    {
        // A null channel is ignored. Listeners receive this network, not the channel that changed.
        if(item != null)
        {
            gatewayDispatcher.onGatewayChanged(this);
        }
    }


    /**
     * Stops the connector of the device found under the local ID and refreshes the device's group.
     * The configuration caches are left unchanged.
     */
    public void removeDevice(UniId devId)
    {
        BaseDevice device = CoreData.getInstance().deviceManager.find(getLocalId(), devId);
        if(device != null)
            device.stopConnector();
        DeviceGroup group = CoreData.getInstance().groupManager.getGroup(devId);
        if(group != null)
            group.refresh();
    }


    /**
     * Update the route record between two devices, and then post a route
     * event for it.
     *
     * @param devId1 A peer device's ID.
     * @param devId2 The peer device's ID.
     * @param inside Not used.
     */
    void linkDevices(UniId devId1,
            UniId devId2,
            boolean inside)
    {
        // Removes the link between the two devices and posts a route deletion with the IDs in
        // reverse order, devId2 then devId1. The inside flag is not read.
        this.config.hosts.unlink(devId1, devId2);
        publishEvent(new NetworkRequest.RouteRequests.DeleteRouteRequest(this, devId2, devId1));
    }


    /**
     * Update the property object of a configuration item with a specified ID
     * value in memory and the database, then publish a network event for the
     * change.
     *
     * @param devId The ID of the configuration item to update.
     * @param propFields The fields to update to the database.
     * @param prop A map of key-value property data to be put into the
     *        configuration object and the database. (Can be null)
     * @param propNames The property names to add to the configuration. (Can be
     *        null)
     * @param onDone The result callback listener. (Can be null)
     */
    void updateProperties(UniId devId,
            ApiRequestHelper.ParamsBuilder propFields,
            Map<String, Object> prop,
            Set<String> propNames,
            TransactionQueue.ErrorListener<TransRecord> onDone)
    {
        // One timestamp is shared by the fields and the transaction. It is written into the fields
        // only when they carry no update time of their own.
        final long occurTime = System.currentTimeMillis();
        if(!java.util.Arrays.asList(propFields.getKeys()).contains("lastUpdateUtc"))
            putLongAll(propFields, occurTime);
        NetworkConfig.DeviceBaseConfig conf = null;
        // The configuration is looked up at most once: in the prop step, or, when that step was
        // skipped or found nothing, in the names step.
        if(prop != null && prop.size() > 0)
        {
            conf = getConfigOrLocal(devId);
            if(conf != null)
                conf.putProps(prop);
        }
        if(propNames != null && propNames.size() > 0)
        {
            if(conf == null)
                conf = getConfigOrLocal(devId);
            if(conf != null)
                conf.prop.removeKeys(propNames);
        }
        // The merged properties are copied before submission, so the transaction and the later
        // cache update carry the same map.
        final Map<String, Object> finalProp = conf != null ? conf.prop.getJsonMap() : null;
        ModifyDeviceRequest trans = new ModifyDeviceRequest(this, devId,
            propFields.toDefaultParams(), finalProp);
        trans.occurTime = occurTime;
        // On an ok result the fields, with the merged "prop" added, are written to the tag cache
        // by key. A change event with code 17 is then queued, carrying the configuration as it is
        // read at that time. The callback always gets the outcome.
        submitTask(trans, (tr, er, msg) -> {
            if(er == ErrorCodes.CommonCodes.ok)
            {
                if(finalProp != null)
                    propFields.put("prop", finalProp);
                GlobalNetwork.this.config.devices.updateByKey(devId, propFields, null);

                TaskPool.getSerialPool().queueEvent(() -> {
                    networkDispatcher.onDeviceStatusChanged(GlobalNetwork.this,
                        getConfigOrLocal(devId),
                        17);
                });
            }
            if(onDone != null)
                onDone.onError(tr, er, msg);
        });
    }


    /**
     * Query the status value of a device. The cached value is used if there is
     * one, else the device is asked. -1 is passed on failure.
     *
     * @param devId The device ID to query its status.
     * @param callback The result listener. (Can be null)
     */
    public void queryStatus(UniId devId, ValueCallback<Integer> callback)
    {
        // A no-op callback takes the place of null so the code below never has to check.
        if(callback == null)
            callback = c -> {
            };
        BaseDevice device = getDeviceOf(devId);
        if(device == null)
        {
            callback.onValue(-1);
            return;
        }
        NetworkConfig.DeviceBaseConfig conf = device.currentConfig();
        if(conf == null)
        {
            callback.onValue(-1);
            return;
        }
        // A cached IR key count of zero or more is returned straight away; a negative count means
        // it is not known yet, so the device is asked.
        int result = conf.prop.getIrKeySupport();
        if(result >= 0)
        {
            callback.onValue(result);
            return;
        }

        ValueCallback<Integer> callback2 = callback;
        // The device is asked asynchronously. A null answer reports -1; any other answer reports
        // its count and also posts a modify event so the count is stored.
        device.queryStatus(false, status_2 -> {
            int irKeyCount = -1;
            if(status_2 == null)
                irKeyCount = -1;
            else
            {
                // Starts from an empty JSON property set so the posted modification carries only
                // the IR key count.
                NetworkConfig.CommProperty prop = new NetworkConfig.CommProperty("{}");
                prop.setIrKeySupport(status_2.supportCount);
                Map<String, Object> map = prop.getJsonMap();
                NetTrans.TransDeviceModify trans = new NetTrans.TransDeviceModify(device.getUniId(), map);
                events.enqueue(trans);
                irKeyCount = status_2.supportCount;
            }

            callback2.onValue(irKeyCount);
        });
    }


    /**
     * Modify the property object of the peer devices of a group, in memory and
     * the database, after the modifying requests are done.
     *
     * @param group The ID whose peer devices are to modify.
     * @param prop A map of key-value property data to be put into the
     *        configuration object and the database.
     * @param onDone The result callback listener. (Can be null)
     */
    void updateGroupProperties(UniId group, Map<String, Object> prop,
        ProcCodes.StatusCallback onDone)
    {
        // Every per-device request uses one shared timestamp. A group without peer IDs reports
        // ERROR_NONE and submits nothing.
        final long occurTime = System.currentTimeMillis();
        List<UniId> idList = getPeerIds(group);

        if(idList == null || idList.isEmpty())
        {
            if(onDone != null)
                onDone.onStatus(TransactionQueue.ERROR_NONE, "No device in group");
            return;
        }

        List<TransRecord> transactions = new ArrayList<>();
        // Peers without a configuration get no request, although the success step below still
        // visits their IDs.
        for(UniId devId : idList)
        {
            NetworkConfig.DeviceBaseConfig conf = getConfigOrLocal(devId);
            if(conf != null)
            {
                TransRecord trans = new ModifyDeviceRequest(this, conf.devId, null, prop);
                trans.occurTime = occurTime;
                transactions.add(trans);
            }
        }

        // The group's requests are submitted together with one callback. Only a SUCC result
        // updates the caches, and onDone always gets the result.
        submitAll((List) transactions, (er, msg) -> {
            if(er == ProcCodes.SUCC)
            {
                for(UniId devId : idList)
                {
                    OrmManager.EntityMapper.ColumnBuilder fields = new ApiRequestHelper.ParamsBuilder();
                    NetworkConfig.DeviceBaseConfig conf2 = getConfigOrLocal(devId);
                    // Only peers whose resolved type is a reserved code are changed: their
                    // properties are merged, stored by key in the tag cache and announced with
                    // change code 17. Other peers are skipped.
                    if(conf2 == null || !NetworkCheck.isReservedCode(conf2.getResolvedType()))
                        continue;
                    conf2.putProps(prop);
                    fields.put("prop", conf2.prop);
                    GlobalNetwork.this.config.devices.updateByKey(devId, fields, null);

                    TaskPool.getSerialPool().queueEvent(() -> {
                    	networkDispatcher.onDeviceStatusChanged(GlobalNetwork.this,
                            conf2,
                            17);
                    });
                }
            }

            if(onDone != null)
                onDone.onStatus(er, msg);
        });
    }


    /**
     * Update the route record of a device.
     * 
     * @param devId The ID of the specified device.
     * @param offline If to post a route event for the device.
     * @param cascading If the record is to remove, instead of being set to the
     *            local host.
     */
    void updateState(UniId devId, boolean offline, boolean cascading)
    {
        // Without cascading, the device's host is set to this network's second local ID; with
        // cascading, its host record is removed.
        if(!cascading)
            config.hosts.link(devId, this.getLocalDeviceId(), new NetworkConfig.DeviceEventList(getLocalId()));
        else
            config.hosts.unlinkByLeft(devId);
        // A route deletion is posted only for offline, with no first device and the given device
        // as the second.
        if(offline)
        {
            this.publishEvent(new NetworkRequest.RouteRequests.DeleteRouteRequest(this, null, devId));
        }
    }


    void notifyListeners(NetworkConfig.NetworkNotification event)
    {
        // A notification is built for each listener separately, so each one gets its own object.
        CoreData.getInstance().stateListeners.forEach(l -> l.onNotification(buildNotification(event)));
    }


    /**
     * Update the timer configuration. The timer object in the cache will be
     * updated after the transaction request is done.
     * 
     * @param item The timer configuration to update.
     * @param callback The result callback listener. (Can be null)
     */
    void updateLanItem(NetworkConfig.CreateRunItem item,
        TransactionQueue.ErrorListener<TransRecord> callback)
    {
        // Only an ok result stores the item, keyed by its itemId, and announces the update. The
        // callback always gets the outcome.
        submitTask(new UpdateOnlineTimerRequest(this, item), (tr, er, msg) -> {

            if(er == ErrorCodes.CommonCodes.ok)
            {
                // The item passed in is the object placed in the cache, so changing it later also
                // changes the cached entry.
                GlobalNetwork.this.config.createRunItems.add2(Long.valueOf(item.createUtc), item);
                networkDispatcher.onRunItemUpdated(GlobalNetwork.this, item);
            }

            if(callback != null)
                callback.onError(tr, er, msg);
        });
    }

    /**
     * Wraps createItem in an OnlineTriggerUpdateRequest and submits it. The local cache changes
     * only after the result comes back with the ok code.
     */
    void submit(NetworkConfig.CreateItem createItem, TransactionQueue.ErrorListener<TransRecord> listener) {
        submitTask(
                new OnlineTriggerUpdateRequest(this, createItem),
                (trans, error, errorMsg) -> {
                    if (error == ErrorCodes.CommonCodes.ok) {
                        // Entries are keyed by createUtc, so two items with the same createUtc
                        // overwrite each other.
                        config.createItems.add2(createItem.createUtc, createItem);
                        networkDispatcher.onCreateItemAdded(this, createItem);
                    }
                    // The caller's listener is optional and runs for every outcome, success or
                    // failure. On success it runs after the cache and the dispatcher event have
                    // been updated, so it already sees the new entry.
                    if (listener != null)
                        listener.onError(trans, error, errorMsg);
                }
        );
    }

    /**
     * Installs a new record and rebuilds its index before anything reads indexToNetworkId or
     * networkIdToIndex. onStop(true) is called only after the new record is in place.
     */
    void setConfig(NetworkConfig.DeviceRecord config) {
        this.config = config;
        this.config.rebuildIndexes();
        onStop(true);
    }

    /**
     * A null host is ignored. Otherwise the pair is identified by host.lanId and host.hostId and
     * handed to unlinkPair.
     */
    void applyLink(NetworkConfig.DeviceEventList host) {
        if (host != null)
            unlinkPair(host.lanId, host.hostId);
    }

    /**
     * Resolves the trigger's target in two steps. It first parses trig.id as a UniId, and if that
     * fails it looks the target up from trig.sId. It then delivers the trigger through onArrived
     * as an Arrived message of type "trigger".
     */
    public void fireTrigger(NetworkConfig.NetworkMessage.MessageTrigger trig) {
        if (trig == null)
            return;
        UniId id;
        // Any exception from the UniId constructor, not just one kind, leads to the short-id
        // lookup.
        try {
            id = new UniId(trig.id);
        } catch (Exception ex) {
            id = null;
        }
        // Whatever getIdByShortId returns becomes targetId with no further check.
        if (id == null)
            id = getIdByShortId(trig.sid);
        NetworkConfig.NetworkMessage msg = new NetworkConfig.NetworkMessage();
        msg.status = NetworkConfig.NetworkMessage.MessageStatus.Arrived;
        // The occurrence time comes from the trigger itself, not from the local clock.
        msg.occurUtc = trig.utc;
        msg.type = "trigger";
        msg.networkId = getLocalId();
        msg.targetId = id;

        msg.setTrigger(trig);
        onArrived(msg);
    }

    /**
     * Passes the message's current status as the previous value, so updateRule gets both the old
     * status and the new Read status.
     */
    public void markRead(NetworkConfig.NetworkMessage msg) {
        updateRule(msg, NetworkConfig.NetworkMessage.MessageStatus.Read, msg.status);
    }

    /**
     * Dispatches on the runtime type of the request and uses config.occurTime as its version. The
     * parameter shadows the field, so this.config is the stored record and config is the request.
     * Upserts are skipped only when the stored record is strictly newer, so equal timestamps
     * favour the incoming data. For example, stored lastUpdateUtc 500 with request timestamp 500
     * is applied, and 499 is ignored. Device, group, tag and scene deletes compare against
     * createUtc, while most other deletes compare against lastUpdateUtc. Change codes passed to
     * the dispatcher follow the scene and tag branches: 0 for a new record, 2 for a change to an
     * existing one, 1 for a removal.
     */
    @SuppressWarnings("Duplicates")
    void applyUpdate(NetworkRequest config) {
        // A null request is a no-op.
        if (config == null)
            return;

        try {
            if (config instanceof DeviceUpdateRequest) {
                NetworkConfig.DeviceBaseConfig okcfg = ((DeviceUpdateRequest) config).deviceConfig;
                // The incoming record is stamped before the comparison, so the stored copy carries
                // the request's timestamp as its version.
                okcfg.lastUpdateUtc = config.occurTime;
                NetworkConfig.DeviceBaseConfig existing = this.config.devices.getCached(okcfg.devId);
                if (existing == null || existing.lastUpdateUtc <= config.occurTime) {
                    // Both index directions are written for the new record, so a lookup by shortId
                    // and a lookup by devId agree with tagCache after the save.
                    if (existing != null) {
                        this.config.shortIdToId.remove(existing.shortId);
                        this.config.idToShortId.remove(existing.devId);
                    }
                    this.config.devices.add2(okcfg.devId, okcfg);
                    this.config.shortIdToId.put(okcfg.shortId, okcfg.devId);
                    this.config.idToShortId.put(okcfg.devId, okcfg.shortId);
                    networkDispatcher.onDeviceAdded(this, okcfg);
                }
            } else if (config instanceof DeleteDeviceRequest) {
                DeleteDeviceRequest deleteDeviceRequest = (DeleteDeviceRequest) config;
                NetworkConfig.DeviceBaseConfig existing = this.config.devices.getCached(deleteDeviceRequest.deviceId);
                // The delete applies only if the device was created no later than the request.
                // With createUtc 1000, a delete stamped 900 is ignored.
                if (existing != null && existing.createUtc <= config.occurTime) {
                    this.config.devices.removeByKey(deleteDeviceRequest.deviceId);
                    this.config.shortIdToId.remove(existing.shortId);
                    this.config.idToShortId.remove(existing.devId);
                    // Runs after the index entries are gone and before the dispatcher event, which
                    // receives the removed record.
                    removeCaches(deleteDeviceRequest.deviceId);
                    networkDispatcher.onDeviceRemoved(this, existing);
                    int order = Long.compare(existing.lastUpdateUtc, config.occurTime);
                }
            } else if (config instanceof ModifyDeviceRequest) {
                ModifyDeviceRequest upDevReq = (ModifyDeviceRequest) config;
                if (upDevReq.fields != null && upDevReq.fields.size() > 0) {
                    // The keys are copied into a list because fields is changed inside the loop;
                    // iterating the live key set would not allow that.
                    ArrayList<String> keys = new ArrayList<>(upDevReq.fields.keys());
                    // keep only the fields this update is not older than, stamping their time columns
                    for (String key : keys) {
                        // The comparison is against the time stored in the key's toTagKey column,
                        // with the request timestamp as fallback. A column with no stored time
                        // therefore passes, and so does an equal time, because this branch uses
                        // >= while the other field merges use a strict >. For example, a stored
                        // time 800 with request 900 keeps the field and stamps its toTagKey column
                        // with 900, while request 700 drops it.
                        if (this.config.devices.hasColumn(key) && upDevReq.occurTime >= (Long) this.config.devices.getValueOr(upDevReq.devId, NetworkConfig.toTagKey(key), upDevReq.occurTime)) {
                            if (this.config.devices.hasColumn(NetworkConfig.toTagKey(key)))
                                upDevReq.fields.put(NetworkConfig.toTagKey(key), upDevReq.occurTime);
                        } else
                            upDevReq.fields.remove(key);
                    }
                    if (upDevReq.fields.size() > 0) {
                        // If the record cannot be found, nothing is written, even though fields
                        // has already been filtered and stamped.
                        NetworkConfig.DeviceBaseConfig devCfg = getConfigOrLocal(upDevReq.devId);
                        if (devCfg == null)
                            return;
                        // Takes a snapshot of the current prop before the first update, which can
                        // overwrite prop with the incoming value.
                        JSONObject json = new JSONObject(devCfg.prop.toString());
                        this.config.devices.updateByKey(upDevReq.devId, ApiRequestHelper.ParamsBuilder.of(upDevReq.fields), null);
                        // Merges prop key by key instead of replacing it. Incoming keys overwrite
                        // old ones, and keys present only in the old prop survive: old
                        // {"a":1,"b":2} with incoming {"b":3} gives {"a":1,"b":3}. The merged
                        // object is then written in a second update.
                        if (upDevReq.fields.keys().contains("prop")) {
                            JSONObject onlineJson = new JSONObject(upDevReq.fields.get("prop").toString());
                            Iterator<String> iterator = onlineJson.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                json.put(key, onlineJson.get(key));
                            }
                            OrmManager.EntityMapper.ColumnBuilder propBridge = new ApiRequestHelper.ParamsBuilder();
                            propBridge.put(json, "prop");
                            this.config.devices.updateByKey(upDevReq.devId, propBridge, null);
                        }
                        // Reads the record again after both updates, so listeners see the merged
                        // prop.
                        networkDispatcher.onDeviceStatusChanged(this, this.config.devices.getCached(upDevReq.devId), 17);
                    }
                }
            } else if (config instanceof SetGroupInfoRequest) {
                NetworkConfig.ContentTrans groupInfo = ((SetGroupInfoRequest) config).groupConfig;
                // Same versioning as device saves: the incoming group is stamped, then accepted
                // unless the stored group is newer.
                groupInfo.lastUpdateUtc = config.occurTime;
                NetworkConfig.ContentTrans existing = this.config.groups.getCached(groupInfo.groupId);
                if (existing == null || existing.lastUpdateUtc <= config.occurTime) {
                    if (existing != null) {
                        this.config.shortIdToId.put(existing.shortId, existing.groupId);
                        this.config.idToShortId.put(existing.groupId, existing.shortId);
                    }
                    this.config.groups.add2(groupInfo.groupId, groupInfo);
                    this.config.shortIdToId.put(groupInfo.shortId, groupInfo.groupId);
                    this.config.idToShortId.put(groupInfo.groupId, groupInfo.shortId);
                    networkDispatcher.onContentAdded(this, groupInfo);
                }
            } else if (config instanceof DeleteGroupRequest) {
                DeleteGroupRequest deleteGroupRequest = (DeleteGroupRequest) config;
                NetworkConfig.ContentTrans groupInfo = this.config.groups.getCached(deleteGroupRequest.groupId);
                // Gated on createUtc like device deletes. The group's index entries and the caches
                // for its id are cleared before listeners hear of the removal.
                if (groupInfo != null && groupInfo.createUtc <= config.occurTime) {
                    this.config.groups.removeByKey(deleteGroupRequest.groupId);
                    this.config.shortIdToId.remove(groupInfo.shortId);
                    this.config.idToShortId.remove(groupInfo.groupId);
                    removeCaches(deleteGroupRequest.groupId);
                    networkDispatcher.onContentRemoved(this, groupInfo);
                }
            } else if (config instanceof ModifyGroupRequest) {
                ModifyGroupRequest upGrReq = (ModifyGroupRequest) config;
                if (upGrReq.fields != null && upGrReq.fields.size() > 0) {
                    ArrayList<String> keys = new ArrayList<>(upGrReq.fields.keys());
                    for (String key : keys) {
                        // Strict >: a field whose stored value equals the request timestamp is
                        // dropped. Stored 900 with request 900 leaves nothing to write for that
                        // key. Unlike the tag and scene branches, this one does not first check
                        // that the group exists.
                        if (this.config.groups.hasColumn(key) && upGrReq.occurTime > (Long) this.config.groups.getValueOr(upGrReq.groupId, key, upGrReq.occurTime)) {
                            if (this.config.groups.hasColumn(NetworkConfig.toTagKey(key)))
                                upGrReq.fields.put(NetworkConfig.toTagKey(key), upGrReq.occurTime);
                        } else
                            upGrReq.fields.remove(key);
                    }
                    if (upGrReq.fields.size() > 0) {
                        this.config.groups.updateByKey(upGrReq.groupId, ApiRequestHelper.ParamsBuilder.of(upGrReq.fields), null);
                        // Listeners get the group as re-read after the update, with change code 0.
                        networkDispatcher.onContentChanged(this, this.config.groups.getCached(upGrReq.groupId), 0);
                    }
                }
            } else if (config instanceof SetDeviceGroupConfigRequest) {
                NetworkConfig.DeviceGroupConf okcfg = ((SetDeviceGroupConfigRequest) config).groupConfig;
                // No dispatcher event is raised for this cache. An older request returns without
                // touching it.
                okcfg.lastUpdateUtc = config.occurTime;
                NetworkConfig.DeviceGroupConf existing = this.config.deviceGroups.getCached(okcfg.devId);
                if (existing != null && existing.lastUpdateUtc > config.occurTime)
                    return;
                this.config.deviceGroups.add2(okcfg.devId, okcfg);
            } else if (config instanceof DeleteDeviceGroupConfigRequest) {
                DeleteDeviceGroupConfigRequest okcfg = (DeleteDeviceGroupConfigRequest) config;
                NetworkConfig.DeviceGroupConf existing = this.config.deviceGroups.getCached(okcfg.devId);
                // Removing the device's group configuration also clears every colorCache entry
                // whose first key is the device id.
                if (existing != null && existing.lastUpdateUtc <= config.occurTime) {
                    this.config.deviceGroups.removeByKey(okcfg.devId);
                    this.config.colorRecords.unlinkByLeft(okcfg.devId);
                }
            } else if (config instanceof GroupSlotSaveTrans) {
                NetworkConfig.ColorRecord color = ((GroupSlotSaveTrans) config).groupItemConfig;
                // A save is refused only if the stored slot is strictly newer. After the put,
                // removeById runs for the slot's shortId, and then listeners are told.
                color.lastUpdateUtc = config.occurTime;
                NetworkConfig.ColorRecord existing = this.config.colorRecords.getCached(color.devId, color.groupIdx);
                if (existing != null && existing.lastUpdateUtc > config.occurTime)
                    return;
                this.config.colorRecords.link(color.devId, color.groupIdx, color);
                removeById(color.shortId);
                networkDispatcher.onColorAdded(this, color);
            } else if (config instanceof DeleteGroupSlotTrans) {
                DeleteGroupSlotTrans colorReq = (DeleteGroupSlotTrans) config;
                NetworkConfig.ColorRecord existing = this.config.colorRecords.getCached(colorReq.deviceId, colorReq.groupIndex);
                // The slot is found by device id and group index, and removed only if it was last
                // updated no later than the request.
                if (existing != null && existing.lastUpdateUtc <= config.occurTime) {
                    this.config.colorRecords.unlink(colorReq.deviceId, colorReq.groupIndex);
                    removeById(existing.shortId);
                    networkDispatcher.onColorRemoved(this, existing);
                }
            } else if (config instanceof TagUpdateRequest) {
                NetworkConfig.NetworkAddressConfig record = ((TagUpdateRequest) config).tagConfig;
                // Tag saves always report change code 0, whether or not a tag with that id was
                // already cached.
                record.lastUpdateUtc = config.occurTime;
                NetworkConfig.NetworkAddressConfig existing = this.config.networkTags.getCached(record.tagID);
                if (existing != null && existing.lastUpdateUtc > config.occurTime)
                    return;
                this.config.networkTags.add2(record.tagID, record);
                networkDispatcher.onAddressChanged(this, record, 0);
            } else if (config instanceof ModifyTagRequest) {
                ModifyTagRequest upTagReq = (ModifyTagRequest) config;
                // Field updates apply only to a tag already in tagItemCache. An unknown tag id or
                // an empty field set returns without any event.
                if (upTagReq.fields != null && upTagReq.fields.size() > 0 && this.config.networkTags.containsKey(upTagReq.tagId)) {
                    ArrayList<String> keys = new ArrayList<>(upTagReq.fields.keys());
                    for (String key : keys) {
                        // Strict > with the request timestamp as fallback, as in the group merge.
                        // A kept field gets its toTagKey column stamped, and a rejected or unknown
                        // column is dropped.
                        if (this.config.networkTags.hasColumn(key) && upTagReq.occurTime > (Long) this.config.networkTags.getValueOr(upTagReq.tagId, key, upTagReq.occurTime)) {
                            if (this.config.networkTags.hasColumn(NetworkConfig.toTagKey(key)))
                                upTagReq.fields.put(NetworkConfig.toTagKey(key), upTagReq.occurTime);
                        } else
                            upTagReq.fields.remove(key);
                    }
                    if (upTagReq.fields.size() > 0) {
                        this.config.networkTags.updateByKey(upTagReq.tagId, ApiRequestHelper.ParamsBuilder.of(upTagReq.fields), null);
                        NetworkConfig.NetworkAddressConfig taItem = this.config.networkTags.getCached(upTagReq.tagId);
                        networkDispatcher.onAddressChanged(this, taItem, 2);
                    } else
                        return;
                } else
                    return;
            } else if (config instanceof DeleteTagRequest) {
                DeleteTagRequest record = (DeleteTagRequest) config;
                NetworkConfig.NetworkAddressConfig existing = this.config.networkTags.getCached(record.tagId);
                // Gated on createUtc, so a delete older than the tag's creation is ignored.
                if (existing != null && existing.createUtc <= config.occurTime) {
                    this.config.networkTags.removeByKey(record.tagId);
                    networkDispatcher.onAddressChanged(this, existing, 1);
                }
            } else if (config instanceof TagTargetRequest) {
                // Tag-target links carry no timestamp check. A non-null record always overwrites
                // the entry under (targetID, tagID).
                NetworkConfig.NetworkTripleConfig record = ((TagTargetRequest) config).tagTarget;
                if (record == null)
                    return;
                // Decides between change code 2 and 0 from contains on the tag id alone, before
                // the put.
                boolean exists = this.config.tagItems.countByRight(record.tagID) > 0;
                this.config.tagItems.link(record.targetID, record.tagID, record);
                networkDispatcher.onTripleChanged(this, record, exists ? 2 : 0);
            } else if (config instanceof DeleteTagTargetRequest) {
                DeleteTagTargetRequest record = (DeleteTagTargetRequest) config;
                // Deleting a link that is not cached is a silent no-op with no event.
                NetworkConfig.NetworkTripleConfig existing = this.config.tagItems.getCached(record.targetId, record.tagId);
                if (existing == null)
                    return;
                this.config.tagItems.unlink(record.targetId, record.tagId);
                networkDispatcher.onTripleChanged(this, existing, 1);
            } else if (config instanceof SceneRequest) {
                NetworkConfig.NetworkStatusConfig record = ((SceneRequest) config).scene;
                // Same last-writer-wins save as the other records. The change code is 2 when a
                // scene with that id was already cached and 0 otherwise.
                record.lastUpdateUtc = config.occurTime;
                NetworkConfig.NetworkStatusConfig existing = this.config.scenes.getCached(record.sceneID);
                if (existing != null && existing.lastUpdateUtc > config.occurTime)
                    return;
                this.config.scenes.add2(record.sceneID, record);
                networkDispatcher.onStatusConfigChanged(this, record, existing != null ? 2 : 0);
            } else if (config instanceof SceneFieldsUpdateRequest) {
                SceneFieldsUpdateRequest upSceneReq = (SceneFieldsUpdateRequest) config;
                // Scene field merges need the scene to exist already. They use the strict > rule
                // and return without an event when nothing survives filtering.
                if (upSceneReq.fields != null && upSceneReq.fields.size() > 0 && this.config.scenes.containsKey(upSceneReq.sceneId)) {
                    ArrayList<String> keys = new ArrayList<>(upSceneReq.fields.keys());
                    for (String key : keys) {
                        if (this.config.scenes.hasColumn(key) && upSceneReq.occurTime > (Long) this.config.scenes.getValueOr(upSceneReq.sceneId, key, upSceneReq.occurTime)) {
                            if (this.config.scenes.hasColumn(NetworkConfig.toTagKey(key)))
                                upSceneReq.fields.put(NetworkConfig.toTagKey(key), upSceneReq.occurTime);
                        } else
                            upSceneReq.fields.remove(key);
                    }
                    if (upSceneReq.fields.size() > 0) {
                        this.config.scenes.updateByKey(upSceneReq.sceneId, ApiRequestHelper.ParamsBuilder.of(upSceneReq.fields), null);
                        NetworkConfig.NetworkStatusConfig scene = this.config.scenes.getCached(upSceneReq.sceneId);
                        networkDispatcher.onStatusConfigChanged(this, scene, 2);
                    } else
                        return;
                } else
                    return;
            } else if (config instanceof DeleteSceneRequest) {
                DeleteSceneRequest record = (DeleteSceneRequest) config;
                NetworkConfig.NetworkStatusConfig existing = this.config.scenes.getCached(record.sceneId);
                // Gated on the scene's createUtc. Listeners get the removed record with code 1.
                if (existing != null && existing.createUtc <= config.occurTime) {
                    this.config.scenes.removeByKey(record.sceneId);
                    networkDispatcher.onStatusConfigChanged(this, existing, 1);
                }
            } else if (config instanceof SceneItemRequest) {
                NetworkConfig.NetworkLinkConfig record = ((SceneItemRequest) config).item;
                if (record == null)
                    return;
                // Scene items have no timestamp check. The existence test before the put only
                // chooses between change code 2 and 0.
                boolean exists = this.config.sceneItems.containsPair(record.sceneID, record.itemID);
                this.config.sceneItems.link(record.sceneID, record.itemID, record);
                networkDispatcher.onLinkChanged(this, record, exists ? 2 : 0);
            } else if (config instanceof DeleteSceneItemRequest) {
                DeleteSceneItemRequest record = (DeleteSceneItemRequest) config;
                NetworkConfig.NetworkLinkConfig existing = this.config.sceneItems.getCached(record.sceneId, record.itemId);
                if (existing == null)
                    return;
                this.config.sceneItems.unlink(record.sceneId, record.itemId);
                networkDispatcher.onLinkChanged(this, existing, 1);
            } else if (config instanceof SetDeviceTimerConfigRequest) {
                NetworkConfig.DeviceItem okcfg = ((SetDeviceTimerConfigRequest) config).timerConfig;
                // Timer configuration records use lastUpdateTime instead of lastUpdateUtc, with
                // the same rule that newer stored data wins.
                okcfg.lastUpdateUtc = config.occurTime;
                NetworkConfig.DeviceItem existing = this.config.deviceItems.getCached(okcfg.devId);
                if (existing != null && existing.lastUpdateUtc > config.occurTime)
                    return;
                this.config.deviceItems.add2(okcfg.devId, okcfg);
            } else if (config instanceof DeleteDeviceTimerConfigRequest) {
                DeleteDeviceTimerConfigRequest okcfg = (DeleteDeviceTimerConfigRequest) config;
                NetworkConfig.DeviceItem existing = this.config.deviceItems.getCached(okcfg.devId);
                // Deleted only when the stored configuration is not newer than the request. No
                // event is raised.
                if (existing != null && existing.lastUpdateUtc <= config.occurTime) {
                    this.config.deviceItems.removeByKey(okcfg.devId);
                }
            } else if (config instanceof SetDeviceTimerRequest) {
                NetworkConfig.TagKey okcfg = ((SetDeviceTimerRequest) config).timerConfig;
                okcfg.lastUpdateUtc = config.occurTime;
                NetworkConfig.DeviceItem devCfg = this.config.deviceItems.getCached(okcfg.devId);
                // A single timer is stored only inside an existing device timer configuration that
                // has a timers map. Without one, the request is silently dropped.
                if (devCfg != null && devCfg.configs != null) {
                    NetworkConfig.TagKey existing = devCfg.configs.getCached(okcfg.timerId);
                    if (existing != null && existing.lastUpdateUtc > config.occurTime)
                        return;
                    devCfg.configs.add2(okcfg.timerId, okcfg);
                }
            } else if (config instanceof DeleteTimerTrans) {
                DeleteTimerTrans okcfg = (DeleteTimerTrans) config;
                NetworkConfig.DeviceItem existing = this.config.deviceItems.getCached(okcfg.deviceId);
                if (existing != null && existing.configs != null) {
                    NetworkConfig.TagKey date = existing.configs.getCached(okcfg.timerId);
                    // A timer is removed only when it exists and is not newer than the request.
                    if (date != null && date.lastUpdateUtc <= config.occurTime)
                        existing.configs.removeByKey(okcfg.timerId);
                }
            } else if (config instanceof UpdateOnlineTimerRequest) {
                // Online timers are keyed by createUtc with no timestamp comparison, so the latest
                // request applied always wins.
                NetworkConfig.CreateRunItem record = ((UpdateOnlineTimerRequest) config).config;
                this.config.createRunItems.add2(record.createUtc, record);
                networkDispatcher.onRunItemUpdated(this, record);
            } else if (config instanceof DeleteOnlineTimerRequest) {
                // Here the request's createUtc is the cache key, not a version. A missing entry
                // returns without an event.
                long date = ((DeleteOnlineTimerRequest) config).createUtc;
                NetworkConfig.CreateRunItem existing = this.config.createRunItems.getCached(date);
                if (existing == null)
                    return;
                this.config.createRunItems.removeByKey(date);
                networkDispatcher.onRunItemRemoved(this, existing);
            } else if (config instanceof OnlineTimerCreateRequest) {
                NetworkConfig.CreateRunItem record = ((OnlineTimerCreateRequest) config).config;
                this.config.createRunItems.add2(record.createUtc, record);
                networkDispatcher.onRunItemAdded(this, record);
            } else if (config instanceof OnlineTriggerUpdateRequest) {
                // Same cache write and added-event as the success path of submit.
                NetworkConfig.CreateItem record = ((OnlineTriggerUpdateRequest) config).trigger;
                this.config.createItems.add2(record.createUtc, record);
                networkDispatcher.onCreateItemAdded(this, record);
            } else if (config instanceof OnlineTriggerDeleteRequest) {
                long date = ((OnlineTriggerDeleteRequest) config).createUtc;
                NetworkConfig.CreateItem existing = this.config.createItems.getCached(date);
                if (existing == null)
                    return;
                this.config.createItems.removeByKey(date);
                networkDispatcher.onCreateItemRemoved(this, existing);
            } else if (config instanceof OnlineTriggersRequest) {
                // Writes the same cache as an add but reports it as an update.
                NetworkConfig.CreateItem record = ((OnlineTriggersRequest) config).trigger;
                this.config.createItems.add2(record.createUtc, record);
                networkDispatcher.onCreateItemUpdated(this, record);
            } else if (config instanceof LanConfigTrans) {
                NetworkConfig.DeviceEntry record = ((LanConfigTrans) config).lanConfig;
                // The incoming LAN record is stamped with the request timestamp before the
                // comparison.
                record.lastUpdateUtc = config.occurTime;
                NetworkConfig.DeviceEntry existing = this.config.lanConfigs.getCached(record.lanId);
                // fixKey is called with the stored entry, which may be null, before the version
                // check.
                fixKey(existing);
                if (existing != null && existing.lastUpdateUtc > record.lastUpdateUtc)
                    return;
                this.config.lanConfigs.add2(record.lanId, record);
                networkDispatcher.onEntryAdded(this, record);
            } else if (config instanceof DeleteLanTrans) {
                DeleteLanTrans record = (DeleteLanTrans) config;
                NetworkConfig.DeviceEntry existing = this.config.lanConfigs.getCached(record.lanId);
                if (existing != null && existing.lastUpdateUtc <= config.occurTime) {
                    this.config.lanConfigs.removeByKey(record.lanId);
                    networkDispatcher.onEntryRemoved(this, existing);
                }
            } else if (config instanceof NetworkRequest.RouteRequests.SaveRouteRequest) {
                NetworkConfig.DeviceEventList record = ((NetworkRequest.RouteRequests.SaveRouteRequest) config).hostInfo;
                record.lastUpdateUtc = config.occurTime;
                // Gather and verify current settings
                NetworkConfig.DeviceEventList existing = this.config.hosts.getCached(record.lanId, record.hostId);
                // Host routes are keyed by (lanId, hostId). An older save returns, and no
                // dispatcher event is raised for routes.
                if (existing != null && existing.lastUpdateUtc > record.lastUpdateUtc)
                    return;
                this.config.hosts.link(record.lanId, record.hostId, record);
            } else if (config instanceof NetworkRequest.RouteRequests.DeleteRouteRequest) {
                NetworkRequest.RouteRequests.DeleteRouteRequest record = (NetworkRequest.RouteRequests.DeleteRouteRequest) config;
                // Either id may be null. Both ids remove one route, a lan id alone removes all
                // routes for that LAN, and a host id alone removes all routes for that host. With
                // both null, nothing changes.
                if (record.lanId != null && record.hostId != null)
                    this.config.hosts.unlink(record.lanId, record.hostId);
                else if (record.lanId != null)
                    this.config.hosts.unlinkByLeft(record.lanId);
                else if (record.hostId != null)
                    this.config.hosts.unlinkByRight(record.hostId);
            } else if (config instanceof NetworkRequest.RunStatusRequests.UpdateRunStatusRequest) {
                NetworkConfig.NetworkSessionConfig okcfg = ((NetworkRequest.RunStatusRequests.UpdateRunStatusRequest) config).runStatus;
                // Run status follows last-writer-wins on lastUpdateUtc and raises no dispatcher
                // event.
                okcfg.lastUpdateUtc = config.occurTime;
                NetworkConfig.NetworkSessionConfig existing = this.config.runStatus.getCached(okcfg.devId);
                if (existing != null && existing.lastUpdateUtc > okcfg.lastUpdateUtc)
                    return;
                this.config.runStatus.add2(okcfg.devId, okcfg);
            } else if (config instanceof NetworkRequest.RunStatusRequests.DeleteRunStatusRequest) {
                NetworkRequest.RunStatusRequests.DeleteRunStatusRequest okcfg = (NetworkRequest.RunStatusRequests.DeleteRunStatusRequest) config;
                // Run status deletion is unconditional and ignores the timestamp.
                this.config.runStatus.removeByKey(okcfg.devId);
            } else if (config instanceof NetworkRequest.RunStatusRequests.ModifyRunStatusRequest) {
                NetworkRequest.RunStatusRequests.ModifyRunStatusRequest upCfgReq = (NetworkRequest.RunStatusRequests.ModifyRunStatusRequest) config;
                if (upCfgReq.fields != null && upCfgReq.fields.size() > 0) {
                    ArrayList<String> keys = new ArrayList<>(upCfgReq.fields.keys());
                    for (String key : keys) {
                        // Each key has its own try. A failing key is logged through
                        // CoreData.logError and stays in fields, and the loop carries on. In the
                        // other field merges, the same failure ends the whole request.
                        try {
                            if (this.config.runStatus.hasColumn(key) && upCfgReq.occurTime > (Long) this.config.runStatus.getValueOr(upCfgReq.devId, key, upCfgReq.occurTime)) {
                                if (this.config.runStatus.hasColumn(NetworkConfig.toTagKey(key)))
                                    upCfgReq.fields.put(NetworkConfig.toTagKey(key), upCfgReq.occurTime);
                            } else
                                upCfgReq.fields.remove(key);
                        } catch (Throwable th) {
                            CoreData.handleException(th);
                        }
                    }
                    if (upCfgReq.fields.size() > 0) {
                        // Surviving fields are written with no dispatcher event.
                        this.config.runStatus.updateByKey(upCfgReq.devId, ApiRequestHelper.ParamsBuilder.of(upCfgReq.fields), null);
                    } else
                        return;
                } else
                    return;
            } else if (config instanceof NetworkRequest.RunStatusRequests.SetDeviceStatusRequest) {
                NetworkConfig.RunStatusItem okcfg = ((NetworkRequest.RunStatusRequests.SetDeviceStatusRequest) config).unit;
                // A single status applies only when the device's run status record and its
                // statuses map already exist. Within the map it is keyed by statType, and a stored
                // status that is strictly newer wins.
                okcfg.lastUpdateUtc = config.occurTime;
                NetworkConfig.NetworkSessionConfig existing = this.config.runStatus.getCached(okcfg.devId);
                if (existing == null || existing.stats == null)
                    return;
                NetworkConfig.RunStatusItem date = (NetworkConfig.RunStatusItem) existing.stats.getCached(okcfg.statType);
                if (date != null && date.lastUpdateUtc > okcfg.lastUpdateUtc)
                    return;
                existing.stats.add2(okcfg.statType, okcfg);
            } else if (config instanceof NetworkRequest.RunStatusRequests.RemoveDeviceStatRequest) {
                NetworkRequest.RunStatusRequests.RemoveDeviceStatRequest okcfg = (NetworkRequest.RunStatusRequests.RemoveDeviceStatRequest) config;
                NetworkConfig.NetworkSessionConfig existing = this.config.runStatus.getCached(okcfg.devId);
                if (existing == null || existing.stats == null)
                    return;
                // Removal builds a new StatType from the request's statType to use as the key, and
                // needs the same parent record as a save.
                existing.stats.removeByKey(new NetworkConfig.StatType(okcfg.statType));
            } else if (config instanceof SetUserPermissionsTrans) {
                NetworkConfig.DeviceRootConfig.UserRole okcfg = ((SetUserPermissionsTrans) config).userConfig;
                // User roles are stored by userId with no timestamp check. A null role is ignored.
                if (okcfg != null)
                    this.config.members.userIndex.add2(okcfg.userId, okcfg);
            } else if (config instanceof DeleteUserTrans) {
                // The role is looked up first, and the delete runs only when one is cached under
                // that userId.
                NetworkConfig.DeviceRootConfig.UserRole okcfg = (NetworkConfig.DeviceRootConfig.UserRole) this.config.members.userIndex.getCached(((DeleteUserTrans) config).userId);
                if (okcfg != null)
                    this.config.members.userIndex.removeByKey(((DeleteUserTrans) config).userId);
            } else if (config instanceof PermissionValueTrans) {
                NetworkConfig.DeviceRootConfig.UserPermission okcfg = ((PermissionValueTrans) config).permission;
                // Permissions are keyed by the pair userId and authId, so one user can hold
                // several.
                if (okcfg != null)
                    this.config.members.permissionIndex.link(okcfg.userId, okcfg.authId, okcfg);
            } else {
                // An unrecognised request type changes nothing; a fresh Throwable is created only
                // so its stack trace gets printed.
                Throwable e = new Throwable();
                e.printStackTrace();
            }
        } catch (Throwable th) {
            // Any exception is printed and swallowed. Changes made before the failure stay in
            // place, for example a tagCache update written before the prop merge failed.
            th.printStackTrace();
        }
    }

    /**
     * A null device or action is ignored. Otherwise the action goes to applyAction under the
     * device's UniId with the flag set to true.
     */
    public void dispatchAction(BaseDevice device, ActionBase action) {
        if (device == null || action == null)
            return;
        applyAction(device.getUniId(), action, true);
    }


	/**
	 * Delegates to applyDeviceAction with the flag set to true.
	 */
	public void pushDeviceConfig( BaseDevice coreDevice, NetworkConfig.RunStatusItem coreConfig ){
		applyDeviceAction( coreDevice, coreConfig, true );
	}

	/**
	 * push action to the members of a group, then notify the group's views
	 * @param group group which action pushes to
	 * @param action action to push
	 */
	public void dispatchAction( DeviceGroup group, ActionBase action ){
		// A null group or action returns before any device is touched and before any notification
		// is scheduled.
		if ( group == null || action == null ){
			return;
		}
		// OnOffContext actions bypass the cooldown timer. Other actions reach the members only
		// once cooldown has elapsed, but the delayed group notification below is still scheduled.
		if ( action instanceof OnOffContext || cooldown.isElapsed() ){
			List<UniId> devList = new ArrayList<>( this.getGroupMembers( group.getConfigId() ) );
			// An empty member list, or one of 150 or more members, returns early. That return also
			// skips the delayed group notification at the end.
			if ( devList.size() <= 0 ){
				return;
			}
			// too many members, skip the whole dispatch
			if ( devList.size() >= 150 ){
				return;
			}
			for ( UniId devID: devList ){
				// Each member gets the action with the flag false; views are told about the change
				// once, below, rather than once per device.
				this.applyAction( devID, action, false );
			}
			// Only the first member is reported as changed, with code 0, and the report is queued
			// on the serial pool.
			TaskPool.getSerialPool().execute(()->{
				networkDispatcher.onDeviceStatusChanged( this, this.getConfigOrLocal( devList.get( 0 ) ), 0 );
			});
		}
		// Group views are notified 300 ms later on the same serial pool, so this runs after the
		// device notification queued above.
		TaskPool.getSerialPool().executeDelayed(()->{
			networkDispatcher.onContentChanged( this, this.getNodeConfig( group.getConfigId() ), 0 );
		}, 300L );
	}

	public void requestFlags( ValueCallback<Pair2<Integer, Boolean>> callback ){
		// A fresh ReachableFetcher for the local id is built on every call, and its result reaches
		// callback as a pair of Integer and Boolean.
		new ReachableFetcher( getLocalId() ).fetchReachable( callback );
	}

	/**
	 * save records, and apply them to memory cache
	 * @param list records of one type; null or empty is ignored
	 */
	<TYPE extends OrmManager.Model<TYPE>> void saveRecords( final List<TYPE> list ){
		// The type of the first element alone decides which config cache receives the whole list,
		// so the list is expected to hold a single record type. The instanceof checks run in
		// order, so a record matching several types goes to the first matching branch.
		if ( list == null || list.size() <= 0 ){
			return;
		}
		try{
			TYPE reference = list.get( 0 );
			if ( reference instanceof NetworkConfig.DeviceBaseConfig ){
				if ( list.size() == 0 ){
					return;
				}
				// Device base configs also refresh both index maps, shortId to devId and devId to
				// shortId. A later item with the same shortId replaces the earlier mapping.
				config.devices.addAll( (List)list );
				for ( NetworkConfig.DeviceBaseConfig item: (List< NetworkConfig.DeviceBaseConfig >)(List)list ){
					config.shortIdToId.put( item.shortId, item.devId );
					config.idToShortId.put( item.devId, item.shortId );
				}
			}else if ( reference instanceof NetworkConfig.ContentTrans ){
				if ( list.size() == 0 ){
					return;
				}
				// Groups (ContentTrans) are indexed in the same two maps as devices, so one short
				// id space covers both.
				config.groups.addAll( (List<NetworkConfig.ContentTrans>)(List)list );
				for ( NetworkConfig.ContentTrans item: (List< NetworkConfig.ContentTrans >)(List)list ){
					config.shortIdToId.put( item.shortId, item.groupId );
					config.idToShortId.put( item.groupId, item.shortId );
				}
			}else if ( reference instanceof NetworkConfig.DeviceGroupConf ){
				config.deviceGroups.addAll( (List) list );
			}else if ( reference instanceof NetworkConfig.ColorRecord ){
				config.colorRecords.addAll( (List) list );
			}else if ( reference instanceof NetworkConfig.DeviceEventList ){
				config.hosts.addAll( (List) list );
			}else if ( reference instanceof NetworkConfig.TagKey ){
				config.timerConfigs.addAll( (List)list );
			}else if ( reference instanceof NetworkConfig.NetworkAddressConfig ){
				config.networkTags.addAll( (List) list );
			}else if ( reference instanceof NetworkConfig.NetworkTripleConfig ){
				config.tagItems.addAll( (List) list );
			}else if ( reference instanceof NetworkConfig.NetworkStatusConfig ){
				config.scenes.addAll( (List) list );
			}else if ( reference instanceof NetworkConfig.NetworkLinkConfig ){
				config.sceneItems.addAll( (List) list );
			}else if ( reference instanceof NetworkConfig.CreateRunItem ){
				config.createRunItems.addAll( (List) list );
			}else if ( reference instanceof NetworkConfig.CreateItem ){
				config.createItems.addAll( (List) list );
			}else if ( reference instanceof NetworkConfig.DeviceRootConfig.UserPermission ){
				config.members.permissionIndex.addAll( (List) list );
			}else if ( reference instanceof NetworkConfig.DeviceRootConfig.UserRole ){
				config.members.userIndex.addAll( (List) list );
			}else if ( reference instanceof NetworkConfig.DeviceEntry ){
				config.lanConfigs.addAll( (List)list );
			}else if ( reference instanceof NetworkConfig.DeviceItem ){
				config.deviceItems.addAll( (List) list );
			}else if ( reference instanceof NetworkConfig.NetworkSessionConfig ){
				config.runStatus.addAll( (List) list );
			}else{
				// An unrecognised record type prints a stack trace and saves nothing. Any
				// exception thrown by a cache is also printed and swallowed, so callers get no
				// failure signal.
				new Throwable().printStackTrace();
			}
		}catch ( Throwable t ){
			t.printStackTrace();
		}
	}

	/**
	 * load managedEntry from record
	 * @param list what to load
	 */
	void loadEntries( final List<NetworkConfig.CreateRunItem> list, final Runnable onFinished ){
		// list and onFinished must be non-null. For each item, an online-timer update is
		// published, the item is cached, and listeners are told it loaded.
		for ( NetworkConfig.CreateRunItem item: list ){
			publishEvent( new UpdateOnlineTimerRequest( this, item ) );
			// Items are keyed by createUtc boxed as Long, so two items with the same createUtc
			// leave only the last one in the cache.
			config.createRunItems.add2( Long.valueOf( item.createUtc ), item );
			this.networkDispatcher.onRunItemAdded( this, item );
		}
		// Views are told once, after the loop (the network update refreshes the current selection), so
		// they see every loaded entry; onFinished then runs on the caller's thread.
		networkDispatcher.onNetworkUpdated( this );//更新当前选中
		onFinished.run();
	}

	/**为了设备配置能广播处理, 发送给任意地址(已注册或未注册)*/
	@SuppressWarnings("UnusedReturnValue")
	public boolean sendToAddress( CommAddr addr, DataPacket pkt, UniId excludeId ){
		// The packet is cloned before use so the device handler works on its own copy. Because the
		// null check comes after the clone, pkt itself must be non-null.
		DataPacket p = pkt.clone();
		if ( addr == null || p == null ){
			return false;
		}
		// Resolution order is: the host id resolved against getLocalDeviceId, then the address's short
		// id, then decoding of the packet header.
		BaseDevice dev = getDeviceOf( addr.resolveHostId( getLocalDeviceId() ) );
		if ( dev == null ){
			dev = getDevice( addr.getShortId() );
		}

		if ( dev == null ){
			int addrType = addr.getAddrType();
			// For address types 0 and 1, the header is parsed with a UdpPackageProt configured
			// with the global link key and the user auth key. A parse failure, or a header networkId different
			// from the local id, returns false.
			if ( addrType == 0 || addrType == 1 ){//try to resolve
				BaseProt.UdpPackageProt binProt = new BaseProt.UdpPackageProt( false );
				binProt.setLGroupKey( getGlobalLinkConf() );
				binProt.setU4Key( uakKeyCache.get() );
				BufProcessor proc = p.buffer();
				boolean ours;
				try{
					proc.readTag( binProt );
					ours = getLocalId().equals( binProt.header.netId );
				}catch ( Throwable t ){
					return false;
				}
				if ( !ours ){ //not ours
					return false;
				}
				UniId destId = binProt.header.dstId;
				BaseDevice destDev = null;
				// A non-zero destId is tried first, then the short id, but only when it is below
				// 0xFFFF. For example, shortId 0x0012 looks up device 0x12 and marks it addressed,
				// while 0xFFFF neither looks up a device nor marks one.
				if ( destId.isNonZero() ){
					destDev = this.getDeviceOf( destId );
				}

				int shortId = binProt.header.dstShortId;
				if ( destDev == null && shortId < 0xFFFF ){
					destDev = this.getDevice( shortId );
				}
				if ( destDev != null ){
					if ( shortId < 0xFFFF ){
						destDev.markActivity();
					}
					dev = destDev;
				}
			}
		}
		if ( dev != null ){
			// When the resolved device is the excluded one, false is returned and nothing is
			// delivered.
			if ( excludeId != null && excludeId.equals( dev.getUniId() ) ){
				return false;
			}

			final BaseDevice dev_ = dev;
			// Delivery is asynchronous on the serial pool. A true result means a device was found
			// and the frame was queued, not that the device handled it.
			TaskPool.getSerialPool().execute(()->{
				dev_.handleFrameSafe( p );
			});

			return true;
		}else{
			return false;
		}
	}

	boolean setGroupSlot( UniId devID, int groupIdx, int shortId, int oldShortId, BaseProt proto ){
		// groupId is looked up from the new short id before devID is checked. It is used only to
		// clear that group's caches once a slot changes.
		UniId groupId = getIdByShortId( shortId );

		if ( devID == null ){
			return false;
		}
		NetworkConfig.DeviceGroupConf target = config.deviceGroups.getCached( devID );
		// A missing group config also throws, and the message then reports null. For example,
		// supportedGroups 4 with groupIdx 4 throws, because valid indexes are 0 to 3.
		if ( target == null || target.supportedGroups <= groupIdx ){
			throw new IllegalArgumentException(
					"Cannot modify device-group-slots, " +
							"because groupIdx(" + groupIdx + ")" + " is " +
							"larger than it's support: " + ( target != null ? Integer.valueOf( target.supportedGroups ) : null ) );
		}

		List< NetworkConfig.ColorRecord > list = getPendingLinks( devID );
		int i = 0;
		long cur = System.currentTimeMillis();
		// Only the first pending link with a matching groupIdx is updated, and true is returned
		// right after it. If no link matches, the result is false and nothing changes.
		for ( ; i < list.size(); i ++ ){
			NetworkConfig.ColorRecord slot = list.get( i );
			if ( slot.groupIdx != groupIdx ){
				continue;
			}
			slot.shortId = shortId;
			slot.devId = devID;
			slot.lastUpdateUtc = cur;
			slot.setPublish( proto );
			this.config.colorRecords.link( devID, Integer.valueOf( slot.groupIdx ), slot );

			if ( groupId != null ){
				this.removeCaches( groupId );
			}
			//record changes and tell server
			publishEvent( new GroupSlotSaveTrans(
					this, slot, true, cur ) );
			// A short id of 0 or 0xFFFF means the slot now holds no group, so listeners hear a
			// clear rather than an assignment.
			if ( shortId == 0 || shortId == 0xFFFF ){
				networkDispatcher.onColorRemoved( GlobalNetwork.this, slot );
			}else{
				networkDispatcher.onColorAdded( GlobalNetwork.this, slot );
			}
			//tell update views
			networkDispatcher.onContentChanged( GlobalNetwork.this, getByShortId( oldShortId ), 0 );
			// Together with the call above, views for both the previous and the new short id are
			// refreshed.
			networkDispatcher.onContentChanged( GlobalNetwork.this, getByShortId( shortId ), 0 );
			return true;
		}

		return false;
	}

	/**remove scene item*/
	boolean removeEntry( UniId id, long createUtc ){
		//backup field
		NetworkConfig.NetworkLinkConfig found = config.sceneItems.getCached( id, Long.valueOf( createUtc ) );
		// found was read before the caches are cleared, so the removed item can still be passed to
		// the view notification below.
		this.removeCaches( id );
		//record change and tell server:
		DeleteSceneItemRequest trans = new DeleteSceneItemRequest(
				this, id, createUtc );
		// Once the queued delete finishes with any code other than ERROR_NONE, the same
		// transaction is published as an event. A network failure leaves it unpublished, yet the
		// method still returns true.
		submitTask(trans, (__, errorCode, result )-> {
			if ( errorCode != TransactionQueue.ERROR_NONE ){
				this.publishEvent( trans );
			}
		} );

		//tell views
		if ( found != null ){
			this.networkDispatcher.onLinkChanged( GlobalNetwork.this, found, 1 );
		}

		return true;
	}

	public boolean updateLinkConfig(UniId id, BaseProt.WifiProt protoInfo ){
		// A null conversion result, or one equal to the stored linkConfig, returns false without
		// saving. A changed config is saved, and for a device with role 2 onLinkConfigChanged is
		// also triggered.
		final NetworkConfig.WifiConfig nwConfig = convertInfo( protoInfo );
		final NetworkConfig.DeviceBaseConfig device = getConfigOrLocal( id );
		if ( device == null ){
			return false;
		}
		if ( nwConfig != null && !nwConfig.equals( device.linkConfig ) ){
			ApiRequestHelper.ParamsBuilder builder = new ApiRequestHelper.ParamsBuilder();
			builder.put( nwConfig, "linkConfig" );
			this.saveProperties( device.devId, builder );
			if ( device.role == 2 ){
				flushRecords();
			}
			return true;
		}
		return false;
	}

	public boolean setSlotCount( UniId devID, final BaseProt.CountedListProt<Short> infoProt ){
		// A null infoProt counts as -1 slots. This makes the trimming below start at slot 0, and
		// the loop further down then writes no slots.
		int newSlotCount = infoProt != null ? infoProt.count : -1;
		NetworkConfig.DeviceGroupConf oldConfig = getStateCopy( devID );
		// Slots at or above the new count are deleted when the old count was larger. For example,
		// old 8 and new 5 check slots 5, 6 and 7, and publish a delete only for those that exist
		// in colorCache.
		if ( oldConfig != null && oldConfig.supportedGroups > 0 && oldConfig.supportedGroups > newSlotCount ){
			// drop the slots which are no longer supported
			int st = newSlotCount < 0 ? 0 : newSlotCount;
			while ( st < oldConfig.supportedGroups  ){
				if ( config.colorRecords.getCached( devID, Integer.valueOf( st ) ) != null ){
					publishEvent( new DeleteGroupSlotTrans(
							GlobalNetwork.this, devID, st ) );
				}
				st ++;
			}
		}
		NetworkConfig.DeviceGroupConf newConfig = new NetworkConfig.DeviceGroupConf( getLocalId() );
		newConfig.devId = devID;
		newConfig.supportedGroups = infoProt != null ? (int)infoProt.count : -1;
		// The new group config replaces the cached one before any slot event is published, so
		// those events see the new supportedGroups.
		config.deviceGroups.add2( devID, newConfig );//sync cache
		long lastUpdateUtc = System.currentTimeMillis();

		publishEvent( new SetDeviceGroupConfigRequest( this, newConfig, true ) );

		//{modify groupShortIds
		int sc = infoProt != null && infoProt.items != null ? infoProt.items.size() : -1;
		int groupIdx = 0;
		while ( groupIdx < newConfig.supportedGroups ){
			NetworkConfig.ColorRecord slot = new NetworkConfig.ColorRecord( getLocalId() );
			slot.groupIdx = groupIdx;
			// Missing items leave a slot at 0, meaning empty. Items are Shorts, so masking with
			// 0xFFFF turns (short)-1 into 0xFFFF. For example, count 4 with items [0x0101, 0x0102]
			// gives slots 0x0101, 0x0102, 0 and 0.
			slot.shortId = sc <= groupIdx ? 0 : 0xFFFF & infoProt.items.get( groupIdx );
			slot.devId = devID;

			//sync cache:
			this.config.colorRecords.link( devID, Integer.valueOf( slot.groupIdx ), slot );
			// Every slot, including the empty ones, is published with the same lastUpdateUtc taken
			// once before the loop.
			publishEvent( new GroupSlotSaveTrans( GlobalNetwork.this, slot, true, lastUpdateUtc ) );
			++ groupIdx;
		}
		//}
		return true;
	}

	public boolean applyTlvs(UniId devId, TlvMap newTlv ){
		// Same as applyTlvsNotify with device-change notification enabled.
		return applyTlvsNotify(devId, newTlv, true );
	}

	public boolean applyTlvsNotify( UniId devId, TlvMap newTlv, boolean notify ){

		final NetworkConfig.DeviceBaseConfig base = getConfigOrLocal( devId );
		if ( base == null || newTlv == null ){
			return false;
		}

		// The incoming values are copied before updateProtocol so the delayed TLV notification
		// carries them unchanged. That notification is queued before the size check, so even an
		// empty map produces one.
		TlvMap copy = new TlvMap();
		copy.tlvs.putAll( newTlv.tlvs );
		TaskPool.getSerialPool().executeDelayed(()->{
			this.networkDispatcher.onDeviceTlvsChanged(GlobalNetwork.this, base, copy );
		}, 100L);
		base.updateProtocol( newTlv );
		// Empty TLVs return true without writing to the device cache.
		if ( newTlv.size() <= 0 ){
			return true;
		}
		OrmManager.EntityMapper.ColumnBuilder colMap = new OrmManager.EntityMapper.ColumnBuilder();
		colMap.put( "tlvs", base.getTlvs() );
		colMap.put( "tlvsLastUpdateUtc", Long.valueOf( base.tlvsLastUpdateUtc ) );
		// Both the merged tlvs and their update time are written. The device-change notification
		// (code 19) follows only when notify is set and the update succeeded.
		boolean ok = this.config.devices.updateByKey( devId, colMap, null );
		if ( notify && ok ){
			TaskPool.getSerialPool().executeDelayed(()->{
				this.networkDispatcher.onDeviceStatusChanged( this, base, 19 );
			}, 100L );
		}
		return ok;
	}

	/**remove the relation between a tag and a target*/
	boolean removeRelation( UniId tagId, UniId targetId ){
		// The relation is read before the caches are cleared so it can still be reported to views
		// with code 1. The result is true whether or not a relation existed.
		NetworkConfig.NetworkTripleConfig removed = this.config.tagItems.getCached( targetId, tagId );
		this.removeCaches( tagId );
		this.publishEvent( new DeleteTagTargetRequest( this, tagId, targetId ) );
		if ( removed != null ){
			networkDispatcher.onTripleChanged( GlobalNetwork.this, removed, 1 );
		}
		return true;
	}

	synchronized boolean addConnection( NetworkConfig.DeviceBaseConfig configIn, DeviceLowInfo proc, boolean isNew ){
		NetworkConfig.DeviceBaseConfig tmpConfig = configIn;

		//{make sure id is legal
		if ( !tmpConfig.devId.isNonZero() ){
			tmpConfig.devId = UniId.create( 0 );
			while ( config.idToShortId.containsKey( tmpConfig.devId ) ){//ensure we will not have collision
				tmpConfig.devId = UniId.create( 0 );
			}
		}
		//}
		//{validate
		if ( tmpConfig.shortId <= 0 ){
			tmpConfig.shortId = generateShortId( tmpConfig.devId, tmpConfig.role );
		}else if ( findDevicesByShortId( tmpConfig.shortId ).size() > 0 ){//is duplicated
			tmpConfig.shortId = generateShortId( tmpConfig.devId, tmpConfig.role );
		}
		if ( isNew ){
			tmpConfig.deviceName = this.generateName( tmpConfig.deviceName );
		}

		// Sub devices are added directly and need no lan or session.
		if ( tmpConfig.isSubDevice() ){
			insertDevice( tmpConfig );
			return true;
		}

		// find lan
		final CommLan.LanInfo lan = CoreData.getInstance().comms.getLanInfo( proc.lanConfig.lanId );
		if ( lan == null ){
			return false;
		}

		BaseLowInfo sessionIn = null;
		boolean success = false;
		// Lan state 1 builds a mesh session and state 2 a binary session. Any other state returns
		// false before registration. proc must match the state's class, or the cast throws
		// ClassCastException.
		if ( lan.state == 1 ){//is mesh
			sessionIn = new CommDeviceLowInfo(
					getLocalId(), getLanConfig( lan.uniId ), (MeshDeviceLowInfo)proc, tmpConfig );
			success = true;
		}else if ( lan.state == 2 ){
			sessionIn = new BinaryLowInfo(
					getLocalId(), getLanConfig( lan.uniId ), (NetDeviceLowInfo)proc, tmpConfig );
			((BinaryLowInfo)sessionIn).setRelays( getGlobalLinkConf(), getLocalLinkConf(), uakKeyCache.get() );
			// The binary server on port 28108 at the configured API host is set only when
			// SysConfig.binLinkEnabled is true.
			if ( SysConfig.binLinkEnabled ){
				((BinaryLowInfo)sessionIn).setBinaryServer( SysConfig.apiHost, 28108 );
			}

			success = true;
		}

		if ( !success ){
			return false;
		}

		// register the session
		CoreData.getInstance().comms.getCommConfig().checkDeviceReachable( sessionIn );

		return true;
	}

	public boolean saveProperties(UniId devId, ApiRequestHelper.ParamsBuilder params ){
		// Saves with no extra props and no extra property names.
		return saveWithProps(devId, params, null);
	}

	boolean saveWithProps(UniId devId, ApiRequestHelper.ParamsBuilder params, final Map<String, Object> props ){
		// An empty name set means no property names are added.
		return saveWithPropsAndKeys(devId, params, props, new HashSet<>() );
	}

	boolean saveWithPropsAndKeys(
			UniId devId, ApiRequestHelper.ParamsBuilder params, final Map<String, Object> props, Set<String> names ){

		long cutUtc = System.currentTimeMillis();
		// A timestamp is stamped onto params only when it has none, but the transaction below
		// always carries cutUtc.
		if ( !java.util.Arrays.asList(params.getKeys()).contains("lastUpdateUtc") ){
			putLongAll( params, cutUtc );
		}

		NetworkConfig.DeviceBaseConfig currentConfig = null;
		// Props are merged into the device's current config, and names are added to it. nameVals
		// is the merged prop map when the config exists, and otherwise the raw props, which may be
		// null.
		if ( props != null && props.size() > 0 ){
			currentConfig = getConfigOrLocal( devId );
			if ( currentConfig != null ){
				currentConfig.putProps( props );
			}
		}
		if ( names != null && names.size() > 0 ){
			if ( currentConfig == null ){
				currentConfig = getConfigOrLocal( devId );
			}
			if ( currentConfig != null ){
				currentConfig.prop.removeKeys( names );
			}
		}
		Map<String, Object> nameVals = currentConfig != null ? currentConfig.prop.getJsonMap() : props;
		final ModifyDeviceRequest trans =
				new ModifyDeviceRequest(
						this, devId, params.toDefaultParams(), nameVals
				);
		trans.occurTime = cutUtc;
		final NetworkConfig.DeviceBaseConfig instance = currentConfig;
		// The event is published before the cache write. The merged prop object is then put into
		// params so the stored row includes it.
		this.publishEvent( trans );
		if ( instance != null ){
			params.put( "prop", instance.prop );
		}
		boolean ok = this.config.devices.updateByKey(devId, params, null );

		// The change notification (code 17) is queued whether or not the cache update succeeded;
		// the method returns that update's result.
		TaskPool.getSerialPool().execute(()->{
			networkDispatcher.onDeviceStatusChanged( this, getConfigOrLocal( devId ), 17 );
		});

		return ok;
	}

	boolean saveProperty(UniId devId, String keyName, Object property ){
		ApiRequestHelper.ParamsBuilder builder = new ApiRequestHelper.ParamsBuilder();
		// Wraps one key and value into a params builder and saves it with no extra props.
		builder.put( property, keyName );
		return this.saveWithProps(devId, builder, null );
	}

	/**
	 * remove a scene, its items and the timer entries targeting it
	 * @param sceneId scene's networkId
	 * @return true on success
	 */
	boolean removeScene( UniId sceneId, boolean recordChanged ){
		// The scene and all of its items are dropped from the caches first. recordChanged decides
		// only whether a delete request is submitted.
		NetworkConfig.NetworkStatusConfig removed = this.config.scenes.removeByKey( sceneId );
		//remove links
		this.config.sceneItems.unlinkByLeft( sceneId );

		if ( recordChanged ){
			//record
			DeleteSceneRequest request = new DeleteSceneRequest(
					this, sceneId );
			// As with item deletion, the request is published as an event only when the queue
			// reports a result other than ERROR_NONE.
			submitTask(request, ( __, errorCode, result )-> {
				if ( errorCode != TransactionQueue.ERROR_NONE ){
					this.publishEvent( request );
				}
			} );
		}

		if ( removed != null ){
			this.networkDispatcher.onStatusConfigChanged( GlobalNetwork.this, removed, 1 );
		}

		// Timer rows whose targetId is this scene and whose targetType is "scene" are deleted from
		// both create caches. The result is always true.
		OrmManager.EntityMapper.ColumnBuilder where = new OrmManager.EntityMapper.ColumnBuilder();
		where.put( sceneId, "targetId" );
		where.put( (Object)"scene", "targetType" );

		this.config.createRunItems.deleteWhere(where, "" );
		this.config.createItems.deleteWhere(where, "" );

		return true;
	}

	synchronized boolean addGroup( final NetworkConfig.ContentTrans info ){
		// The config lock keeps the free-id choice, the collision check and both index writes
		// atomic with respect to other users of config.
		synchronized ( this.config ){
			NetworkConfig.ContentTrans group = info;
			// A short id of -1 asks for the next free id from 0. Anything outside 0 to 0xFFFF then
			// throws IllegalArgumentException.
			if ( group.shortId == -1 ){
				group.shortId = generateShortId( 0 );
			}
			if ( group.shortId < 0 || group.shortId > 0xFFFF ){
				throw new IllegalArgumentException( "Cannot make group for shortID > 0xFFFF or < 0: " + group );
			}
			group.groupId = buildUniId( group.shortId );

			// info.devId has already been set here, even when an existing mapping makes the method
			// return false.
			if ( this.config.shortIdToId.get( group.shortId ) != null ){
				return false;
			}

			// A group still carrying the default name gets a suffix from UniId.mapIndex of its
			// short id.
			if ( group.name.equals( ConfigStrings.getNameResource( 1 ) ) ){
				group.name += " " + UniId.mapIndex( group.shortId );
			}
			this.config.idToShortId.put( group.groupId, group.shortId );
			this.config.shortIdToId.put( group.shortId, group.groupId );
			this.config.groups.add2( group.groupId, info );

			this.publishEvent( new SetGroupInfoRequest( GlobalNetwork.this, info,
					System.currentTimeMillis(), null ) );
		}
		// Listeners are notified after the config lock is released.
		this.networkDispatcher.onContentAdded( GlobalNetwork.this, info );
		return true;
	}

	boolean updateGroup( final NetworkConfig.ContentTrans oldGroup, final Map<String, Object> props ){
		// The stored group is found by oldGroup's devId. oldGroup's name, icon and props are the
		// values that get written.
		final NetworkConfig.ContentTrans target = config.groups.getCached( oldGroup.groupId );

		if ( target == null ){
			return false;
		}

		long utc = System.currentTimeMillis();
		ModifyGroupRequest trans = new ModifyGroupRequest(
				this,
				target.groupId,
				oldGroup.name,
				Long.valueOf( oldGroup.custIcon ),
				System.currentTimeMillis(),
				props
		);
		trans.occurTime = utc;
		publishEvent( trans );

		OrmManager.EntityMapper.ColumnBuilder colMap = new OrmManager.EntityMapper.ColumnBuilder();
		colMap.put( "name", (Object)oldGroup.name );
		putLongAll( colMap, utc );
		if ( props != null ){
			oldGroup.readProps( props );
			colMap.put( "prop", oldGroup.prop );
		}
		// A custIcon of -1 leaves the stored icon column unchanged.
		if ( oldGroup.custIcon != -1L ){
			colMap.put( "custIcon", Long.valueOf( oldGroup.custIcon ) );
		}

		this.config.groups.updateByKey( target.groupId, colMap, null );

		// trigger view
		networkDispatcher.onContentChanged( GlobalNetwork.this, target, 17 );
		return true;
	}

	boolean updateEntry( final NetworkConfig.NetworkLinkConfig info, boolean beforeExist ){
		// Existence is checked before the put, so views get 2 for an update and 0 for a new item.
		// beforeExist is passed to the request separately.
		boolean exist = this.config.sceneItems.containsPair( info.networkID, Long.valueOf( info.itemID ) );
		this.config.sceneItems.link( info.networkID, Long.valueOf( info.itemID ), info );
		this.removeCaches( info.networkID );

		NetworkRequest trans = new SceneItemRequest
				( this, info, beforeExist );
		// The link request is published only when the queue result is not ERROR_NONE.
		submitTask(trans, (___, errorCode, result )-> {
			if ( errorCode != TransactionQueue.ERROR_NONE ){
				this.publishEvent( trans );
			}
		} );

		networkDispatcher.onLinkChanged( GlobalNetwork.this, info,
				exist ? 2 : 0 );
		return true;
	}

	boolean saveKey( NetworkConfig.DeviceSnapshot key ){
		// Every key is cached by its type. UAK1 and GLK1 also invalidate their expiring snapshot
		// so the next read rebuilds it from keyCache; other types return right away.
		this.config.keyStore.add2( key.keyId, key );
		Util.ExpiringValue<NetworkConfig.DeviceSnapshot> gg;
		if ( "UAK1".equals( key.keyId ) ){
			gg = this.uakKeyCache;
		}else if ( "GLK1".equals( key.keyId ) ){
			gg = this.glkConfigCache;
		}else{
			return true;
		}
		gg.invalidate();
		return true;
	}

	boolean addLan( NetworkConfig.DeviceEntry lan ){
		// maintain cache in current thread
		// so that next call can get adequate result
		synchronized ( this.config.lanConfigs ){
			// The lan is cached before its event is published, and the lan-added notification is
			// queued on the serial pool.
			this.config.lanConfigs.add2( lan.lanId, lan );
		}
		publishEvent( new LanConfigTrans( this, lan, true ) );
		TaskPool.getSerialPool().execute(()->{
			this.networkDispatcher.onEntryAdded( this, lan );
		});
		return true;
	}

	boolean removeLan( NetworkConfig.DeviceEntry laneDevice, boolean trans ){
		// The lan entry and its host rows are removed together under the itemCache lock. No view
		// notification follows, and the delete event is published only when trans is true.
		synchronized ( this.config.lanConfigs ){
			this.config.lanConfigs.removeByKey( laneDevice.lanId );
			this.config.hosts.unlinkByLeft( laneDevice.lanId );
		}

		// 记录
		if ( trans ){
			DeleteLanTrans lanTrans = new DeleteLanTrans( GlobalNetwork.this, laneDevice.lanId );
			publishEvent( lanTrans );
		}
		return true;
	}

	boolean updateTag( final NetworkConfig.NetworkAddressConfig item, final Map<String, Object> props ){

		// Existence is checked before the put, so views get 2 for an update and 0 for a new tag.
		// Props are merged into item after it is cached.
		boolean exists = this.config.networkTags.containsKey( item.tagID );

		this.config.networkTags.add2( item.tagID, item );
		item.readProps( props );

		TagUpdateRequest trans = new TagUpdateRequest(
				this,
				item
		);
		this.publishEvent( trans );

		//tell views
		networkDispatcher.onAddressChanged( GlobalNetwork.this, item,
				exists ? 2 : 0 );

		return true;
	}

	boolean addRelation( NetworkConfig.NetworkTripleConfig item ){
		// The relation is keyed by target then tag, and views are always told it was added (code
		// 0).
		this.config.tagItems.link( item.targetID, item.tagID, item );
		this.removeCaches( item.tagID );
		TagTargetRequest trans = new TagTargetRequest( this, item, true );
		this.publishEvent( trans );
		//tell views
		networkDispatcher.onTripleChanged( GlobalNetwork.this, item, 0 );
		return true;
	}

	boolean setGlobalValue(final String key, final Object value ){
		final UniId ownerDevice = this.getOwnerId();
		// Stores the value in this network's row of network.baseInfo (the owner comes from the
		// record, the network id is the local id); the column is named by key.
		OrmManager.EntityMapper.ColumnBuilder where = new OrmManager.EntityMapper.ColumnBuilder();
		where.put( "networkId", (Object) getLocalId() );
		OrmManager.EntityMapper.ColumnBuilder values = new OrmManager.EntityMapper.ColumnBuilder();
		values.put( key, value );
		return ownerDevice != null && config.getKeyName().getManager().updateRows( config, where, values );
	}

	protected Map<CommAddr, UniId> addrIdMap = new HashMap<>();

	protected synchronized void touchTimestamp( UniId netId ){
		lastSeen.put( netId, System.currentTimeMillis() );
		this.clearStaleTimestamps();
	}

	public boolean isTimeUp(){
		// Equality counts as time up, so the sync is due from the exact nextIncSyncUtc instant.
		return System.currentTimeMillis() >= this.config.nextIncSyncUtc;
	}

	public int getPriority( NetworkConfig.DeviceBaseConfig info ){
		// The priority is the connection wrapper's level for this device.
		return getConnWrapper( info ).getType();
	}

    /**
     * Maps the level to two flags: warn and error set both importance and vip, important sets only
     * importance, and any other level clears both. Returns null when the data is not valid JSON,
     * when a transaction cannot be built or is of a kind not listed, when a group-slot save has a
     * non-positive group short id, or when a timer has no invoke time.
     */
    CoreData.Notifications.Notification buildNotification(NetworkConfig.NetworkNotification noti) {
        boolean importance;
        boolean vip;
        switch (noti.level) {
            case "level.msg.warn":
            case "level.msg.error":
                importance = true;
                vip = true;
                break;
            case "level.msg.important":
                importance = true;
                vip = false;
                break;
            default:
                importance = false;
                vip = false;
                break;
        }

        try {
            String title = null;
            String content = null;

            switch (noti.type) {
                case "noti.type.msg":
                    // Message notifications carry their own title and content in the JSON data,
                    // and a missing field becomes an empty string, not null.
                    JSONObject jsonData = new JSONObject(noti.data);
                    title = jsonData.optString("title", "");
                    content = jsonData.optString("content", "");
                    break;
                case "noti.type.trans":
                    // The data is parsed back into a transaction with this network's manager,
                    // owner and local ids, and the title and text are then chosen by the
                    // transaction's runtime class.
                    NetworkRequest trans = NetworkSyncManager.buildTransaction(GlobalNetwork.this,
                            new NetworkConfig.MethodItem(getManagerId(), getOwnerId(),getLocalId(),
                                    new JSONObject(noti.data)));

                    if (trans == null) {
                        return null;
                    }
                    if(trans instanceof DeviceUpdateRequest) {
                        NetworkConfig.DeviceBaseConfig devCfg = ((DeviceUpdateRequest) trans).deviceConfig;
                        title = "Device Join";
                        content = "New device joined network: " + devCfg.deviceName;
                    }else if(trans instanceof DeleteDeviceRequest) {
                        title = "Device Delete";
                        content = "Device deleted from network: " + getNetworkName();
                    }else if(trans instanceof ModifyDeviceRequest) {
                        title = "Device Change";
                        content = "Device changed name to: " + ((ModifyDeviceRequest) trans).fields;
                    }else if(trans instanceof SetGroupInfoRequest) {
                        title = "Group Add";
                        content = "New group joined network: " + ((SetGroupInfoRequest)trans).groupConfig.name;
                    }else if(trans instanceof DeleteGroupRequest) {
                        title = "Group Delete";
                        content = "Group deleted from network: " + getNetworkName();
                    }else if(trans instanceof ModifyGroupRequest) {
                        title = "Group Change";
                        content = "Group changed name: " + ((ModifyGroupRequest) trans).fields.get("name");
                    }else if (trans instanceof GroupSlotSaveTrans) {
                        title = "Group Member Add";
                        NetworkConfig.ColorRecord cr = ((GroupSlotSaveTrans) trans).groupItemConfig;
                        // A group short id of zero or below makes the whole notification be
                        // dropped, not just get shorter text.
                        if (cr.shortId <= 0) {
                            return null;
                        }
                        // Device and group names are looked up separately, and the text falls back
                        // to the network name when either one is missing.
                        NetworkConfig.DeviceBaseConfig deviceCfg = getConfigOrLocal(cr.devId);
                        NetworkConfig.ContentTrans gc = getByShortId(cr.shortId);
                        if (gc != null && deviceCfg != null) {
                            content = "Group(" + gc.name + ") added a new member: " + deviceCfg.deviceName;
                        } else {
                            content = "Group added a new member in network: " + getNetworkName();
                        }
                    } else if (trans instanceof DeleteGroupSlotTrans) {
                        title = "Group Member Delete";
                        DeleteGroupSlotTrans tran = (DeleteGroupSlotTrans) trans;
                        NetworkConfig.DeviceBaseConfig devCfg = getConfigOrLocal(tran.deviceId);
                        NetworkConfig.ContentTrans gc = getNodeConfig(tran.groupId);
                        if (gc != null && devCfg != null) {
                            content = "Group(" + gc.name + ") delete a member: " + devCfg.deviceName;
                        } else if (gc != null ) {
                            content = "Group(" + gc.name + ") delete a member";
                        } else {
                            content = "Group delete a member in network: " + getNetworkName();
                        }

                    } else if(trans instanceof TagUpdateRequest) {
                        title = "Tag/Room Add";
                        content = "New tag added to network: " + ((TagUpdateRequest) trans).tagConfig.name;
                    } else if (trans instanceof DeleteTagRequest) {
                        title = "Tag/Room Delete";
                        content = "Tag deleted from network: " + getNetworkName();
                    } else if (trans instanceof ModifyTagRequest) {
                        title = "Tag/Room Change";
                        content = "Tag changed name: " + ((ModifyTagRequest) trans).fields.get("name");
                    } else if (trans instanceof TagTargetRequest) {
                        title = "Tag/Room Member Add";
                        NetworkConfig.NetworkTripleConfig ttc = ((TagTargetRequest) trans).tagTarget;
                        // The target may be a device or a group: the device lookup is tried first,
                        // and the group lookup runs only when no device matches, which decides the
                        // word "device" or "group" in the text.
                        NetworkConfig.DeviceBaseConfig devCfg = getConfigOrLocal(ttc.targetID);
                        boolean isDevice;
                        String targetName = null;
                        if (devCfg != null) {
                            isDevice = true;
                            targetName = devCfg.deviceName;
                        } else {
                            isDevice = false;
                            NetworkConfig.ContentTrans gc = getNodeConfig(ttc.targetID);
                            if (gc != null) {
                                targetName = gc.name;
                            }
                        }
                        NetworkConfig.NetworkAddressConfig tagCfg = getProfile(ttc.tagID);
                        if (tagCfg != null && targetName != null) {
                            content = "Tag/Room(" + tagCfg.name + ") added a new member " + (isDevice?"device":"group") + ": " + targetName;
                        } else {
                            content = "Tag/Room added a new member in network: " + getNetworkName();
                        }
                    } else if (trans instanceof DeleteTagTargetRequest) {
                        title = "Tag/Room Member Delete";
                        DeleteTagTargetRequest t = (DeleteTagTargetRequest)trans;
                        // Same device-then-group resolution as the member-add case, with an extra
                        // fallback that still names the tag when only the target is unknown.
                        NetworkConfig.DeviceBaseConfig devCfg = getConfigOrLocal(t.targetId);
                        boolean isDevice;
                        String targetName = null;
                        if (devCfg != null) {
                            isDevice = true;
                            targetName = devCfg.deviceName;
                        } else {
                            isDevice = false;
                            NetworkConfig.ContentTrans gc = getNodeConfig(t.targetId);
                            if (gc != null) {
                                targetName = gc.name;
                            }
                        }
                        NetworkConfig.NetworkAddressConfig tagCfg = getProfile(t.tagId);
                        if (tagCfg != null && targetName != null) {
                            content = "Tag/Room(" + tagCfg.name + ") delete a member " + (isDevice?"device":"group") + ": " + targetName;
                        } else {
                            if (tagCfg != null) {
                                content = "Tag/Room(" + tagCfg.name + ") delete a member";
                            } else {
                                content = "Tag/Room delete a member in network: " + getNetworkName();
                            }
                        }
                    } else if (trans instanceof SetUserPermissionsTrans) {
                        title = "User Join";
                        SetUserPermissionsTrans sup = (SetUserPermissionsTrans)trans;
                        content = "User(" + sup.userConfig.getNickName() + ") joined network.";
                    } else if (trans instanceof DeleteUserTrans) {
                        title = "User Leave";
                        DeleteUserTrans sup = (DeleteUserTrans)trans;
                        content = "User(" + sup.userId + ") left network.";
                    } else if (trans instanceof NetworkRequest.RunStatusRequests.SetDeviceStatusRequest) {
                        title = "Run Status Change";
                        NetworkRequest.RunStatusRequests.SetDeviceStatusRequest ts = (NetworkRequest.RunStatusRequests.SetDeviceStatusRequest) trans;
                        NetworkConfig.DeviceBaseConfig cfg = getConfigOrLocal(ts.unit.devId);
                        if (cfg == null) {
                            content = "Device status changed";
                        } else {
                            content = "Device(" + cfg.deviceName + ") status changed";
                        }
                    } else if(trans instanceof  SetDeviceTimerRequest) {
                        title = "Device Timer Add";
                        NetworkConfig.TagKey k = ((SetDeviceTimerRequest) trans).timerConfig;
                        // Timers without an invoke time produce no notification at all.
                        if (!k.hasInvokeUtc()) {
                            return null;
                        }
                        NetworkConfig.DeviceBaseConfig cfg = getConfigOrLocal(k.devId);
                        if (cfg != null) {
                            content = "Device(" + cfg.deviceName + ") add a timer: " + k.title;
                        } else {
                            content = "Device add a timer: " + k.title;
                        }

                    } else if(trans instanceof  DeleteTimerTrans) {
                        title = "Device Timer Delete";
                        DeleteTimerTrans k = (DeleteTimerTrans)trans;
                        NetworkConfig.DeviceBaseConfig cfg = getConfigOrLocal(k.deviceId);
                        if (cfg != null) {
                            content = "Device(" + cfg.deviceName + ") removed a timer";
                        } else {
                            content = "Device removed a timer";
                        }

                    } else {
                        return null;
                    }
                    break;
                // Unknown notification types still give a notification, with empty title and
                // content.
                default:
                    title = "";
                    content = "";
                    break;
            }

            CoreData.Notifications.Notification notification =  new CoreData.Notifications.Notification(title, content, importance, vip);
            UniId notiId = noti.notiId;
            noti.isRead();
            // The notification keeps the original occurrence time and not the time it is built.
            notification.occurUtc = noti.occurUtc;
            return notification;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 找到已缓存的特定记录
     *
     * @param timerKey record key.
     * @param timerUtc longtime as record ID.
     * @return the found record, or null
     */
    public NetworkConfig.NetworkLinkConfig findTimedRecord(UniId timerKey, long timerUtc) {
        // Looks up a record by the pair of key and time; the time acts as part of the record's
        // identity.
        return config.sceneItems.getCached(timerKey, timerUtc);
    }

    public NetworkConfig.ColorRecord findRelation(UniId targetId, UniId slotId) {
        // The slot is stored under its short id, so the full id is converted with getShortId
        // before the lookup.
        return config.colorRecords.getGroupItem(targetId, getShortId(slotId));
    }

    /**
     * Returns the first linked slot whose device role equals type, or null when groupId is null or
     * nothing matches.
     */
    NetworkConfig.DeviceEventList findDeviceByType(UniId groupId, int type) {
        if (groupId != null) {
            // The extra SQL keeps only host ids with the given prefix and caps the result at 18
            // rows, so later matches are never examined.
            List<NetworkConfig.DeviceEventList> slots = config.hosts.findByPair(groupId, null, null, " AND hostId like '8008%' LIMIT 18"
            );
            for (NetworkConfig.DeviceEventList s : slots) {
                // Slots whose host has no known config are skipped and do not end the search.
                NetworkConfig.DeviceBaseConfig dev = getConfigOrLocal(s.hostId);
                if (dev != null && dev.role == type) {
                    return s;
                }
            }
        }
        return null;
    }

    public String resolveName(String defaultOne, ProcCodes.StatusCallback callback) {
        // Delegates to setName with the flag set to true and returns its result unchanged.
        return setName(defaultOne, true, callback);
    }

    /**
     * 查找是否存在有匹配的短ID的设备
     * @param devShortId any device short ID
     * @return all devices matching specified shortId, or empty list
     */
    public List<NetworkConfig.DeviceBaseConfig> findDevicesByShortId(int devShortId) {
        // Always returns a list, possibly empty, never null.
        List<NetworkConfig.DeviceBaseConfig> targetList = new ArrayList<NetworkConfig.DeviceBaseConfig>();
        OrmManager.EntityMapper.ColumnBuilder columns = new OrmManager.EntityMapper.ColumnBuilder();
        columns.put("shortId", devShortId);
        targetList.addAll(config.devices.query(columns));
        if(targetList.size() == 0) {
            // retry with the alternative column spelling
            OrmManager.EntityMapper.ColumnBuilder altColumns = new OrmManager.EntityMapper.ColumnBuilder();
            altColumns.put("shortID", devShortId);
            targetList.addAll(config.devices.query(altColumns));
        }
        return targetList;
    }

    /**
     * 按名称查询列表
     * @param name 名称；或者名称为null，表示获取所有
     * @return 满足条件的列表
     */
    public List<NetworkConfig.CreateRunItem> findOnlineTimersByName(String name) {
        // With a null name no column condition is set, so every row in the cache is returned.
        OrmManager.EntityMapper.ColumnBuilder cb = new OrmManager.EntityMapper.ColumnBuilder();
        if (name != null) {
            cb.put((Object) name, "name");
        }
        return config.createRunItems.findWhere(cb, "");
    }

    void initDefaultItems() {
        // Only the owner of the network creates default items, and only on the first call.
        if (!isOwner()) {
            return;
        }
        if (initialized) {
            return;
        }
        initialized = true;

        // The creation runs on the serial pool, so the calling thread does not wait and the new
        // transactions stay ordered with other serial work.
        TaskPool.getSerialPool().execute(()->{
                    // Create the default groups and tags when they are missing.
                    if (getByShortId(0) == null) {
                        events.enqueue(new NetTrans.TransGroupAdd(ConfigStrings.getNameResource(0), 0));

                        if (SysConfig.flagK && getByShortId(1) == null) {
                            events.enqueue(new NetTrans.TransGroupAdd(ConfigStrings.getNameResource(28), 1));
                        }

                        // The three default tags get random ids and are created only when the
                        // feature flag is on and the network has no profiles yet.
                        if (SysConfig.flagL && getProfileCount() == 0) {
                            events.enqueue(new NetTrans.TransTagAdd(
                                    new NetworkConfig.NetworkAddressConfig(getLocalId(), UniId.randomId(),
                                            ConfigStrings.getNameResource(25), 0)));
                            events.enqueue(new NetTrans.TransTagAdd(
                                    new NetworkConfig.NetworkAddressConfig(getLocalId(), UniId.randomId(),
                                            ConfigStrings.getNameResource(26), 0)));
                            events.enqueue(new NetTrans.TransTagAdd(
                                    new NetworkConfig.NetworkAddressConfig(getLocalId(), UniId.randomId(),
                                            ConfigStrings.getNameResource(27), 0)));
                        }
                    }
                }

        );
    }



    /**
     * 写入网络传输参数
     *
     * @param utc last incremental sync UTC time.
     */
    void updateLastIncSync(long utc) {
        // The value is stored before the field changes, so on failure the exception leaves the
        // in-memory value at the last stored one.
        if (!setGlobalValue("lastIncSyncUtc", utc)) {
            throw new RuntimeException("Failed to update network's lastIncSyncUtc to database!");
        }
        config.lastIncSyncUtc = utc;
    }

    /**
     * delete entry by createUtc.
     *
     * @param createUtc createUtc value of the entry.
     * @param callback  result to be deliver to.
     */
    void deleteEntryAsync(long createUtc, TransactionQueue.ErrorListener<TransRecord> callback) {
        // The entry is read up front so the listener still gets the full item after it has been
        // removed from the cache.
        final NetworkConfig.CreateItem m = config.createItems.getCached(createUtc);
        if (m == null) {
            // A missing entry sends no request; the callback gets ERROR_NONE with the text
            // "Done." instead.
            if (callback != null) {
                callback.onError(null, TransactionQueue.ERROR_NONE, "Done.");
            }
            return;
        }
        submitTask(new OnlineTriggerDeleteRequest(this, createUtc), (tr, code, obj) -> {
            // The local cache and listeners change only when the server reports ok; the caller's
            // callback gets every outcome, the code included.
            if (code == ErrorCodes.CommonCodes.ok) {
                config.createItems.removeByKey(m.createUtc);
                networkDispatcher.onCreateItemRemoved(this, m);
            }
            if (callback != null) {
                callback.onError(tr, code, obj);
            }
        });
    }


    /**
     * 移除该链路下的所有其它成员
     *
     * @param phyId 链路ID
     */
    public void removeOtherMembers(UniId phyId) {
        // 清除所有缓存
        syncer.clearCache();

        List<NetworkConfig.DeviceEventList> targets = getLanRoutes(phyId);
        // 除本地设备外，全部删除.
        for (NetworkConfig.DeviceEventList utl : targets) {
            // The device returned by getLocalDeviceId is the one member kept; every other host on
            // the link is removed.
            if (!getLocalDeviceId().equals(utl.hostId)) {
                removeDevice(utl.hostId);
            }
        }

    }

    /**
     * 查找可用的设备添加槽位
     *
     * @param parentGroupId 伞设备ID
     * @param callback 返回可用的槽位, 如无可用槽位返回-1
     */
    public void findFreeSlot(UniId parentGroupId, ValueCallback<Integer> callback) {
        if (callback == null) {
            // A null callback becomes a no-op, so the code below never needs null checks, and the
            // copy in finalCallback is what the lambda captures.
            callback = (v)->{};
        }
        ValueCallback<Integer> finalCallback = callback;
        // Capacity comes back asynchronously; zero or below means there is no room, and the answer
        // is -1.
        queryStatus(parentGroupId, capacity -> {
            if (capacity <= 0) {
                finalCallback.onValue(-1);
                return;
            }

            List<NetworkConfig.DeviceBaseConfig> members = getChildren(parentGroupId);
            // With no members the first slot is free, so capacity 3 and an empty member list give
            // 0 without building the candidate list.
            if (members == null || members.isEmpty()) {
                finalCallback.onValue(0);
                return;
            }
            List<Integer> free = new ArrayList<>();
            // Candidates are slots 0 to capacity-1; the slots the members' IR keys were learned into
            // (learnTime) are then removed, and the lowest remaining one is returned.
            for (int i = 0; i < capacity; ++i) {
                free.add(i);
            }
            for (NetworkConfig.DeviceBaseConfig slot : members) {
                for (NetworkConfig.CommProperty.IrKeyEntry idt : slot.prop.getIrKeyMap().values()) {
                    free.remove(Integer.valueOf((int) idt.learnTime));
                }
            }
            if (free.isEmpty()) {
                finalCallback.onValue(-1);
                return;
            }
            finalCallback.onValue(free.get(0));
        });
    }

    /**
     * 保存项之异步请求
     * @param item 保存对象
     * @param callback 结果回调。错误返回ok表示成功。
     */
    void saveOnlineTimerAsync(NetworkConfig.CreateRunItem item, TransactionQueue.ErrorListener<TransRecord> callback) {
        // The update time is set before submitting so that the request carries the new value.
        item.lastUpdateUtc = System.currentTimeMillis();
        submitTask(new OnlineTimerCreateRequest(this, item), (tr, code, obj) -> {
            if (code == ErrorCodes.CommonCodes.ok){
                // The cache is keyed by createUtc and updated only on success; listeners are told
                // after the cache holds the item.
                config.createRunItems.add2(item.createUtc, item);
                networkDispatcher.onRunItemAdded(this, item);
            }

            if (callback != null) {
                callback.onError(tr, code, obj);
            }
        });
    }

    /**
     * 异步保存创建项。
     *
     * @param item     保存对象
     * @param callback 结果回调
     */
    void saveOnlineTriggerAsync(NetworkConfig.CreateItem item, TransactionQueue.ErrorListener<TransRecord> callback) {
        // Same flow as saveOnlineTimerAsync but for create items: stamp the time, submit, and cache
        // and notify only on ok.
        item.lastUpdateUtc = System.currentTimeMillis();
        submitTask(new OnlineTriggersRequest(this, item), (tr, code, obj) -> {
            if (code == ErrorCodes.CommonCodes.ok) {
                config.createItems.add2(item.createUtc, item);
                networkDispatcher.onCreateItemAdded(this, item);
            }

            if (callback != null) {
                callback.onError(tr, code, obj);
            }
        });
    }

    /**
     * 当消息到达响应。
     *
     * @param message 消息项
     */
    public void onArrived(NetworkConfig.NetworkMessage message) {
        // Marks the message as Arrived; the third argument is passed as null.
        updateRule(message, NetworkConfig.NetworkMessage.MessageStatus.Arrived, null);
    }

    /*
     * 刷新设备状态
     *
     * @param callback
     *            操作回调，onValue(true) 表示成功
     */
    public void refreshTimers(ValueCallback<Boolean> callback) {

        // Status is fetched for the local device id, and each report in the result is matched back
        // to a config by its short id.
        DeviceStatusFetcher fetcher = new DeviceStatusFetcher(getLocalId());

        fetcher.fetchStatus(result -> {
            if (result.first) {
                for (DeviceStatusFetcher.DeviceStatus status : result.second) {
                    // Reports without a positive time and reports for unknown short ids are
                    // ignored.
                    if (status.utc <= 0) {
                        continue;
                    }
                    NetworkConfig.DeviceBaseConfig cfg = getConfigByShortId(status.shortId);
                    if (cfg == null) continue;

                    // The receive time only moves forward, and the new value is also written
                    // through setLastReceive so the stored copy matches.
                    if (status.utc > cfg.lastReceiveUtc) {
                        cfg.lastReceiveUtc = status.utc;
                        setLastReceive(cfg.devId, cfg.lastReceiveUtc);
                    }

                    // If the report is no newer than the last TLV update, nothing is merged for
                    // this device.
                    if (status.utc <= cfg.tlvsLastUpdateUtc) {
                        continue;
                    }

                    TlvMap tlvs = new TlvMap();
                    // copy all fresh tlvs!
                    for (Integer id : status.tags.keySet()) {
                        // A stored value of -1 counts as absent, and only absent tags are copied;
                        // a tag that already has a value is never overwritten here.
                        long v = cfg.getTlvs().readLong(id, -1L);
                        if (v != -1L) {
                            continue; //skip already exists tlv
                        }
                        DeviceStatusFetcher.DeviceStatus.StatusTag s = status.tags.get(id);
                        // A tag is merged only when its own time is newer than the device's last
                        // TLV update; with a last update at 1000 and a report at 1500, a tag
                        // stamped 900 is skipped and an absent tag stamped 1200 is copied.
                        if (s.utc > 0 && s.utc > cfg.tlvsLastUpdateUtc) {
                            tlvs.tlvs.put(id, new BaseProt.TlvIntProt(id, s.value));
                        }
                    }
                    if (tlvs.tlvs.isEmpty()) {
                        continue;
                    }
                    applyTlvs(cfg.devId, tlvs);
                }
            }

            // The callback gets the fetch's ok flag whether or not any device changed.
            if (callback != null) {
                callback.onValue(result.first);
            }

            // Listeners are told of the change on the serial pool, even after a failed fetch.
            TaskPool.getSerialPool().execute(()->{
                        networkDispatcher.onNetworkUpdated(this);
                    }
            );

        });

    }

    @Override
    public void save(Map<String, Object> args) {
        // Only the address-to-id map is saved, under the key "cachedAddrIdMap".
        ISRUtil.save(addrToId, "cachedAddrIdMap", args);
    }

    public boolean setDeviceFlag(UniId devId, BaseProt.CountedListProt<Short> flag){
        // A new roster record built from the local id replaces any earlier entry for the device; a
        // null flag stores a supported count of -1. Always returns true.
        NetworkConfig.DeviceRoster r = new NetworkConfig.DeviceRoster(getLocalId());
        r.devId = devId;

        r.supportedCount = flag != null ? flag.count : -1;
        config.rosters.add2(devId, r);
        return true;
    }

    /**
     * 更新设备的某个字段
     * @param vdev 设备ID
     * @param key 字段名称
     * @param value 字段值
     * @return 更新失败返回false，否则返回true
     */
    boolean updateField(UniId vdev, String key, Object value) {
        NetworkRequest.RunStatusRequests.ModifyRunStatusRequest request = new NetworkRequest.RunStatusRequests.ModifyRunStatusRequest(this, vdev, key, value, System.currentTimeMillis());
        // The change event is published before the local update, so it goes out even when the
        // cache update then fails.
        publishEvent(request);
        OrmManager.EntityMapper.ColumnBuilder cb = new OrmManager.EntityMapper.ColumnBuilder();
        cb.put(key, value);
        // The request's own timestamp is written into the columns, so the stored times match the
        // published event.
        putLongAll(cb, request.occurTime);
        return config.runStatus.updateByKey(vdev, cb, null);
    }

    /**
     * 删除标签及其关联目标
     * @param tagId 标签ID
     * @param publish 是否发布删除事件
     * @return 总是返回true.
     */
    boolean removeTag(UniId tagId, boolean publish) {
        // Removes the tag item, its target links and related caches; the id passed in is a tag id.
        NetworkConfig.NetworkAddressConfig tag = config.networkTags.removeByKey(tagId);
        config.tagItems.unlinkByLeft(tagId);
        // clean up.
        removeCaches(tagId);
        // The delete event goes out only when publish is true, so a local-only cleanup can
        // leave other parties unaware.
        if (publish) {
            publishEvent(new DeleteTagRequest(this, tagId));
        }

        // Listeners hear of the change, with code 1, only when a tag was actually removed from the
        // cache.
        if (tag != null) {
            networkDispatcher.onAddressChanged(this, tag, 1);
        }
        OrmManager.EntityMapper.ColumnBuilder cb = new OrmManager.EntityMapper.ColumnBuilder();
        // Create-run and create items that point at this id with target type "tag" are deleted as
        // well, so no entry refers to the removed tag.
        cb.put(tagId, "targetId");
        cb.put((Object) "tag", "targetType");
        config.createRunItems.deleteWhere(cb, "");
        config.createItems.deleteWhere(cb, "");

        return true;
    }

    /**
     * 删除局域网配置, 并发布删除事件
     * @param entry 局域网配置项
     * @return 如失败，返回false, 否则返回true
     */
    boolean removeLanAndPublish(NetworkConfig.DeviceEntry entry) {
        // Forwards the entry to removeLan with the flag set to true and returns its result.
        return removeLan(entry, true);
    }

    /**
     * 当网络关闭时的回调
     */
    public boolean onStop(boolean de) {
        // When de is false, dirty records are flushed before listeners hear of the removal; the
        // update notice is sent in both cases, and the method always returns true.
        if (!de) {
            // flush dirty data if any.
            flushRecords();

            // notify removed network.
            networkDispatcher.onNetworkRemoved(this);
        }

        networkDispatcher.onNetworkUpdated(this);

        return true;
    }

    /**
     * 返回本地设备配置
     *
     * @return 本地设备配置
     */
    public NetworkConfig.DeviceBaseConfig getLocalDevice() {
        // Comes from the CoreData singleton's local node, not from this network's config.
        return CoreData.getInstance().getLocalDevice().currentConfig();
    }

    protected synchronized boolean isLoaded(UniId devId) {
        // Stale entries are purged first, so the lookup sees lastSeen only after that cleanup; the
        // method is synchronized, so purge and lookup run together under this object's lock.
        clearStaleTimestamps();
        return lastSeen.get(devId) != null;
    }



    /**
     * Counts rule rows of type "security" for this network; with disable=true it also requires
     * disable=false, so only non-disabled ones are counted, otherwise disabled rows count too.
     */
    public int countSecurityConfigs(boolean disable) {
        OrmManager.EntityMapper.ColumnBuilder amd = new OrmManager.EntityMapper.ColumnBuilder();
        if (disable) amd.put(false, "disable");
        amd.put((Object) "security", "type");
        amd.put((Object) getLocalId().toString(), "networkId");
        return config.createItems.count(amd, (String) null);
    }


    public NetworkConfig.DeviceEventList getRoute(UniId srcId, UniId nextId) {
        return getLinkIfValid(srcId, nextId);
    }

    /**
     * The int here is looked up as a short id in idsByShortId, and the resulting UniId is passed
     * to the device manager together with this network's id.
     */
    public BaseDevice getDevice(int networkId) {
        return CoreData.getInstance().deviceManager.find(getLocalId(), config.shortIdToId.get(networkId));
    }

    /**
     * When createLink is set, the context load is queued on the serial pool and not awaited, so
     * the LinkStatus built here uses whatever context already exists, and that context may still
     * be null.
     */
    public LinkStatus getNodeView(UniId uniId, boolean createLink) {
        if (createLink && uniId != null)
            TaskPool.getSerialPool().execute(
                    () -> CoreData.getInstance().vendors.getConfig(uniId, !uniId.equals(CoreData.getInstance().getLocalDevice().getUniId())));
        UserConfigs.DeviceContext c = CoreData.getInstance().vendors.getConfig(uniId, false);
        NetworkConfig.DeviceBaseConfig base = getConfigOrLocal(uniId);
        return new LinkStatus(c, base);
    }

    public List<NetworkConfig.NetworkLinkConfig> getPeersBoundTo(UniId uniId, long bindTo) {
        OrmManager.EntityMapper.ColumnBuilder amd = new OrmManager.EntityMapper.ColumnBuilder();
        amd.put("bindTo", (Object) bindTo);
        return config.sceneItems.findByPair(uniId, null, amd);
    }

    /**
     * Finds children by a text match on the stored prop JSON for "pId" equal to the parent id; a
     * null parent yields an empty list without running any query.
     */
    public List<NetworkConfig.DeviceBaseConfig> getChildConfigs(NetworkConfig.DeviceBaseConfig config){
        ArrayList<NetworkConfig.DeviceBaseConfig> list = new ArrayList<>();
        if (config == null) return list;
        return this.config.devices.findWhere(null, " AND prop LIKE " +
                "'%\"pId\":\"" + config.devId + "\"%' ");
    }

    /**
     * Runs one second later on the serial pool and adds the local node only if no config exists
     * yet; the clone gets this network's id and a name made of the device brand and model.
     */
    void initLocalNode() {
        TaskPool.getSerialPool().schedule(() -> {
            if (getConfigOrLocal(getLocalDeviceId()) == null) {
                NetworkConfig.DeviceBaseConfig config = CoreData.getInstance().getLocalDevice().currentConfig().clone();
                config.networkId = getLocalId();
                Map info = DeviceInfo.getDeviceInfo();
                config.deviceName = (String) info.get("brand") + " " + (String) info.get("model");
                insertDevice(config);
            }
        }, 1000L);
    }

    /**
     * Converts a relative delay in milliseconds into an absolute epoch time; for example, a delay
     * of 5000 at time T stores T+5000.
     */
    void delayFullSync(long delayFromNow) {
        setNextFullSync(System.currentTimeMillis() + delayFromNow);
    }


    /**
     * Drops only the processor and scene caches for the id; table rows are left untouched and must
     * be removed by the caller.
     */
    void removeCaches(UniId id) {
        processorCache.remove(id);
        sceneCache.remove(id);
    }

    /**
     * Always reports true; the return value does not reflect whether the bind changed anything.
     */
    boolean bindShortId(UniId uniId, int shortId) {
        config.idToShortId.put(uniId, shortId);
        config.shortIdToId.put(shortId, uniId);
        return true;
    }


    public UniId getLocalDeviceId() {
        return CoreData.getInstance().getLocalDevice().getUniId();
    }


    protected synchronized void removeStatus(UniId uniId) {
        lastSeen.remove(uniId);
        clearStaleTimestamps();
    }

    /**
     * A device whose short id is 0 is counted as a count of all devices with linkType 1.
     * Otherwise, with withInvalid=false, linked ids whose device category is excluded are removed
     * before counting; with withInvalid=true the raw stored count is returned.
     */
    public int countLinks(UniId uniId, boolean withInvalid) {
        if (getShortId(uniId) == 0) return countByLinkType(1);
        if (!withInvalid) {
            List<UniId> list = config.colorRecords.listDevIds(getShortId(uniId));
            List<UniId> invalid = new ArrayList<>();
            for (UniId id : list) {
                BaseDevice device = getDeviceOf(id);
                if (device != null && !NetworkConfig.DeviceTypes.isPlainDevice(device))  invalid.add(id);
            }
            list.removeAll(invalid);
            return list.size();
        }

        return config.colorRecords.countGroupItems(getShortId(uniId));
    }


    public NetworkConfig.DeviceBaseConfig getConfigByShortId(int shortId) {
        return getConfigOrLocal(getIdByShortId(shortId));
    }

    /**
     * Creates a group config with revision -1 for the device, stores it in groupConfs under the
     * device id, and then publishes a set request for it.
     */
    public NetworkConfig.DeviceGroupConf createStateEntry(NetworkConfig.DeviceBaseConfig base) {
        NetworkConfig.DeviceGroupConf state = new NetworkConfig.DeviceGroupConf(getLocalId());
        state.devId = base.devId;
        config.deviceGroups.add2(base.devId, state);

        publishEvent(new SetDeviceGroupConfigRequest(this, state, true));
        return state;
    }


    /**
     * An invalid stored route is deleted as a side effect and reported as null, so callers never
     * get back a route whose isValid() is false.
     */
    public NetworkConfig.DeviceEventList getLinkIfValid(UniId srcId, UniId targetId) {
        NetworkConfig.DeviceEventList route = config.hosts.getCached(targetId, srcId);
        if (route != null && !route.isFresh()) {
            unlinkPair(targetId, srcId);
            route = null;
        }

        return route;
    }

    public List<NetworkConfig.DeviceBaseConfig> getConfigsByType(UniId uniId, int type) {
        ArrayList<Integer> types = new ArrayList<>();
        types.add(type);

        return getConnConfigsByTypes(uniId, types);
    }

    public void flushRecords() { refreshTask2.runNow(); }


    /**
     * The value is saved to the database first and copied into memory only after that succeeds; a
     * failed save throws, so the in-memory value never runs ahead of the stored one.
     */
    void setNextFullSync(long fullSync) {
        if (!setGlobalValue("nextFullSyncUtc", fullSync))
            throw new RuntimeException("Failed to update network's nextFullSyncUtc to database!");
        config.nextFullSyncUtc = fullSync;
    }

    void detachFromLocal(UniId uniId) {
        unlinkPair(uniId, getLocalId());
    }

    /**
     * Writes only the lastReceiveUtc column of the device row and leaves other columns and
     * in-memory configs as they are.
     */
    public void setLastReceive(UniId uniId, long lastReceive) {
        OrmManager.EntityMapper.ColumnBuilder cms = new OrmManager.EntityMapper.ColumnBuilder();
        cms.put(lastReceive, "lastReceiveUtc");
        config.devices.updateByKey(uniId, cms, null);
    }


    /**
     * Returns the cached signal value for the device, or -127.0 when the cache holds nothing for
     * it.
     */
    public double getSignal(UniId uniId) {
        Double d = distanceCache.get(uniId);
        return d != null ? d : -127.0;
    }

    /**
     * Cancels the pending flush and empties every cache and id map, then resets the cooldown timer
     * and the router; table contents in `config` are kept.
     */
    public void clearCaches() {
        glkConfigCache.invalidate();
        uakKeyCache.invalidate();
        configCache.clear();

        pendingFlush.cancel();
        processorCache.clear();
        sceneCache.clear();
        usedShortIds.clear();
        addrToId.clear();
        lastSeen.clear();
        cooldown.reset();
        syncer.clearCache();
    }

    public List<NetworkConfig.DeviceBaseConfig> getConfigsByLinkType(int linkType) {
        return config.devices.query(new OrmManager.EntityMapper.ColumnBuilder().put("linkType", linkType));
    }

    void clearEntries() {
        config.deviceGroups.getValue();
    }

    void delayIncSync(long delayFromNow) {
        setNextIncSync(System.currentTimeMillis() + delayFromNow);
    }

    /**
     * Visits the device together with its group members; for each one in linkMode 2 it replaces
     * linkConfig with an empty payload in memory and saves an empty payload as the stored property
     * as well.
     */
    public void notifyLinkedConfigs(UniId uniId) {
        Set<UniId> ids = getGroupMembers(uniId);
        ids.add(uniId);
        for (UniId id : ids) {
            NetworkConfig.DeviceBaseConfig base = getConfigOrLocal(id);
            if (base != null && base.linkType == 2){
                base.linkConfig = new NetworkConfig.ActionPayload();
                saveProperty(base.devId, "linkConfig", new NetworkConfig.ActionPayload());
            }
        }
    }

    void unlinkPair(UniId srcId, UniId nextId) {
        config.hosts.unlink(srcId, nextId);
    }

    /**
     * Returns false only when no config exists for the id. Otherwise it removes the device row and
     * then every row keyed by it (routes, timers, online timers and triggers where it is target
     * or source, extras, group configs, links, bindings, scene items, short-id maps) before dropping
     * caches.
     */
    boolean removeConfig(UniId uniId, boolean notify) {
        // 真正删除 config
        NetworkConfig.DeviceBaseConfig base = getConfigOrLocal(uniId);
        if (base == null) return false;

        // If the device row cannot be removed, the method stops here and still returns true,
        // leaving the related rows in place.
        if (config.devices.removeByKey(base.devId) == null) return true;

        // 删除链路
        config.hosts.unlinkByRight(uniId); // 删除用户路由表
        config.deviceItems.removeByKey(uniId);
        OrmManager.EntityMapper.ColumnBuilder bits = new OrmManager.EntityMapper.ColumnBuilder();
        bits.put(uniId, "targetId");
        config.createRunItems.deleteWhere(bits, "");
        config.createItems.deleteWhere(bits, "");

        OrmManager.EntityMapper.ColumnBuilder bits4 = new OrmManager.EntityMapper.ColumnBuilder();
        bits4.put(uniId, "srcId");
        config.createItems.deleteWhere(bits4, "");
        config.rosters.removeByKey(uniId);
        config.deviceGroups.removeByKey(uniId);
        config.colorRecords.unlinkByLeft(uniId);
        config.brightnessRecords.unlinkByLeft(uniId);
        config.devices.removeByKey(uniId);
        config.altDevices.removeByKey(uniId);
        config.runStatus.removeByKey(uniId);

        OrmManager.EntityMapper.ColumnBuilder amd = new OrmManager.EntityMapper.ColumnBuilder();
        amd.put("targetId", (Object) uniId);
        config.sceneItems.unlinkPairs(null, null, amd);
        config.idToShortId.remove(base.devId);
        config.shortIdToId.remove(base.shortId);

        removeCaches(uniId);

        // The delete request is published only after all local rows and caches are gone, so a
        // listener reacting to it sees the final state.
        if (notify) publishEvent(new DeleteDeviceRequest(this, uniId));

        // The listener is called later on the serial pool, with the config as it was before the
        // delete.
        TaskPool.getSerialPool().execute(() -> networkDispatcher.onDeviceStatusChanged(this, base, 0));
        // Removing a device with linkType 2 also triggers an immediate flush of records.
        if (base.linkType == 2)
            flushRecords();

        return true;
    }

    /**
     * Sets the marked flag directly on the cached object, so the change is visible to every holder
     * of that same instance.
     */
    public NetworkConfig.DeviceBaseConfig getConfigAndMark(UniId uniId) {
        NetworkConfig.DeviceBaseConfig config = this.config.altDevices.getCached(uniId);
        if (config != null) config.loaded = true;
        return config;
    }


    public void clearRoutes() { fastTask.runNow(); }

    public NetworkConfig.ColorRecord getRouteTo(UniId src, UniId next) {
        return config.colorRecords.findFirstGroupItem(next, null, getShortId(src));
    }


    public List<UniId> getIdsByType(int type) {
        return config.devices.listIdsByRole(type);
    }

    /**
     * Members come from the device's own RouterConfig member list when it is non-empty. Otherwise
     * every linkType 2 router whose member list contains the id adds itself and all its members.
     * For example, if router R lists [A, B], asking for A yields {R, B}; the id itself is always
     * removed at the end.
     */
    public Set<UniId> getGroupMembers(UniId id) {
        NetworkConfig.DeviceBaseConfig base = config.devices.getCached(id);

        NetworkConfig.DeviceExtBase rConfig = null;
        if (base != null) {
            rConfig = base.getExt();
        }

        Set<UniId> set = new HashSet<>();
        if (base == null || rConfig == null) return set;

        List<UniId> subs = null;
        if (rConfig instanceof NetworkConfig.DeviceGroupList)
            subs = ((NetworkConfig.DeviceGroupList) rConfig).bridgeIds;

        if (subs != null && !subs.isEmpty()) {
            set.addAll(subs);
        } else {
            List<NetworkConfig.DeviceBaseConfig> routers = config.devices.query(new OrmManager.EntityMapper.ColumnBuilder().put("linkType", 2));
            for (NetworkConfig.DeviceBaseConfig sub_config : routers) {
                rConfig = sub_config.getExt();
                if (!(rConfig instanceof NetworkConfig.DeviceGroupList)) continue;

                subs = ((NetworkConfig.DeviceGroupList) rConfig).bridgeIds;
                if (subs == null) continue;

                boolean contain = false;
                for (UniId cid : subs) {
                    if (cid.equals(id)) {
                        contain = true;
                        break;
                    }
                }

                if (contain) {
                    set.add(sub_config.devId);
                    set.addAll(subs);
                }
            }
        }

        set.remove(id);
        return set;
    }


    void clearTables() {
        config.colorRecords.clearCache();
        config.brightnessRecords.clearCache();
    }

    void setNextIncSync(long incSync) {
        if (!setGlobalValue("nextIncSyncUtc", incSync))
            throw new RuntimeException("Failed to update network's nextIncSyncUtc to database!");
        config.nextIncSyncUtc = incSync;
    }


    /**
     * Returns false when no node config exists; otherwise it deletes bindings, scene items and
     * group-type online timers and triggers for the id, and always returns true afterwards.
     */
    boolean computeShortIdOk(UniId uniId, boolean notify) {
        NetworkConfig.ContentTrans sConf = getNodeConfig(uniId);
        if (sConf == null) return false;

        // 删除链路
        config.runStatus.removeByKey(uniId);

        OrmManager.EntityMapper.ColumnBuilder cms = new OrmManager.EntityMapper.ColumnBuilder();
        cms.put("targetId", (Object) uniId);
        config.sceneItems.unlinkPairs(null, null, cms);

        cms = new OrmManager.EntityMapper.ColumnBuilder();
        cms.put(uniId, "targetId");
        cms.put((Object) "group", "targetType");
        config.createRunItems.deleteWhere(cms, "");
        config.createItems.deleteWhere(cms, "");

        NetworkConfig.ContentTrans removed = config.groups.removeByKey(sConf.groupId);
        // The short-id maps, member and link purges, caches and listener are handled only when the
        // group row was actually removed.
        if (removed != null) {
            config.idToShortId.remove(sConf.groupId);
            config.shortIdToId.remove(sConf.shortId);

            removeGroupRefs(removed.groupId);
            removeGroupLinks(removed.groupId);

            removeCaches(uniId); // 删除内存缓存

            if (notify)
                publishEvent(new DeleteGroupRequest(this, uniId));

            networkDispatcher.onContentRemoved(this, sConf);
        }

        return true;
    }


    public void clearObjects() { pendingFlush.cancel(); }

    public int countByLinkType(int linkType) {
        OrmManager.RelationCollection helper = config.devices;
        OrmManager.EntityMapper.ColumnBuilder cms = new OrmManager.EntityMapper.ColumnBuilder();
        cms.put("linkType", (Object) linkType);
        return helper.count(cms, null);
    }

    /**
     * Removes the entry from cachedDevices, so a second call for the same id returns null; the
     * change callback is queued only when something was removed and notify is set.
     */
    public NetworkConfig.DeviceBaseConfig getConfigAndNotify(UniId uniId, boolean notify) {
        NetworkConfig.DeviceBaseConfig base = config.altDevices.removeByKey(uniId);
        if (notify && base != null)
            TaskPool.getSerialPool().execute(() -> networkDispatcher.onDeviceStatusChanged(this, base, 0));
        return base;
    }


    public BaseDevice getDeviceOf(UniId uniId) {
        return CoreData.getInstance().deviceManager.find(getLocalId(), uniId);
    }


    void refreshLocal() {
        initLocalNode();
    }

    /**
     * Counts this network's devices whose stored prop text contains the key "ipcEz", using a LIKE
     * match on the raw JSON.
     */
    public int countIpcEz() {
        OrmManager.EntityMapper.ColumnBuilder cms = new OrmManager.EntityMapper.ColumnBuilder();
        cms.put((Object) getLocalId().toString(), "networkId");
        return config.devices.count(cms, " AND prop like '%\"ipcEz\"%' ");
    }

    /**
     * When no row exists and the id is either the local node id or UniId.MAC_ID, the local device
     * config is returned instead, so the local node always resolves.
     */
    public NetworkConfig.DeviceBaseConfig getConfigOrLocal(UniId uniId) {
        NetworkConfig.DeviceBaseConfig config = this.config.devices.getCached(uniId);
        return config == null && (getLocalDeviceId().equals(uniId) || UniId.MAC_ID.equals(uniId))
                ? getLocalDevice() : config;
    }

    public List<NetworkConfig.DeviceBaseConfig> getConfigsOfType(int linkType) {
        return config.devices.listByType(linkType);
    }

    /**
     * Releases every timer handle before clearing the table, so no handle is dropped while still
     * held.
     */
    void releaseEntries() {
        config.timerConfigs.getValue();
    }

    public List<NetworkConfig.DeviceBaseConfig> getIpcEzConfigs() {
        return config.devices.findWhere(null, " AND prop like '%\"ipcEz\"%' ");
    }

    public void removeIfPresent(UniId uniId) {
        if (config.deletedDevices.containsKey(uniId)) {
            config.deletedDevices.removeByKey(uniId);
        }
    }


    public UniId getManagerId() {
        return CoreData.getInstance().account.getUserId();
    }


    /**
     * Hands out a clone, so changes made by the caller do not touch the stored group config.
     */
    public NetworkConfig.DeviceGroupConf getStateCopy(UniId uniId) {
        NetworkConfig.DeviceGroupConf conf = config.deviceGroups.getCached(uniId);
        return conf != null ? conf.clone() : null;
    }

    public DeviceGroup getDeviceByShortId(int shortId) {
        return CoreData.getInstance().groupManager.getGroup(getIdByShortId(shortId));
    }

    public NetworkConfig.DeviceBaseConfig getConfigAndFetch(UniId uniId) {
        return getConfigAndNotify(uniId, true);
    }

    public NetworkStatus getSchedule() {
        return this.laneStore;
    }

    public NetworkConfig.ContentTrans getByShortId(int shortId) {
        UniId id = getIdByShortId(shortId);
        return config.groups.getCached(id);
    }


    /**
     * 构建数据同步包
     */
    public List<NetSyncTrans> buildSyncPackets() {
        List<NetSyncTrans> p = new ArrayList<>();
        CreateNetworkRequest head = new CreateNetworkRequest(getNetworkName(),
                getRoleString(), getLocalId(), getAllLinkKeys());
        p.add(head);

        NetworkConfigInfoRequest tail = new NetworkConfigInfoRequest(
                getLocalId(), getNetworkName());

        // 中间层: 各种各样的请求保存到该数组中
        List<NetworkRequest> mid = new ArrayList<>();

        // ----------------- 1.遍历  组/设备 ----------------
        List<NetworkConfig.DeviceBaseConfig> devices = config.devices.findAll();
        for (NetworkConfig.DeviceBaseConfig baseConf : devices) {
            if (baseConf == null) continue;

            mid.add(new DeviceUpdateRequest(this, baseConf));

            NetworkConfig.DeviceGroupConf state = getStateCopy(baseConf.devId);
            if (state != null) {
                mid.add(new SetDeviceGroupConfigRequest(this, state, true));
            }

            List<NetworkConfig.ColorRecord> l = getPendingLinks(baseConf.devId);
            if (l != null) for (int i = 0; i < l.size(); i++) {
                NetworkConfig.ColorRecord record = l.get(i);
                if (record == null) continue;
                mid.add(new GroupSlotSaveTrans(this, record, true, record.lastUpdateUtc));
            }

            NetworkConfig.DeviceItem timerConf = getTimerConfig(baseConf.devId);
            if (timerConf != null) {
                SetDeviceTimerConfigRequest req = new SetDeviceTimerConfigRequest(this, timerConf, true);
                mid.add(req);

                List<NetworkConfig.TagKey> timers = timerConf.getTimerList();
                // A timer config with no timers moves straight on to the next device; its own set
                // request has already been added above.
                if (timers == null || timers.size() <= 0) continue;
                for (NetworkConfig.TagKey timer : timers) {
                    if (timer == null) continue;
                    SetDeviceTimerRequest trans = new SetDeviceTimerRequest(this, timer, true);
                    mid.add(trans);
                }
            }
        }
        devices.clear();

        // ----------------- 2.遍历  设备组配置 ----------------
        List<NetworkConfig.ContentTrans> groups = config.groups.findAll();
        for (NetworkConfig.ContentTrans group : groups) {
            if (group == null) continue;
            mid.add(new SetGroupInfoRequest(this, group, group.lastUpdateUtc, null));
        }
        groups.clear();

        // ----------------- 3. 场景及场景内的条目 ----------------
        List<NetworkConfig.NetworkStatusConfig> scenes = config.scenes.findAll();
        for (NetworkConfig.NetworkStatusConfig scene : scenes) {
            if (scene == null) continue;
            mid.add(new SceneRequest(this, scene));

            List<NetworkConfig.NetworkLinkConfig> ssiList = getLinks(scene.sceneID);
            if (ssiList != null && ssiList.size() > 0) {
                for (NetworkConfig.NetworkLinkConfig item : ssiList) {
                    if (item == null) continue;
                    mid.add(new SceneItemRequest(this, item, true));
                }
            }
        }
        scenes.clear();

        // ----------------- 4. 标签及其目标 ----------------
        List<NetworkConfig.NetworkAddressConfig> tags = config.networkTags.findAll();
        for (NetworkConfig.NetworkAddressConfig tag : tags) {
            mid.add(new TagUpdateRequest(this, tag));

            List<NetworkConfig.NetworkTripleConfig> subConfigs = getSubItems(tag.tagID);
            if (subConfigs != null && subConfigs.size() > 0) {
                for (NetworkConfig.NetworkTripleConfig target : subConfigs) {
                    if (target == null) continue;
                    mid.add(new TagTargetRequest(this, target, true));
                }
            }
        }
        tags.clear();

        // ----------------- 5. 局域网配置 ----------------
        List<NetworkConfig.DeviceEntry> lans = config.lanConfigs.findAll();
        // LAN keys are fixed up before the requests are built, so each LanConfigTrans carries the
        // adjusted config.
        fixKeys(lans);
        for (NetworkConfig.DeviceEntry lanConf : lans) {
            if (lanConf == null) continue;
            mid.add(new LanConfigTrans(this, lanConf, true));
        }
        lans.clear();

        // ----------------- 6. 用户路由表 ----------------
        List<NetworkConfig.DeviceEventList> routes = config.hosts.getValue();
        for (NetworkConfig.DeviceEventList route : routes) {
            if (route == null) continue;
            NetworkRequest.RouteRequests.SaveRouteRequest trans = new NetworkRequest.RouteRequests.SaveRouteRequest(this, route, true);
            mid.add(trans);
        }
        routes.clear();

        // 每 80 条打包为一个批量请求
        List<NetSyncTrans> parts = new ArrayList<>();
        // The middle requests are cut into batches of at most 80; for example, 170 requests give
        // batches of 80, 80 and 10, kept in their original order.
        for (int i = 0; i < mid.size(); i += 80) {
            int count = Math.min(80, mid.size() - i);
            TransactionBatchRequest batch = new TransactionBatchRequest(this);
            for (int x = 0; x < count; x++) {
                batch.addRequest(mid.get(i + x));
            }
            parts.add(batch);
        }

        p.addAll(parts);
        p.add(tail);
        return p;
    }

    /**
     * Sorts the stored publish records in place, in ascending `order`, so the sync packets send
     * them in that sequence.
     */
    public List<NetworkConfig.ColorRecord> getPendingLinks(UniId id) {
        List<NetworkConfig.ColorRecord> colors = config.colorRecords.findByLeft(id);
        Collections.sort(colors, (o1, o2) -> o1.groupIdx - o2.groupIdx);
        return colors;
    }


    public List<NetworkConfig.NetworkMessage> getAllMessages() { return getTaskConfigs((String) null, (NetworkConfig.NetworkMessage.MessageStatus) null, (UniId) null); }

    /**
     * Keeps only LANs that are both active and connected; after each removal the index is stepped
     * back so the element that shifted into the slot is checked too.
     */
    public List<SimpleLan> getReadyConfigs() {
        List<SimpleLan> list = getSimpleLans();

        for (int i = 0; i < list.size(); i++) // 删除不合适的
            if (!(list.get(i).isActive() && list.get(i).isConnected())) {
                list.remove(i); i--;
            }
        return list;
    }

    /**
     * A positive limit adds a SQL limit clause, so only that many rows are fetched before sorting;
     * zero or a negative value loads all groups. Sorting is by name, with a null name treated as
     * an empty string, so unnamed groups come first.
     */
    public List<NetworkConfig.ContentTrans> getSortedConfigs(int limit) {
        List<NetworkConfig.ContentTrans> list;
        if (limit > 0) {
            list = config.groups.findWhere(new OrmManager.EntityMapper.ColumnBuilder(), " limit " + limit);
        } else {
            list = config.groups.findAll();
        }
        Collections.sort(list, (o1, o2) -> {
            String p1 = o1.name != null ? o1.name : "";
            String p2 = o2.name != null ? o2.name : "";
            return p1.compareTo(p2);
        });
        return list;
    }

    /**
     * A source with short id 0 gets every node id. Otherwise the linked ids are collected and
     * passed through a set, which removes duplicates and leaves the result in no fixed order.
     */
    public List<UniId> getPeerIds(UniId src) {
        if (getShortId(src) == 0) return getAllNodeIds();

        List<UniId> list = config.colorRecords.listDevIds(getShortId(src));
        list.addAll(config.colorRecords.listDevIds(getShortId(src)));
        Set<UniId> set = new HashSet<>();
        set.addAll(list);
        return new ArrayList<>(set);
    }

    /**
     * Returns the bridge list of the first active mesh LAN that has bridges; if none has any, a
     * new empty list is returned.
     */
    public List<MeshLan.Bridge> getMeshDevices() {
        List<MeshLan.Bridge> list;
        for (SimpleLan conf : getActiveConfigs()) {
            CommLan lan = conf.realLan;
            if (lan == null || !(lan instanceof MeshLan)) continue;

            list = ((MeshLan) lan).getBridges();
            if (!list.isEmpty()) return list;
        }
        return new ArrayList<>();
    }

    public LinkStatus getNodeViewOf(UniId uniId) {
        return getNodeView(uniId, false);
    }

    public MessageProcessor getDeviceView(int shortId) {
        return getSession(getIdByShortId(shortId));
    }


    /**
     * Same filtering as getReadyConfigs, but against the narrower isEnabled test (lanType 2 or 3)
     * instead of isActive.
     */
    public List<SimpleLan> getEnabledConfigs() {
        List<SimpleLan> list = getSimpleLans();

        for (int i = 0; i < list.size(); i++) // 删除不合适的
            if (!(list.get(i).isEnabled() && list.get(i).isConnected())) {
                list.remove(i); i--;
            }
        return list;
    }


    /**
     * Collects the timer group names: the "name" column of every online timer, each name once,
     * using an empty string where a row has no name.
     */
    public List<String> getNames() {
        return new ArrayList<>(new LinkedHashSet<>(config.createRunItems.queryMapped(null, "name", row -> row.getValue("name", ""))));
    }

    public int countLinksOf(UniId uniId) { return countLinks(uniId, true); }

    /**
     * Looks the short id up in the scenes table and returns the first match, or null when there is
     * none.
     */
    public NetworkConfig.NetworkStatusConfig getSceneByShortId(int shortId) {
        OrmManager.EntityMapper.ColumnBuilder amd = new OrmManager.EntityMapper.ColumnBuilder();
        amd.put(shortId, "shortId");
        List<NetworkConfig.NetworkStatusConfig> list = config.scenes.forEach(amd);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /**
     * Delegates to getLanConfigs with the arguments 1 and true.
     */
    public List<SimpleLan> getActiveConfigs() { return getLanConfigs(1, true); }
    /**
     * Last touch time in milliseconds per node.
     */
    private HashMap<UniId, Long>          touchTimes   = new HashMap<>();

    public List<SimpleLan> getConnectedLans() {
        return getLanConfigs(4, true);
    }

    /**
     * Members of the node's group, sorted by order and then by member id,
     * without adjacent duplicates; a node without shortId gets all nodes.
     */
    public List<NetworkConfig.ColorRecord> getRouteEntries(UniId id) {
        int shortId = getShortId(id);
        int index = 0;
        // Short id 0 means the node has no group short id, so every node is returned as a
        // placeholder member with group index 0 and updateUtc 0.
        if (shortId == 0) {
            List<UniId> ids = getAllNodeIds();
            List<NetworkConfig.ColorRecord> result = new ArrayList<>();
            for (UniId memberId : ids) {
                NetworkConfig.ColorRecord member = new NetworkConfig.ColorRecord(getLocalId());
                member.devId = memberId;
                member.groupIdx = 0;
                member.lastUpdateUtc = 0L;
                result.add(member);
            }
            return result;
        }
        List<NetworkConfig.ColorRecord> list = config.colorRecords.listGroupItems(shortId);
        // Sorting by order and then memberId places duplicates next to each other, so one pass
        // with neighbour comparison removes them all.
        Collections.sort(list, (first, second) -> {
            int diff = first.groupIdx - second.groupIdx;
            if (diff != 0) {
                return diff;
            }
            return first.devId.compareTo(second.devId);
        });
        int last = list.size() - 1;
        // After a removal, both last and index are decremented so the same slot is compared again.
        // For example, [(0,A),(0,A),(0,A),(1,B)] shrinks to [(0,A),(1,B)] with index staying at 0
        // until A differs from B. The list from findByGroup is changed in place.
        for (; index < last; index++) {
            NetworkConfig.ColorRecord current = list.get(index);
            NetworkConfig.ColorRecord next = list.get(index + 1);
            if (current.groupIdx == next.groupIdx && current.devId.equals(next.devId)) {
                list.remove(index);
                last--;
                index--;
            }
        }
        return list;
    }
    
    public void enqueueConfig(NetworkConfig.DeviceBaseConfig item) {
        // Stored under the device id, so one action record is kept per device.
        config.deletedDevices.add2(item.devId, new NetworkConfig.ActionRecord(item));
    }
    
    public boolean hasUnreadMessages() {
        // Counts rows whose status text differs from the Read status; any such row makes the
        // result true.
        return config.eventHistory.count(new OrmManager.EntityMapper.ColumnBuilder(), "status <> '" + NetworkConfig.NetworkMessage.MessageStatus.Read + "'") > 0;
    }

    //some common tool APIs...
    public long getStartTime() { return config.createUtc;}

    /**
     * Get records, at most limit of them if limit > 0, otherwise all;
     * @param limit
     * @return
     */
    public List<NetworkConfig.NetworkAddressConfig> getRecentRecords(int limit) {
        // The limit is appended to the query text; a limit of 0 or below falls back to findAll
        // with no cap.
        if (limit > 0) {
            return config.networkTags.findWhere(new OrmManager.EntityMapper.ColumnBuilder(), " limit " + limit);
        } else {
            return config.networkTags.findAll();
        }
    }
    
    /**
     * Get the links between the node and all nodes of "role" 2;
     * @param devId Can be null
     * @return "role" type links used for node, null if devId is null;
     */
    List<NetworkConfig.DeviceEventList> getRoleLinks(UniId devId) {
        if (devId == null) return null;
        NetworkConfig.DeviceExtManager nodeTable = config.devices;
        OrmManager.EntityMapper.ColumnBuilder columns = new OrmManager.EntityMapper.ColumnBuilder();
        columns.put("role", Integer.valueOf(2));
        // A null key with the role filter lists every node whose role column is 2.
        List roles = nodeTable.findByKey(null, columns);
        List<NetworkConfig.DeviceEventList> result = new ArrayList<>();
        for (NetworkConfig.DeviceBaseConfig role : (List<NetworkConfig.DeviceBaseConfig>) roles) {
            // Role nodes with no link to devId are skipped, so the result can be empty but is not
            // null.
            NetworkConfig.DeviceEventList l = config.hosts.getCached(devId, role.devId);
            if (l != null) 
                result.add(l);
        }
        return result;
    }
    
    /**
     * Do we have a GateWay owner of this network?
     * @return
     */
    public boolean hasActiveOwner() {
        // Ids of type 2 are the candidate owners; an empty list returns false.
        List<UniId> owners = this.getIdsByType(2);
        
        for (UniId owner : owners) {
            NetworkConfig.DeviceBaseConfig dev = this.getConfigOrLocal(owner);
            // An owner counts when its config is an ACTIVE gateway with at least one group member.
            // Otherwise, any cached remote link info for it also counts; the first match returns
            // true.
            if (dev != null && NetworkConfig.DeviceTypes.DeviceTypeIds.isGateway(dev.type) && this.getGroupMembers(owner).size() > 0) {
                return true;
            }
            if (this.getCollectiveInfo(owner) != null)
                return true;
        }
        return false;
    }
    
    /**
     * Generate a new shortId for Node. 
     * 
     * @param idType 0=deviceId(1~32767), 1=GroupId(32768~34815), 2=SceneId(36864~65534)
     * @return A new shortId in current network
     */
    public int generateShortId(int idType) {
        TreeSet<Integer> allIds = new TreeSet<>();
        // Locking config keeps the union of indexToNetworkId and usedShortIds consistent with
        // other code holding the same lock. The chosen id is not recorded here, so two calls made
        // before it is stored return the same id.
        synchronized(config) {
            allIds.addAll(config.shortIdToId.keySet());
            allIds.addAll(usedShortIds);

            // An unknown idType leaves minId above maxId, so the scan does nothing and the
            // exception below is thrown.
            int minId = -1, maxId = -2;
            switch (idType) {
            case 0: minId = 1; maxId = 32767; break;
            case 1: minId = 32768; maxId = 34815; break;
            case 2: minId = 36864; maxId = 65534; break;
            default:
                break;
            }
            // Linear scan upward from the range start; with ids {1, 2, 4} taken and idType 0,
            // minId stops at 3.
            for (; minId <= maxId && allIds.contains(minId); ++minId);
            // A full range ends the scan with minId at maxId + 1, which fails this check and leads
            // to the exception.
            if (minId >= 0 && minId <= maxId) {
                return minId;
            }
        }
        throw new RuntimeException("Generate new shortId failed for idType:" + idType + "...");
    }

    public BaseDevice getDevice(UniId devId) {
        return CoreData.getInstance().deviceManager.find(getLocalId(), devId);
    }
    
    public List<NetworkConfig.DeviceBaseConfig> getAllConfigs() {
        return getConnConfigs(true, true);
    }
    
    /**
     * Find an UniId by specified shortId, return null if no result;
     * @param shortId
     * @return
     */
    public UniId getIdByShortId(int shortId) {
        UniId copy = config.shortIdToId.get(shortId);
        // A clone is returned, so changes by the caller do not touch the id held in the index map.
        return copy != null ? copy.clone() : null;
    }
    
    public NetworkConfig.ContentTrans getNodeConfig(UniId devId) {
        return config.groups.getCached(devId);
    }
    
    /**
     * All node ids in current network;
     * @return
     */
    public List<UniId> getAllNodeIds() {
        return config.devices.listAllIds();
    }
    
    /**
     * @return Node count of current network.
     */
    public int getNodeCount() {
        return config.devices.size();
    }
    
    /**
     * Get link count of the node, 0 if devId is null;
     * @return
     */
    /** A LAN reached over the internet (WAN UDP or TCP) relays; a local LAN does not. */
    public boolean isRelayLan(UniId lanId) {
        NetworkConfig.DeviceEntry lan = getLanConfig(lanId);
        return lan != null && (lan.lanType == 4 || lan.lanType == 5);
    }

    public int getLinkCount(UniId devId) {
        return devId == null ? 0 : config.hosts.countByLeft(devId);
    }
    
    public NetworkConfig.LocalEventCache getLocalEventCache() {
        return config.localEventCache;
    }
    
    List<NetworkConfig.DeviceEventList> getLanRoutes(UniId lanId) {
        return lanId == null ? null : config.hosts.findByLeft(lanId);
    }
    
    public NetworkConfig.DeviceEntry getLanConfig(UniId id) {
        NetworkConfig.DeviceEntry item = config.lanConfigs.getCached(id);
        // fixKey runs on the cached entry before it is cloned, so the clone carries the fixed key;
        // fixKey is also called when the entry is null.
        fixKey(item);
        return item == null ? null : item.clone();
    }
    
    public List<NetworkConfig.ContentTrans> getAllNodes() {
        return getSortedConfigs(-1);
    }

    @Override
    public String toString() {
        return config.toString();
    }

    public List<UniId> getAllContentIds() {
        return config.groups.getIds();
    }

    public List<NetworkConfig.DeviceEventList> getPeerLinks(UniId devId) {
        return devId == null ? null : config.hosts.findByRight(devId);
    }
    
    public CommLan getCommChannel(UniId devId) {
        return CoreData.getInstance().comms.getLan(devId);
    }

    /**
     * Get global link key config of current network, created if absent;
     * 
     * @return
     */
    public NetworkConfig.DeviceSnapshot getGlobalLinkConf() {
        return glkConfigCache.get();
    }

    /**
     * The key a device session's UDP packages carry as their group key (BaseProt.UdpPackageProt
     * setLGroupKey): the network's global link key.
     */
    public NetworkConfig.DeviceSnapshot getSessionKey() {
        return getGlobalLinkConf();
    }

    /**
     * Get all shortIds in use; a concurrent change ends the list early.
     */
    public ArrayList<Integer> getAllShortIds() {
        // The key set is iterated live; if it changes during the loop, the exception is swallowed
        // and the ids gathered so far are returned.
        Set<Integer> ids = config.shortIdToId.keySet();
        ArrayList<Integer> list = new ArrayList<>();
        Iterator<Integer> iterator = ids.iterator();
        try {
            while (iterator.hasNext()) {
                list.add(iterator.next());
            }
        } catch (Exception e) {}
        return list;
    }

    /**
     * Get DeviceSnapshot for LinkKey for local host;
     * 
     * @return
     */
    public NetworkConfig.DeviceSnapshot getLocalLinkConf() {
        // Unlike getGlobalLinkConf, nothing is created here, so the result is null when "LLK1" is
        // not stored.
        return config.keyStore.getCached("LLK1");
    }

    public boolean isRefreshDue() {
        return refreshTimer.isExpired();
    }
    
    /**
     * Get all device keys on record, no copy used;
     * @return
     */
    public List<NetworkConfig.DeviceSnapshot> getAllLinkKeys() { return config.keyStore.findAll(); }

    /**
     * Drop timestamps older than 60 s;
     */
    protected synchronized void clearStaleTimestamps() {
        long now = System.currentTimeMillis();
        // Iterating over a copy of the keys lets entries be removed inside the loop.
        for (UniId id : new ArrayList<>(lastSeen.keySet())) {
            if (now - lastSeen.get(id).longValue() > 60000L) {
                lastSeen.remove(id);
            }
        }
    }
    
    /**
     * Get all lan configs;
     * @return
     */
    public List<NetworkConfig.DeviceEntry> getAllLanConfigs() {
        List<NetworkConfig.DeviceEntry> configs = config.lanConfigs.findAll();
        // Keys are fixed on the entries returned by findAll; unlike getLanConfig, no clones are
        // made.
        fixKeys(configs);
        return configs;
    }

    /**
     * The owner has all permissions; a known user without own entries
     * has all permissions too; an unknown user has none.
     */
    public List<NetworkConfig.DeviceRootConfig.UserPermission> getUserPermissions(UniId userId) {
        List<NetworkConfig.DeviceRootConfig.UserPermission> list = new ArrayList<>();
        NetworkConfig.DeviceRootConfig.UserPermission all = new NetworkConfig.DeviceRootConfig.UserPermission(getLocalDeviceId());
        all.permission = "network.user.permission.all";
        // A grant with target id (0, 0) and the ".all" permission stands for every permission.
        all.authId = new UniId(0L, 0L);
        all.userId = userId;
        if (getOwnerId().equals(userId)) {
            list.add(all);
            return list;
        }
        // A user in userTable with no permission rows gets the all grant; a user missing from
        // userTable gets an empty list.
        if (config.members.userIndex.getCached(userId) != null) {
            list.addAll(config.members.permissionIndex.findByLeft(userId));
            if (list.size() == 0) {
                list.add(all);
            }
        }
        return list;
    }

    public long getSyncTime() {
        // When this host is the manager, the current time is returned; otherwise the time of the
        // last full sync is returned.
        return isSelfManager() ? System.currentTimeMillis() : config.lastFullSyncUtc;
    }

    ////////////////////////////////////////////////////////////////
    /**
     * Transaction processor for managing diff types of NetTrans;
     */
    public static class EventSink extends TransactionQueue<NetTrans> {
        /**
         * One pending "add" per device id; canEnqueue uses it to reject a second join for the same
         * device.
         */
        private final Map<UniId, NetTrans.TransDeviceAdd> transMap   = new HashMap<>();
        /**
         * True while a trans is in flight, which holds the queue to one trans at a time.
         */
        private final AtomicBoolean processing  = new AtomicBoolean(false);
        /**
         * The trans awaiting its result; the timeout task and finishTrans compare against it to
         * tell whether that trans is still running.
         */
        private NetTrans            current     = null;
        private Runnable            timeoutTask = null;
        private GlobalNetwork       network;
        
        GlobalNetwork getGlobalNetwork() {
            return network;
        }

        int size() {
            return queue.size();
        }

        boolean hasPending(UniId devId) {
            synchronized (transMap) {
                return transMap.containsKey(devId);
            }
        }

        EventSink(GlobalNetwork an) {
            if (an == null) 
                throw new IllegalArgumentException("TransProcessor must init with a none-null GlobalNetwork!");
            network = an;
        }

        /**
         * Register a trans record to the processor;
         * @param add
         * @return False if there is already an unexpired "add" trans for same device;
         */
        private boolean registerTrans(NetTrans.TransDeviceAdd add) {
            synchronized (this.transMap) {
                NetTrans.TransDeviceAdd original = this.transMap.get(add.devConf.devId);
                if (original != null) {
                    // An add older than its timeoutMillis is stale and is replaced. An add still
                    // queued with timeoutMillis 0, before processNext applies the default,
                    // therefore always counts as expired.
                    if (System.currentTimeMillis() - original.occurTime < original.timeoutMillis) {
                        //Still running, return FALSE below;
                    } else {
                        this.transMap.remove(original.devConf.devId);
                        original = null;
                    }
                }
                if (original != null) {
                    // The rejected duplicate leaves the existing add in place; that add gets a
                    // no-op listener if it had none.
                    if (original.getListener() == null) {
                        //Add a no-op callback;
                        original.setListener((trans, rcode, rtext) -> {
                        });
                    }
                    return false;
                } else {
                    //Now process this trans
                    this.transMap.put(add.devConf.devId, add);
                    return true;
                }
            }
        }
        
        /**
         * Remove a TransAdd record so the processor can do next other tasks;
         */
        private synchronized void removeTrans(NetTrans.TransDeviceAdd rec) {
            synchronized (this.transMap) {
                this.transMap.remove(rec.devConf.devId);
            }
        }
        
        private synchronized void processNext() {
            this.queue.size();
            // Only the first caller proceeds; callers arriving while a trans is in flight return
            // at once.
            if (!processing.compareAndSet(false, true)) {
                return;
            }
            // The flag is released in finally only when no trans was taken, as with an empty
            // queue. A taken trans keeps the flag set until finishTrans releases it.
            boolean sent = false;
            try {
                final NetTrans trans = this.queue.pop();
                current = trans;
                if (trans != null) {
                    sent = true;
                    trans.setNetworkListener(this);
                    // Setting this sink as the trans's listener first lets a denial reported by
                    // the trans come back to this sink.
                    if (!network.isSelfManager()) {
                        trans.notifyResult(ERROR_SERVER, "PERM_DENY: Only Admin/Owner can do NetTrans.");
                        return;
                    }
                    // A timeout of 0 means none was set; 15000 ms is used instead.
                    if (trans.timeoutMillis == 0) {
                        trans.timeoutMillis = 15000L;
                    }
                    //Start to do the trans
                    trans.execute();

                    // The target device's touch time is recorded after the trans starts, for both
                    // adds and deletes.
                    if (trans instanceof NetTrans.TransDeviceAdd) {
                        network.touchTimestamp(((NetTrans.TransDeviceAdd) trans).devConf.devId);
                    } else if (trans instanceof NetTrans.TransDeviceDel) {
                        network.touchTimestamp(((NetTrans.TransDeviceDel) trans).devId);
                    }
                    
                    // The task acts only if the trans is still current; once finishTrans has
                    // cleared current, a late firing does nothing. For an add it also drops the
                    // join record so a retry can register.
                    timeoutTask = () -> {
                        if (trans == current) {
                            trans.notifyResult(ERROR_TIMEOUT, "TIMEOUT: Trans process timeouted... Consider retry.");
                            if (trans instanceof NetTrans.TransDeviceAdd) {
                                removeTrans((NetTrans.TransDeviceAdd) trans);
                            }
                        }
                    };
                    // Runs on the parallel pool after timeoutMillis, which is never 0 here.
                    TaskPool.getParallelPool().postDelayed(timeoutTask, trans.timeoutMillis);
                }
            } catch (Throwable e) {
                //Ensure the trans will be done with a result
                if (current != null) {
                    // Any throw while starting the trans ends it with a cancelled result, so a
                    // taken trans always gets a result; current is cleared afterwards.
                    current.setNetworkListener(this);
                    current.notifyResult(ERROR_CANCELLED, "Trans process failed with exception: " + e);
                    current = null;
                }
                CoreData.handleException(e);
            } finally {
                if (!sent) {
                    processing.compareAndSet(true, false);
                }
            }
        }

        public GlobalNetwork getNetwork() {
            return network;
        }
        
        /**
         * Pass a reply to the current "add" trans and remove its record;
         */
        public void handleReply(BaseLowInfo msg, boolean removeNode) {
            // Only a current add trans receives replies; its record is removed afterwards so the
            // same device can be joined again.
            NetTrans trans = current;
            if (trans == null) return;
            if (!(trans instanceof NetTrans.TransDeviceAdd)) return;
            
            ((NetTrans.TransDeviceAdd)trans).onNetAccessResult(msg, removeNode);
            
            this.removeTrans((NetTrans.TransDeviceAdd)trans);
        }
        
        /**
         * Finish trans of type of TransXXX, called from NetTrans;
         * @param trans
         */
        public synchronized void finishTrans(NetTrans trans, int retCode, String retText) {
            if (trans == null) return;
            if (trans instanceof NetTrans.TransDeviceDel) {
                // The status of a deleted target is removed whether or not the trans is the
                // current one.
                network.removeStatus(((NetTrans.TransDeviceDel) trans).devId);
            }
            if (trans == current) {
                current = null;
                
                if (timeoutTask != null) {
                    // A timeout result needs no cancel; any other result cancels the pending
                    // timeout task.
                    if (retCode != ERROR_TIMEOUT) TaskPool.getParallelPool().cancel(timeoutTask);
                    timeoutTask = null;
                }
            }
            
            // Listeners are called on the serial pool, not on the caller's thread.
            TaskPool.getSerialPool().post(() -> {
                failureListeners.forEach((listener) -> {
                    listener.onError(trans, retCode, retText);
                });
            });
            // The flag is released before processNext is posted, so that call can take the next
            // trans; it is queued on the serial pool after the listener callback.
            processing.compareAndSet(true, false);
            
            //Now process next trans...
            TaskPool.getSerialPool().post(() -> {
                processNext();
            });
        }
        
        /**
         * Check joining state of a device; an expired record is removed;
         * 
         * @param devId
         * @return
         */
        public boolean isJoining(UniId devId) {
            synchronized (transMap) {
                NetTrans.TransDeviceAdd rec = this.transMap.get(devId);
                // An expired or absent record is removed as a side effect, so this check also
                // cleans transMap.
                if (rec != null 
                        && System.currentTimeMillis() - rec.occurTime < rec.timeoutMillis) {
                    return true;
                } else {
                    transMap.remove(devId);
                    return false;
                }
            }
        }
        
        /**
         * Drop a duplicated "add" trans for a device already being joined;
         * @param trans
         * @return
         */
        @Override
        protected synchronized boolean canEnqueue(NetTrans trans) {
            boolean go = true;
            
            // Only add trans are checked for duplicates; every other kind is always accepted.
            if (trans instanceof NetTrans.TransDeviceAdd) {
                if (!registerTrans((NetTrans.TransDeviceAdd) trans)) {
                    go = false;
                    // The rejection is reported later on the serial pool, so the caller sees false
                    // before the trans gets its ERROR_TARGET_EXISTS result.
                    TaskPool.getSerialPool().post(() -> {
                        trans.notifyResult(ERROR_TARGET_EXISTS, "Joining trans for device already exist!");
                    });
                }
            }
            
            return go;
        }

        /**
         * Get count of pending trans queues;
         * @return
         */
        public int getActiveCount() {
            // The trans being run has already been polled off the queue, so only waiting trans are
            // counted.
            return this.queue.size();
        }
        
        @Override
        public void process(NetTrans trans) {
            // The argument is not used; processNext takes the head of the queue itself.
            processNext();
        }
    }
}
