/*
 * Turns low-level discovery reports from the comm layer into actions on the owning GlobalNetwork.
 * onDeviceChanged sorts each device report: a device with a stored config gets its address bound
 * or is re-announced, while an unknown one is dropped, added directly, queued as an add
 * transaction, or announced through owner.listeners. onRecvEvent handles LAN sightings: a known
 * LAN only re-reports its comm state, and an unknown one may be created, recorded in CoreData and
 * opened. Both paths share latencyCache, which keeps the last valid rssi per device, and
 * missCount, which counts sightings of devices the owner does not hold.
 */
package com.ws.up.frame.network;

import com.ws.up.base.comm.BaseLowInfo;
import com.ws.up.base.comm.Comm;
import com.ws.up.base.comm.CommLan;
import com.ws.up.base.comm.DeviceLowInfo;
import com.ws.up.base.comm.MeshDeviceLowInfo;
import com.ws.up.base.comm.NetDeviceLowInfo;
import com.ws.up.base.comm.NetListener;
import com.ws.up.base.protocol.BaseProt;
import com.ws.up.base.protocol.UniIdTlv;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.device.BaseDevice;
import com.ws.utils.ErrorCodes;
import com.ws.utils.TaskPool;
import com.ws.utils.Util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

class DeviceListener extends NetListener {
    final GlobalNetwork owner;
    /**
     * Keyed by device UniId. It stores the raw rssi before owner.adjustRssi runs, so a reused
     * value is adjusted only once.
     */
    private Util.TimedCache<UniId, Double> latencyCache = new Util.TimedCache<>(5*60*1000L,256,
            DoubleValueUpdater.INSTANCE);
    /**
     * Counts consecutive BLE sightings of devices with no stored config. It is only read and
     * written inside the synchronized onRecvEvent.
     */
    private AtomicInteger missCount = new AtomicInteger(0);
    DeviceListener(GlobalNetwork owner) {
        this.owner = owner;
    }
    /**
     * Queues a TransDeviceAdd for an unknown device on owner.events. It does nothing unless the
     * owner is its own manager.
     */
    private void enqueueRequest(final DeviceLowInfo dev) {
        if (!owner.isSelfManager()) {
            return;
        }
        // Skips the device if a transaction for it is already pending, so repeated discovery
        // reports do not queue duplicates.
        if (owner.events.hasPending(dev.devId)) {
            return;
        }
        NetworkConfig.DeviceBaseConfig deviceBaseConfig = owner.buildConnConfig(dev);
        NetTrans netTrans = new NetTrans.TransDeviceAdd(deviceBaseConfig,dev);
        netTrans.setListener((tran, err, msg) -> {
            if (err == ErrorCodes.SdkCodes.NetworkCodes.internetUnreachable) {
                // a failed request is dropped
            }
        });
        owner.events.enqueue(netTrans);
    }
    @Override
    public void onDeviceChanged(final DeviceLowInfo dev) {
        // A report with an invalid rssi reuses the last cached valid value, when there is one,
        // before the adjustment below.
        if (dev.isRssiValid()) {
            latencyCache.put(dev.devId, dev.rssi);
        } else {
            Double oldRssi = latencyCache.get(dev.devId);
            if (oldRssi != null) {
                dev.rssi = oldRssi;
            }
        }
        dev.rssi = owner.cacheValue(dev.devId, dev.rssi);
        // Network devices with role 1 only have their address dispatched, with both statuses set
        // to 4. They never reach the config matching below.
        if (dev instanceof NetDeviceLowInfo && ((NetDeviceLowInfo) dev).getRole() == 1) {
            owner.dispatchAddr(dev.addr, 4, 4);
            return;
        }
        NetworkConfig.DeviceBaseConfig deviceConfig = null;
        if (dev != null) {
            owner.removeIfPresent(dev.devId);
        }
        // A non-null stored config selects the known-device branch. Null selects the discovery
        // branch in the else block.
        deviceConfig=owner.getConfigOrLocal(dev.devId);
        //1. validate linkType
        if (deviceConfig != null) {
            // Stays true for mesh and for any other link type, so those devices fall through to
            // the loaded check and the found event.
            boolean mayPure=true;
            switch (dev.netType) {
                case 0: // mesh
                    BaseDevice init = owner.getDeviceOf(deviceConfig.devId);
                    // A mesh device whose existing BaseDevice reports checkTimeout() as true is
                    // ignored for this report.
                    if (init != null && init.checkTimeout()) {
                        return;
                    }
                    break;
                case 2: // iNet
                    NetDeviceLowInfo netDev = (NetDeviceLowInfo) dev;
                    BaseProt.DeviceInfoProt devInfo = netDev.devInfo;
                    if (devInfo != null) {
                        int version = devInfo.fwVer;
                        owner.getTargetConfigs(
                                deviceConfig.devId, String.valueOf(version));
                    }
                    // A zero TLV key keeps the device on the found-event path. Any other key sends
                    // it to the comm binding below.
                    if (netDev.netInfo.tlvs.size() == 0) {
                        mayPure =true;
                    } else {
                        mayPure =false;
                    }

                    break;
            }
            if (!mayPure) {
                // Looks up the Comm for the address and creates one if it is missing. The second
                // findComm is needed because createComm's result is not used here.
                Comm comm = CoreData.getInstance().comms.findComm(dev.addr);
                if (comm == null) {
                    CoreData.getInstance().comms.getComm(dev.addr);
                    comm = CoreData.getInstance().comms.findComm(dev.addr);
                }
                if (comm != null) {
                    // Rewrites the address with the stored shortId and devId and the report's LAN
                    // id before the owner handles it. The comm status is passed as both values.
                    dev.addr.setShortIdAndIds(deviceConfig.shortId,deviceConfig.devId,dev.lanConfig.lanId);
                    owner.handleAddr(deviceConfig,dev.addr, comm.getStatus(),comm.getStatus());
                }
                return;
            }

            // A device that is already loaded produces no new found event.
            if (owner.isLoaded(dev.devId)) {
                return;
            }
            //覆盖名字
            NetworkConfig.DeviceBaseConfig finalCfg = owner.buildConnConfig(dev);
            // The freshly built config would otherwise carry whatever name buildConnConfig
            // produces.
            finalCfg.deviceName = deviceConfig.deviceName;
            owner.gatewayDispatcher.onDeviceGatewayAdded(finalCfg, dev);
        } else {
            boolean matched=false;
            NetDeviceLowInfo netDeviceLowInfo = null;
            switch(dev.netType) {
                case 0: // mesh
                    List<NetworkConfig.DeviceEntry> lans = owner.getAllLanConfigs();
                    owner.fixKeys(lans);
                    for (NetworkConfig.DeviceEntry lan : lans) {
                        if (lan.lanType == 1) {
                            // Only the first LAN of type 1 is checked. matched then depends solely
                            // on whether the device report carries a LAN.
                            matched = dev.lanConfig != null;
                            break;
                        }
                    }
                    if (!matched) {
                        throw new IllegalArgumentException("Exist NO mesh lan currently, How do you get a mesh device not in lan ? dev: "+dev);
                    }
                    // Mesh devices that are reachable over the internet leave the switch and get
                    // the generic onDeviceFound. All others get onMeshDeviceFound instead.
                    if (((MeshDeviceLowInfo)dev).isReachable()) {
                        break;
                    }
                    owner.gatewayDispatcher.onGatewayAdded(owner, dev);
                    return;
                case 2: // iNet
                    if (dev instanceof NetDeviceLowInfo) {
                        netDeviceLowInfo = (NetDeviceLowInfo) dev;
                        matched=true;
                    }
                    if (!matched){
                        return;
                    }
                    if (netDeviceLowInfo.netInfo == null) {
                        return;
                    }
                    // The net info counts as ours if its netId equals the local id, either
                    // directly or in shrunk form.
                    if (netDeviceLowInfo.netInfo.netId.equals(owner.getLocalId()) ||
                            netDeviceLowInfo.netInfo.netId.toShrunk().equals(owner.getLocalId().toShrunk())) { //self
                        NetworkConfig.DeviceEntry inetLan = owner.getLanConfig(netDeviceLowInfo.lanConfig.lanId);
                        if (inetLan == null) {
                            throw new IllegalArgumentException("Exist NO iNet lan currently, How do you get a iNet device not in lan? dev: "+dev);
                        }
                        NetworkConfig.DeviceBaseConfig found = owner.getConfigOrLocal(dev.devId);
                        if (found == null) {
                            // Another device already holds this shortId, so the report is ignored.
                            if (owner.getIdByShortId(netDeviceLowInfo.netInfo.shortId) != null) {
                                return;
                            }
                            // An unknown device on our own network is added directly if any id in
                            // its scene TLV has a stored config. Either way, nothing is announced.
                            UniIdTlv sceneTlv = netDeviceLowInfo.devInfo.getSceneTlv();
                            if (sceneTlv != null)
                            for (UniId uniId : sceneTlv.codec.items) {
                                if (owner.getConfigOrLocal(uniId) != null) {
                                    owner.insertDevice(owner.buildConnConfig(dev));
                                    break;
                                }
                            }
                            return;
                        }
                        dev.addr.setShortIdAndIds(found.shortId,found.devId,dev.lanConfig.lanId);
                        owner.handleAddr(found,dev.addr, 4, 4);
                        return;
                    } else {
                        // A report with shortId 0 never returns here. A nonzero shortId returns
                        // unless netId equals the UniId built from ShrunkUniId(0L).
                        if (netDeviceLowInfo.netInfo.shortId != 0 &&
                                !netDeviceLowInfo.netInfo.netId.equals(new UniId.ShrunkUniId(0L).toUniId())) { //not self but we know the host part explicitly and it's not ours
                            return;
                        }
                        UniIdTlv sceneTlv = netDeviceLowInfo.devInfo.getSceneTlv();
                        if (sceneTlv == null) {
                            // Without a scene TLV, gateway device types are ignored, and other
                            // types fall through to the generic found event.
                            if (NetworkConfig.DeviceTypes.DeviceTypeIds.isGateway(netDeviceLowInfo.devInfo.devType)) {
                                return;
                            }
                        } else {
                            BaseProt.DeviceInfoProt devInfo = netDeviceLowInfo.devInfo;
                            if (devInfo!=null) {
                                // With a scene TLV and fwVer below 0x200, an add request is queued
                                // only if some scene id is configured and has nothing pending.
                                // This branch always returns. Devices at 0x200 or above fall
                                // through to the found event.
                                if (devInfo.fwVer < 0x200) {
                                    for (UniId uniId : sceneTlv.codec.items) {
                                        if (owner.getConfigOrLocal(uniId) != null) {
                                            if (owner.events.hasPending(uniId)) {
                                                return;
                                            }
                                            enqueueRequest(dev);
                                            break;
                                        }
                                    }
                                    return;
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // The generic found event for unknown devices that no earlier case consumed.
            final NetworkConfig.DeviceBaseConfig finalCfg = owner.buildConnConfig(dev);
            owner.gatewayDispatcher.onDeviceGatewayAdded(finalCfg, dev);
        }
    }
    @Override
    public void onLowInfoUpdate(BaseLowInfo lowInfo, boolean added) {
        NetworkConfig.DeviceEntry lan = owner.getLanConfig(lowInfo.lanConfig.lanId);
        if (added) {
            // Only added entries are reported as responses. Both events and lowInfoObservers are
            // notified on additions and on removals alike.
            owner.onResponse(lowInfo);
        }
        owner.events.handleReply(lowInfo, added);
        owner.networkDispatcher.onLowInfoUpdate(lowInfo, added);
    }
    @Override
    public synchronized void onRecvEvent(CommLan.LanInfo lanInfo) {
        if (lanInfo == null || lanInfo.uniId == null) {
            return;
        }
        // A state 1 event is expected to be a BleInfo, because its rssi is adjusted with the
        // uniId2 device id.
        if (lanInfo.state == 1) {
            lanInfo.rssi = owner.cacheValue(((CommLan.BleInfo) lanInfo).uniId2, lanInfo.rssi);
        }
        if (lanInfo instanceof CommLan.BleInfo) {
            CommLan.BleInfo bleInfo = (CommLan.BleInfo) lanInfo;
            NetworkConfig.ActionRecord config = owner.config.deletedDevices.getCached(bleInfo.uniId2);
            if (config != null) {
                if (config.config != null) {
                    // A stored action config is dispatched only when the device id is neither
                    // excluded nor already in activeActions. The dispatch is posted to TaskRunner.
                    if (owner.getConfigOrLocal(bleInfo.uniId2) == null) {
                        TaskPool.getSerialPool().post(() -> owner.networkDispatcher.onDeviceAdded(owner, config.config));
                    }
                }
            }
        }
        NetworkConfig.DeviceEntry lanConfig = null;
        // An invalid LAN id is never looked up, so it always continues as an unknown LAN.
        if (lanInfo.uniId.isNonZero()) {
            lanConfig = owner.getLanConfig(lanInfo.uniId);
        }
        // the lan is already known: only report the state of its comm
        if (lanConfig != null) {
            CommLan lan = CoreData.getInstance().comms.getLanByConfig(lanConfig);
            if (lan != null) {
                // The comm's current state is passed as both the old and the new state.
                TaskPool.getSerialPool().post(() -> owner.devListener.onLanChanged(lan,lan.getStateObj().getValue(),lan.getStateObj().getValue()));
            }
            return;
        }
        // For an unknown LAN, state 1 with a valid id only signals onLanFound(null). State 1
        // without a valid id continues, state 2 continues only with a valid id, and every other
        // state is dropped.
        switch (lanInfo.state) {
            case 1:
                if (lanInfo.uniId.isNonZero()) {
                    TaskPool.getSerialPool().post(() -> owner.gatewayDispatcher.onGatewayChanged(owner));
                    return;
                }
                break;
            case 2:
                if (!lanInfo.uniId.isNonZero()) {
                    return;
                }
                break;
            default:
                return;
        }
        NetworkConfig.DeviceEntry lan = null;
        if (lanInfo.state == 1) {
            // Example: with linkType 1 devices present, the sixth unowned sighting in a row
            // dispatches onNoOwnDevice if there are no active configs. If there are active
            // configs, the count resets to 0 instead. Either way, the event stops here.
            if (!SysConfig.supportConnNotOwnDev) {
                NetworkConfig.DeviceBaseConfig connConfig = owner.getConfigOrLocal(((CommLan.BleInfo) lanInfo).uniId2);
                if (connConfig == null) {
                    if (owner.countByLinkType(1) > 0) {
                        if (missCount.incrementAndGet() > 5) {
                            if (owner.getActiveConfigs().size() == 0) {
                                owner.gatewayDispatcher.onGatewayReset(owner);
                            } else {
                                missCount.set(0);
                            }
                        }
                        return;
                    }
                }
            }
            // Any owned sighting, or any sighting when no linkType 1 devices exist, restarts the
            // miss count.
            missCount.set(0);
            // Picks the first stored LAN of type 1, with keys fixed first.
            List<NetworkConfig.DeviceEntry> networks = owner.config.lanConfigs.listByLanType(1);
            owner.fixKeys(networks);
            Iterator<NetworkConfig.DeviceEntry> iterator = networks.iterator();
            while (iterator.hasNext()) {
                NetworkConfig.DeviceEntry next = iterator.next();
                if (next.lanType == 1) {
                    lan = next;
                    break;
                }
            }
        } else if (lanInfo.state != 2) {
            return;
        }
        if (lan == null) {
            // A new LAN is created and added only after a sync time has been set. Until then the
            // event is dropped.
            if (owner.getSyncTime() <= 0) {
                return;
            }
            lan = owner.createLanEntry(lanInfo);
            owner.addLan(lan);
        }
        if (lan != null) {
            // The event takes a clone of the LAN id, so later changes to the event's id do not
            // touch the stored config.
            lanInfo.uniId = lan.lanId.clone();
            if (!lanInfo.uniId.isNonZero()) {
                return;
            }
            lanInfo.uniId = lan.lanId.clone();
        }
        // Each LAN id is recorded in the comms' LAN table at most once. Opening the LAN is posted
        // to the serial pool and does not run on the listener's thread.
        Map<UniId, CommLan.LanInfo> lanInfos = CoreData.getInstance().comms.getLanInfoMap();
        if (!lanInfos.containsKey(lanInfo.uniId)) {
            lanInfos.put(lanInfo.uniId, lanInfo);
        }
        NetworkConfig.DeviceEntry finalLan = lan;
        TaskPool.getSerialPool().post(() -> CoreData.getInstance().comms.getLanByConfig(finalLan));
    }
}
