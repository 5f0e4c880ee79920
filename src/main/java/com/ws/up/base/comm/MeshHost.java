/*
 * Runs the Bluetooth LE side of the mesh network. It listens to the shared BleManager, keeps
 * one MeshLan per configured device entry, and passes scan results on to those lans and to host
 * listeners. Every result is forwarded raw to each lan. Results advertising service id 61950 are
 * also buffered in samples, and dispatchSamples later decodes them into rssiCache entries, BleInfo
 * events and Bridge updates. Scanner state drives the host state, and any non-zero host state is
 * pushed to all lans. lans is guarded by its own monitor, and lans are scanned or stopped from
 * snapshot copies outside that lock.
 */
package com.ws.up.base.comm;

import com.ws.up.base.protocol.BufProcessor;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.LruCache2;
import com.ws.utils.Schedulers;
import com.ws.utils.UnsignedConversions;
import com.ws.utils.Util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**Mesh网络Host
 */
public class MeshHost extends CommManager {
    /**
     * Orders samples by ascending rssi, then by device hash code. Two results compare equal when
     * they come from the same device and carry the same rssi, so such a repeat is not stored.
     */
    private final TreeSet<BleManager.BleScanResult> samples = new TreeSet<>(new Comparator<BleManager.BleScanResult>() {
        @Override
        public int compare(BleManager.BleScanResult o1, BleManager.BleScanResult o2) {
            if (o1.rssi != o2.rssi) {
                return o1.rssi > o2.rssi ? +1 : -1;
            }
            return Integer.compare(o1.device.hashCode(), o2.device.hashCode());
        }
    });

    /**
     * Shared scanner whose state callbacks set this host's state through radioListener.
     */
    private BleManager radio = null;  ///< 低功耗蓝牙对象

    /** IO对象表 */
    private Map<NetworkConfig.DeviceEntry, MeshLan> lans = new HashMap<NetworkConfig.DeviceEntry, MeshLan>();

    /** Peer表 */
    private final Map<CommAddr, MeshPeer> connections = new HashMap<>();

    /** IO检测器 */
    public final CommNetworkDetector commIo = new CommNetworkDetector(this);

    /** 共享扫描结果缓存 */
    private LruCache2<UniId, Double> rssiCache = new LruCache2<UniId, Double>(2048);

    /**
     * Scanner callbacks. dispatchSamples runs when a strong result gets the idle timer, when
     * periodicTask fires, and when a scan finishes.
     */
    BleManager.ScanListener radioListener = new BleManager.ScanListener() {
        private Util.IdleTimer idleTimer = new Util.IdleTimer(618L);
        private Util.PeriodicTask periodicTask = new Util.PeriodicTask(
                -1L,
                0L,
                300L, new Runnable() {
            @Override
            public void run() {
                dispatchSamples();
            }
        });

        @Override
        public void onStarted() {
            {
                List<MeshLan> list;
                synchronized (lans) {
                    // Lans are copied under the lock and notified outside it, so the lock is not
                    // held during their callbacks.
                    list = new ArrayList<MeshLan>(lans.values());
                }
                for (MeshLan lan : list) {
                    lan.onReady();
                }
            }
            synchronized (samples) {
                // Samples buffered before the scanner was ready are discarded.
                samples.clear();
            }
        }

        @Override
        public void onStopped() {
            dispatchSamples();
        }

        @Override
        public void onResult(final BleManager.BleScanResult res) {
            final BleManager.BleDevice device = res.device;
            final double rssi = res.rssi;
            final byte[] scan_record = res.scanBytes;

            // 更新低功耗蓝牙返回事件
            Schedulers.getSerialPool().post(new Runnable() {
                @Override
                public void run() {
                    List<MeshLan> list;
                    synchronized (lans) {
                        list = new ArrayList<MeshLan>(lans.values());
                    }
                    for (final MeshLan lan : list) {
                        if (null != lan) {
                            // Every result reaches every lan, before the service-id filter below.
                            lan.onLeScan2(res);
                        }
                    }
                }
            });

            // Only results advertising service id 61950 are kept for decoding.
            if (!res.hasServiceId(61950)) {
                return;
            }

            synchronized (samples) {
                // Stored as a new BleScanResult built from the captured device, bytes and rssi.
                samples.add(new BleManager.BleScanResult(device, scan_record, rssi));
            }
            // Strong results, at -85 or above, may trigger a dispatch at once when the idle timer
            // grants it. Weaker ones wait for the periodic task or the end of the scan.
            if (rssi >= -85) {
                if (idleTimer.tryAcquire()) {
                    Schedulers.getSerialPool().post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchSamples();
                        }
                    });
                }
            }
            periodicTask.trigger();
        }

        @Override
        public synchronized void onChanged(final BleManager port, int newStat, int oldStat) {
            // Maps scanner state to host state. 0 gives 1; 1 gives 3 and tears down all lans and
            // peers; 2 gives 3; 3 gives 0, the enabled state, and starts tickCommIo(12000). Other
            // values change nothing.
            switch (newStat) {
                case 0:
                    setStateChanged(1);
                    break;
                case 1:
                    setStateChanged(3);
                    clearAll();
                    break;
                case 2:
                    setStateChanged(3);
                    break;
                case 3:
                    setStateChanged(0);
                    tickCommIo(12000L);
                    break;
            }
        }
    };

    public MeshHost() {
        radio = BleManager.getInstance();
        radio.listeners.add(radioListener);
        // Replays the current scanner state, with old equal to new, so the host starts in the
        // matching state.
        radioListener.onChanged(radio, radio.getState(), radio.getState());
    }

    /**
     * When false, samples skip manufacturer-data decoding: the uuid is not filled and every sample
     * counts as broadcast type 1.
     */
    boolean filterEnabled = true;

    /**
     * Runs under the samples lock. It decodes each buffered result, caches its rssi by id, posts
     * reporting work to the serial pool, then empties the buffer.
     */
    private void dispatchSamples() {
        synchronized (samples) {
            for (BleManager.BleScanResult res : samples) {
                final BleManager.BleDevice device = res.device;
                final double rssi = res.rssi;

                byte uuid[] = new byte[8];
                int boradcastType;
                if (filterEnabled) {
                    // Results with fewer than 13 bytes of manufacturer data, or with a type byte
                    // above 16, are skipped.
                    if (res.manufDataLen < 13) {
                        continue;
                    }
                    // 跳过厂商数据的前两个字节
                    BufProcessor bf = new BufProcessor(res.scanBytes, res.manufDataPos + 2);

                    int type = UnsignedConversions.toUnsignedShort(bf.readByte((byte) 1));
                    if (type > 16) {
                        continue; // 跳过不支持类型
                    }
                    UnsignedConversions.toUnsignedShort(bf.readByte((byte) 0));
                    UnsignedConversions.toUnsignedInt(bf.readShort((short) 0));

                    bf.skip(-2);
                    bf.readBytes(uuid);
                    // The first two uuid bytes are overwritten with 1 and 0, so every decoded id
                    // starts with that prefix.
                    uuid[0] = 1;
                    uuid[1] = 0;

                    // The broadcast type is the top two bits of this byte. For example, 0xC5 gives
                    // (0xC5 & 0xC0) >> 6 = 3, and 0x3F gives 0.
                    short mutality = UnsignedConversions.toUnsignedShort(bf.readByte((byte) 0));
                    UnsignedConversions.toUnsignedInt(bf.readShort((short) 0));
                    // 广播类型位于高两位
                    boradcastType = (mutality & 0xC0) >> 6;
                } else {
                    boradcastType = 1;
                }

                final UniId id = new UniId.ShrunkUniId(uuid).toUniId();
                // Every decoded sample updates the rssi cache, including those of type 0.
                rssiCache.put(id, rssi);

                if (boradcastType < 1)
                    continue;

                final int finalType = boradcastType;

                // 更新低功耗蓝牙返回事件
                Schedulers.getSerialPool().post(new Runnable() {
                    @Override
                    public void run() {
                        // Host listeners get the id and rssi first. Each lan then gets a Bridge
                        // built from the device, rssi and type.
                        commEvents.broadcast(hostEvents -> {
                            hostEvents.onRecvEvent(new CommLan.BleInfo(id, rssi));
                        });

                        MeshLan.Bridge bridge = new MeshLan.Bridge(
                                device, rssi,
                                finalType
                        );
                        bridge.uniId = id;

                        List<MeshLan> list;
                        synchronized (lans) {
                            list = new ArrayList<MeshLan>(lans.values());
                        }
                        for (MeshLan lan : list) {
                            // Lans that report themselves unavailable are removed from the map,
                            // using their getValue() as the key, instead of being updated.
                            if (lan.isUnavailable()) {
                                synchronized (lans) {
                                    lans.remove(lan.getConfig());
                                }
                            } else {
                                lan.onScanUpdate(bridge);
                            }
                        }
                    }
                });
            }
            // The buffer is emptied after each pass, still under the lock.
            samples.clear();
        }
    }

    /**通过UniId找到一个Lan
     * @param id UniId
     */
    @Override
    public MeshLan getLan(final UniId id) {
        // Linear search by lanId: the first matching entry wins, and null means no lan has that
        // id.
        synchronized (lans) {
            for (NetworkConfig.DeviceEntry dev : lans.keySet()) {
                if (dev.lanId.equals(id)) {
                    return lans.get(dev);
                }
            }
        }

        return null;
    }

    /**通过地址找到一个连接
     * @param addr 通讯地址
     */
    @Override
    public MeshPeer getComm(CommAddr addr) {
        // Asks the owning lan to create the peer, then returns whatever findComm finds. With a
        // null addr or an unknown lan, no creation is attempted.
        if (null != addr) {
            MeshLan lan = getLan(addr.lanId);
            if (null != lan) {
                lan.createComm(addr);
            }
        }

        return findComm(addr);
    }

    @Override
    public CommLan getLanByConfig(NetworkConfig.DeviceEntry dev) {
        MeshLan lan = null;
        // Only entries whose extended config is a DeviceEventIndex get a MeshLan. An equal
        // existing key is replaced in the map, and other entries return null.
        if (dev.getExtendConfig() instanceof NetworkConfig.DeviceEventIndex) {
            lan = new MeshLan(this, dev);
            synchronized (lans) {
                lans.put(dev, lan);
            }
        }
        return lan;
    }

    /**
     * 开启Host
     */
    @Override
    protected boolean isEnabled() {
        // State 0 means enabled. From state 3 it asks the radio to initialise its adapter, then
        // reads the state again.
        if (getState() == 0) {
            return true;
        }

        if (getState() == 3 && null != radio) {
            radio.initAdapter();
        }

        return getState() == 0;
    }

    /**Lan扫描器
     * @param timeout 超时
     * @return 请求是否成功
     */
    public boolean tickLans(long timeout) {
        // Scans are started on a snapshot, so the loop runs without the lans lock.
        List<MeshLan> list;
        synchronized (lans) {
            list = new LinkedList<MeshLan>(lans.values());
        }
        for (MeshLan lan : list) {
            lan.startScan(timeout);
        }
        return true;
    }

    @Override
    public NetDetector getCommConfig() {
        return commIo;
    }

    /**通过地址（的值）获取一个通讯项
     * @param addr 通讯地址
     * @return 通讯项
     */
    @Override
    public MeshPeer findComm(final CommAddr addr) {
        // Resolves the lan from the address's lan id and asks it for the peer; null when no lan
        // matches.
        final MeshLan lan = getLan(addr.getLanId());
        return null == lan ? null : lan.findPeer(addr);
    }

    /**获取缓存的信号强度
     * @param id UniId
     * @return RSSI
     */
    public Double getRssi(UniId id) {
        // Null for ids never decoded or already evicted from the 2048-entry cache.
        return rssiCache.get(id);
    }

    @Override
    protected void setStateChanged(int state) {
        // A repeated state is ignored, so the lans are not told again.
        if (state == getState())
            return;

        // Any state other than 0 moves every lan to state 6 before the base class handles the
        // change.
        if (state != 0) {
            List<MeshLan> list;
            synchronized (lans) {
                list = new ArrayList<MeshLan>(lans.values());
            }
            for (MeshLan p : list) {
                p.setState2(6);
            }
        }

        super.setStateChanged(state);
    }

    /**启动网络检测
     * @param period 最短扫描间隔
     */
    public void tickCommIo(long period) {
        commIo.tickDetect(period);
    }


    /** 移除与网络配置对应的Lan，并在串行线程中停止它。
     * @param dev 网络配置头
     * @return 是否已移除
     */

    @Override
    public boolean enable(NetworkConfig.DeviceEntry dev) {
        // findLan needs an equal key with a DeviceEventIndex config. The entry actually removed is
        // the first whose lanId matches, searched again under the lock.
        MeshLan lan = findLan(dev);
        if (null != lan) {
            NetworkConfig.DeviceEntry req = null;
            synchronized (lans) {
                for (NetworkConfig.DeviceEntry entry : lans.keySet()) {
                    if (entry.lanId.equals(dev.lanId)) {
                        req = entry;
                        break;
                    }
                }
                if (null != req) {
                    lans.remove(req);
                } else {
                    return false;
                }
            }
            // lan.stop() runs later on the serial pool, after the lan is already out of the map.
            Schedulers.getSerialPool().post(new Runnable() {
                @Override
                public void run() {
                    lan.stop();
                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**找到一个Lan
     * @param dev 匹配
     */
    public MeshLan findLan(NetworkConfig.DeviceEntry dev) {
        // Exact key lookup, unlike getLan's lanId search; other config types give null.
        if (dev.getExtendConfig() instanceof NetworkConfig.DeviceEventIndex)
            return lans.get(dev);
        return null;
    }

    /**雷达扫描
     * @param timeout 超时
     */
    public void tickRadio(long timeout) {
        // Scans only when enabled; the isEnabled call may also start adapter initialisation.
        if (!isEnabled()) return;

        if (null != radio) {
            radio.scanFor(timeout);
        }
    }

    /**清除所有
     */
    public void clearAll() {
        // Empties samples, lans and connections under their own locks, then stops the lans and
        // destroys the peers outside the locks.
        synchronized (samples)
        {
            samples.clear();
        }
        List<MeshLan> list;
        synchronized (lans)
        {
            list = new ArrayList<MeshLan>(lans.values());
            lans.clear();
        }
        for (final MeshLan lan : list)
        {
            lan.stop();
        }
        List<MeshPeer> peers;
        synchronized (connections)
        {
            peers = new ArrayList<MeshPeer>(connections.values());
            connections.clear();
        }
        for (final MeshPeer peer : peers) {
            peer.destroy();
        }
    }

    /**请求重新扫描
     */
    public void requestRescan() {
        // 通知监听者
        listeners.broadcast(hostEvents -> {
            // Sends event 3 to host listeners; this method starts no scan itself.
            hostEvents.onChanged(3);
        });
    }

    /**重新启动扫描
     * @return 是否可操作
     */
    public boolean restartLans() {
        // Only stops each lan's scan; no new scan is started here.
        List<MeshLan> list;
        synchronized (lans) {
            list = new LinkedList<MeshLan>(lans.values());
        }

        for (MeshLan lan : list) {
            lan.stopScan();
        }

        return true;
    }

    /**停止雷达扫描
     */
    public void pauseRadio() {
        // Skipped when the host is not enabled; the isEnabled call may itself start adapter
        // initialisation.
        if (!isEnabled()) return;

        if (null != radio) {
            radio.stopScanning();
        }
    }


}
