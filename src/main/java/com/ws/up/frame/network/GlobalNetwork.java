/*
 * Holds one network's configuration and live state, and keeps them in step with LAN and address
 * events. LAN callbacks in devListener and device responses in onResponse feed handleAddr, which
 * writes or drops host routes in config.lanHostCache and then flushes records or removes devices.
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
import com.ws.up.frame.scene.SceneController;
import com.ws.utils.BooleanCallback;
import com.ws.utils.ByteFormat;
import com.ws.utils.ErrorCodes;
import com.ws.utils.ISaveRestore;
import com.ws.utils.OrmManager;
import com.ws.utils.Pair2;
import com.ws.utils.Schedulers;
import com.ws.utils.Util;
import com.ws.utils.ValueCallback;

import com.ws.up.base.comm.DataPacket;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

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
    public final NetworkSyncer syncer = new NetworkSyncer(this);

    private Util.ElapsedTimer syncTimer = new Util.ElapsedTimer(600000L);

    boolean loaded = false;

    // endregion 成员变量

    // region 内部方法---------------------------------------------------------------------------------------

    private void refreshStatus() {
        // Stamps the request time and captures it. The callback drops its result unless the stamp
        // is unchanged, so if refreshStatus runs again before an old reply arrives, only the
        // newest reply updates laneStore.
        long l2 = laneStore.lastSeenTime = System.currentTimeMillis();
        requestFlags((ValueCallback<Pair2<Integer, Boolean>>) result -> {
            if (l2 != laneStore.lastSeenTime) {
                return;
            }

            laneStore.phoneToServerStatusCode = result.first;
            // Status codes from 200 to 300, both included, count as reachable: 204 gives
            // REACHABLE, 301 gives UNREACHABLE.
            laneStore.phoneToServer = 200 <= result.first && result.first <= 300
                    ? NetworkStatus.ReachabilityState.REACHABLE : NetworkStatus.ReachabilityState.UNREACHABLE;
            laneStore.serverToGateway = result.second ? NetworkStatus.ReachabilityState.REACHABLE : NetworkStatus.ReachabilityState.UNREACHABLE;

            StatusNotifier.notifyChanged(this);
        });

        // Uses its own stamp, lastCheckTime, so the flag check and the device-online check can
        // finish in either order without discarding each other.
        long l3 = laneStore.lastCheckTime = System.currentTimeMillis();
        checkDevicesOnline((BooleanCallback) result -> {
            if (l3 != laneStore.lastCheckTime) {
                return;
            }
            laneStore.phoneToGateway = result ? NetworkStatus.ReachabilityState.REACHABLE : NetworkStatus.ReachabilityState.UNREACHABLE;
            StatusNotifier.notifyChanged(this);
        });
    }

    /**
     * Returns the RSSI to use. A valid value is cached and returned, and a change event (code 20)
     * is published only if it differs from the cached value. An invalid value is replaced by the
     * cached one if there is one, otherwise returned as is. Example: cached -60, new invalid value
     * gives -60; nothing cached gives the invalid value back.
     */
    private double cacheValue(UniId devId, double newValue) {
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
                    Schedulers.getSerialPool().post(() -> NetworkEvents.publishDeviceChange(this, cfg, 20));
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
            if (category1 == NetworkConfig.DeviceTypes.rgbcwType) {
                return NetworkConfig.DeviceTypes.LightTypes.merge(type1, type2);
            } else if (category1 == NetworkConfig.DeviceTypes.fourSlotType) {
                return NetworkConfig.DeviceTypes.SwitchTypes.merge(type1, type2);
            } else if (category1 == NetworkConfig.DeviceTypes.handyRemote8Type) {
                return NetworkConfig.DeviceTypes.RemoteTypes.merge(type1, type2);
            } else if (category1 == NetworkConfig.DeviceTypes.curtainType
                    || category1 == NetworkConfig.DeviceTypes.doorLockType
                    || category1 == NetworkConfig.DeviceTypes.sweeperType) {
                return category1;
            }
        }
        return -2;
    }

    /**
     * Picks a random non-zero ID in 1..65535 that no cached scene record uses and writes it to
     * mnmt.shortId. The whole search runs under lock, so two allocations never run their
     * query-and-assign steps at the same time. The 5-second timeout is checked only after a
     * collision; on timeout shortId is left unchanged and sceneIdTimeout is returned.
     */
    private int allocShortId(NetworkConfig.NetworkStatusConfig mnmt) {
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
                List<NetworkConfig.NetworkStatusConfig> list = config.sceneCache.query(k, null);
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
                mnmt.shortId = newId;
                break;
            }

            // ok means mnmt.shortId now holds a non-colliding value.
            return timeOuted ? ErrorCodes.CommunicationCodes.sceneIdTimeout : ErrorCodes.CommonCodes.ok;
        }
    }

    /**
     * A null info gives an empty WifiConfig. If one field fails to decode, that field keeps its
     * default and the other is still decoded, because each conversion has its own try.
     */
    public static NetworkConfig.WifiConfig convertInfo(BaseProt.SsidPswProt info) {
        NetworkConfig.WifiConfig conf = new NetworkConfig.WifiConfig();
        if (info != null) {
            try {
                conf.ssid = new String(info.ssid.data,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                conf.password = new String(info.psw.data,"UTF-8");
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
    private NetworkConfig.DeviceEntry createLanEntry(CommLan.LanInfo info) {
        NetworkConfig.DeviceEntry network = null;
        switch (info.state) {
            case 1:
                network = new NetworkConfig.DeviceEntry(getLocalId());
                NetworkConfig.DeviceEventIndex config1 = new NetworkConfig.DeviceEventIndex(network);
                // State 1 builds an event-index extension whose password is filled from
                // xorKeyBytes.
                config1.password = xorKeyBytes();
                // For state 1, lanId comes from the local ID's shrunk value ANDed with a fixed
                // mask, not from info.
                network.lanId = new UniId.ShrunkUniId(getLocalId().toShrunk().getValue() & 0x81fffffffffffffL).toUniId();
                network.setExtendConfig(config1);
                network.lanType = info.state;
                network.linkType = 1;
                break;
            case 2:
                network = new NetworkConfig.DeviceEntry(getLocalId());
                NetworkConfig.DeviceEventSet config2 = new NetworkConfig.DeviceEventSet(network);
                network.setExtendConfig(config2);
                network.lanId = info.lanId;
                network.lanType = info.state;
                network.linkType = 2;
                // The cast requires every state-2 info to be a CommLan.WifiInfo2; anything else
                // throws ClassCastException.
                config2.bssid = ((CommLan.WifiInfo2)info).bssid.toString();
                break;
            default:
                break;
        }

        // A zero lanId is normalised to UniId.create(0), so callers always get a lanId object on a
        // non-null entry.
        if (network != null && !network.lanId.isNonZero()) {
            network.lanId = UniId.create(0);
        }

        return network;
    }

    /** 处理地址
     * @param addr 地址
     * @param action 动作 4:添加，6:移除
     * @param state 状态
     */
    private void dispatchAddr(CommAddr addr, int action, int state) {
        // 1.处理地址
        handleAddr(null, addr, action, state);
    }

    /**
     * Only CommDeviceLowInfo and BinaryLowInfo are handled; other info types are ignored. The new
     * config takes short ID and name from the low info and is stored. The address is then bound to
     * the short ID, device ID and LAN ID and routed as an insert (action 4, state 4).
     */
    private void onResponse(BaseLowInfo data) {
        // 1.创建内联设备配置
        if (data instanceof CommDeviceLowInfo || data instanceof BinaryLowInfo) {
            // 1.1 创建设备配置
            NetworkConfig.DeviceBaseConfig device = buildConnConfig(data.commInfo);

            // 1.2 设置短ID、设备名
            NetworkConfig.DeviceBaseConfig source = data.deviceConf;
            device.shortId = source.shortId;
            device.deviceName = source.deviceName;

            // 1.3 保存设备
            addDevice(device);

            // 1.4 处理路由
            CommAddr addr = data.commInfo.addr;
            // The address must carry the IDs before handleAddr runs, because handleAddr resolves
            // the host and LAN from it.
            addr.setShortIdAndIds(device.shortId, device.devId, data.lanInfo.lanId);
            handleAddr(device, addr, 4, 4);
            // Role 2 devices also trigger flushRecords right away.
            if (device.role == 2) {
                flushRecords();
            }

            // 2.分三次下发开关指令
            Schedulers.getParallelPool().schedule(new Runnable() {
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
                        Schedulers.getParallelPool().cancel(this);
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
            info = new NetworkConfig.NetworkSessionConfig.IoStat(getLocalId(), ((CommandContext) action).command.code);
        }

        applyDeviceAction(device, info, notify);
    }

    /**
     * Actions 4 (insert) and 6 (remove) are acted on; any other action is ignored. Both require
     * the LAN to be loaded and the resolved host to exist.
     */
    private void handleAddr(NetworkConfig.DeviceBaseConfig conf, CommAddr addr, int action, int state) {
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
            UniId hostId = addr.resolveHostId(getLocalId2()); // 解析主机ID

            // 2.1.4 判断设备或本机是否存在
            boolean hasDev = false;
            // A zero host, or RESERVED_ID, leaves hasDev false and the call returns. The local
            // host always counts as present; any other host must have a config.
            if (hostId.isNonZero()) { // 不为0
                if (hostId.equals(getLocalId2())) { // 是本机
                    hasDev = true;
                } else if (!hostId.equals(UniId.RESERVED_ID)) {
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
                config.lanHostCache.put(lanId, hostId, data);

                // 2.2.2 通知设备
                publishEvent(new NetworkRequest.RouteRequests.SaveRouteRequest(this, data, true));
            }
            else { // 移除
                // 2.2.3 此类通道只处理本机的地址
                if (addr.getChannelType() == 1) {
                    // On channel type 1, only routes of the local host may be removed; removals
                    // for other hosts are ignored.
                    if (!getLocalId2().equals(hostId))
                    {
                        return;
                    }
                }

                // 2.2.4 解除映射
                unlinkPair(lanId, hostId);
            }

            // 2.3 本机或保留ID，刷新记录
            if (getLocalId2().equals(hostId) ||
                    UniId.RESERVED_ID.equals(hostId)) {
                // Routes touching this host change what flushRecords writes, so it runs after both
                // insert and remove.
                flushRecords();
            }

            // 2.4 其它主机
            if (!getLocalId2().equals(hostId) && !UniId.RESERVED_ID.equals(hostId)) {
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
        config.occurCache.save(rule);
        NetworkEvents.publishMessageChange(this, rule, oldStatus);
    }

    /**
     * A null request is ignored. Otherwise it goes to the shared transaction queue first and is
     * then recorded.
     */
    private void submitTask(NetworkRequest request, TransactionQueue.ErrorListener<TransRecord> listener) {
        if (request != null) {
            CoreData.getInstance().transactionQueue.submit(request, listener);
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
        NetworkConfig.NetworkSessionConfig session = getOrCreateLinkState(dev.getUniId());
        if (session == null) {
            return;
        }

        // 2.更新状态
        boolean newState = session.localOn;
        if (ms instanceof NetworkConfig.NetworkSessionConfig.OnOffStat) { // 开关状态
            newState = ((NetworkConfig.NetworkSessionConfig.OnOffStat) ms).isOn();
            // An on/off item that matches both local and synced state is a no-op: nothing is
            // buffered or published.
            if (session.syncedOn == newState && session.localOn == newState) {
                return;
            }
        } else if (ms instanceof NetworkConfig.NetworkSessionConfig.RgbcwStat) { // 亮度状态
            // RGBCW items count as on unless the colour is off; other stat types keep the current
            // localOn.
            newState = !((NetworkConfig.NetworkSessionConfig.RgbcwStat) ms).getRgbcw().isOff();
        }

        // 3.处理缓冲
        session.localOn = newState;
        // syncedOn follows only remote-origin updates, so local changes can differ from it until
        // the remote side confirms.
        if (fromRemote) {
            session.syncedOn = newState;
        }

        // 4.更新到回调组
        callbacksByKey.put(dev.getUniId().toString() + '@' +
                ms.statType.key, new Pair2<>(fromRemote, ms));

        // 5.刷新缓存
        pendingFlush.schedule();

        // 6.发布设备状态改变
        if (fromRemote) {
            // Delayed 10 ms on the serial pool and published with change code 18; local-origin
            // updates publish nothing here.
            Schedulers.getSerialPool().postDelayed(() ->
                    NetworkEvents.publishDeviceChange(this, getConfigOrLocal(dev.getUniId()), 18), 10L);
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
                Schedulers.getSerialPool().postDelayed(() ->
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
                    .send((code, message, data, response) -> {
                        if (code == ProcCodes.SUCC) {
                            if (response != null) {
                                // After transport success the callback gets the server's code and
                                // message, while the local update has already run.
                                code = response.code;
                                message = response.message;

                                updater.run();
                                Schedulers.getSerialPool().post(() ->
                                        NetworkEvents.publishNetworkInfo(this));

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
        CoreData.getInstance().transactionQueue.submitAll(requests, callback);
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
        this.config.rebuildIndex();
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
                NetworkConfig.DeviceSnapshot cfg = config.keyCache.find("GLK1");
                if (cfg == null) {
                    cfg = new NetworkConfig.DeviceSnapshot(getLocalId(), "GLK1", 0);
                }
                cfg.ownerId = getLocalId();
                return cfg;
            });

    private Util.ExpiringValue<NetworkConfig.DeviceSnapshot> uakKeyCache = new Util.ExpiringValue<>(null, 60 * 1000L,
            oldV -> {
                // Built fresh on each reload instead of read from keyCache; also expires after 60
                // s.
                NetworkConfig.DeviceSnapshot cfg = new NetworkConfig.DeviceSnapshot(getLocalId(), "UAK1", 0);
                cfg.keyBytes = ByteFormat.hexToBytes("YOUR_UAK1_KEY_HEX".toCharArray());
                cfg.ownerId = getLocalId();
                return cfg;
            });

    private Util.ExpiringMap<String, NetworkConfig.DeviceSnapshot> configCache = new Util.ExpiringMap<>(60 * 1000L,
            (k, oldV, field) -> {
                // Loads one key name per entry from keyCache, falling back to a new snapshot for
                // the local ID.
                NetworkConfig.DeviceSnapshot cfg = config.keyCache.find(k);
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
                MessageProcessor p = getAgentInfo(k);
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
                NetworkConfig.NetworkStatusConfig mnmt = getDeviceRecord(k);
                if (mnmt == null) {
                    return null;
                }

                return new SceneController(this, mnmt);
            });

    /**
     * Clears the syncer caches, stops the connector of every node device under the local ID, then
     * refreshes every known device group.
     */
    private Util.PeriodicTask refreshTask2 = new Util.PeriodicTask(-1L, 0L, 2000L, 8000L,
            () -> {
                // 1.停止所有设备连接
                syncer.clearCaches();
                for (UniId id : getAllNodeIds()) {
                    BaseDevice d = CoreData.getInstance().deviceManager.findDevice(getLocalId(), id);
                    if (d != null) {
                        d.stopConnector();
                    }
                }

                // 2.刷新设备组
                for (UniId id : getNodeIds()) {
                    DeviceGroup group = CoreData.getInstance().groupManager.findGroup(id);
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
                    addr1.setShortIdAndIds(32768, getLocalId2(), lan.getUniId());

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
                Schedulers.getSerialPool().post(() -> loadDevice(lan.getUniId()));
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
            UniId devId = addr.resolveHostId(getLocalId2()); // 是对应的设备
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
}
