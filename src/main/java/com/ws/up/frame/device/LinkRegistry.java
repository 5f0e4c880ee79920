/*
 * Keeps live devices grouped by network id, and within each network splits them by role. The
 * listener keeps the registry in step with network events. When a network is ready, each of its
 * connection configs is replayed through onDeviceAdded, which builds and stores devices. A
 * cleared network empties its bucket, LAN changes stop every connector but keep the entries, and a
 * removed config drops the device and clears its session. Inserts key buckets by the server's
 * local id, while lookups use the config's networkId.
 */
package com.ws.up.frame.device;

import com.ws.up.base.comm.CommLan;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkEventDispatcher;

import java.util.HashMap;
import java.util.Map;

public class LinkRegistry {
    private HashMap<UniId, NodeBucket> buckets;

    public LinkRegistry() {
        buckets = new HashMap<>();
    }

    /**
     * Returns null both when the network has no bucket and when the bucket holds no device under
     * that id.
     */
    public BaseDevice find(UniId uniId, UniId devId) {
        BaseDevice targetDev = null;
        NodeBucket nodes = buckets.get(uniId);
        if (nodes != null) targetDev = nodes.find(devId);
        return targetDev;
    }

    public void clearNetwork(UniId serverId) {
        NodeBucket nodeBucket = buckets.get(serverId);
        if (nodeBucket != null) nodeBucket.clearAll();
    }

    public void shutdownNetwork(UniId serverId) {
        NodeBucket nodeBucket = buckets.get(serverId);

        if (nodeBucket != null) nodeBucket.shutdownAll();
    }

    public boolean removeLink(UniId uniId, UniId devId) {
        NodeBucket nodeBucket = buckets.get(uniId);
        // With no bucket for the network this reports true, so false only means the bucket exists
        // but holds no such device.
        return nodeBucket == null || nodeBucket.remove(devId);
    }

    public final NetworkEventDispatcher.NoOpNetworkListener listener = new NetworkEventDispatcher.NoOpNetworkListener() {
        // Uses the device passed in when there is one and looks it up only otherwise, then has it
        // bring its connection in line with the new config.
        private void notifyDevice(NetworkConfig.DeviceBaseConfig devConfig, BaseDevice _dev, int mask) {
            if (devConfig == null) return;
            BaseDevice dev = _dev != null ? _dev : find(devConfig.networkId, devConfig.devId);
            if (dev == null) return;
            dev.setConfig(devConfig);
        }

        @Override
        public void onNetworkAdded(GlobalNetwork server) {
            if (server == null) return;
            System.currentTimeMillis();
            for (NetworkConfig.DeviceBaseConfig devConfig
                    : server.getConnConfigs(false, false)) {
                onDeviceAdded(server, devConfig);
            }
        }

        @Override
        public void onNetworkRemoved(GlobalNetwork server) {
            if (server != null) clearNetwork(server.getLocalId());
        }

        @Override
        public void onDeviceAdded(GlobalNetwork server, NetworkConfig.DeviceBaseConfig devConfig) { // refresh
            if (devConfig == null) return;
            BaseDevice dev = find(devConfig.networkId, devConfig.devId);
            // A device already stored under the same id and short id is kept as it is; any other
            // case builds a new device, which replaces an entry with the same id and role.
            if (dev != null && dev.getShortId() == devConfig.shortId) {
                // result is not used
                dev.network.getLocalId().equals(server.getLocalId());
            } else { // new device
                UniId serverId = server.getLocalId();
                // Buckets are created on first use, so a network has none until its first config
                // arrives.
                NodeBucket nodeBucket = buckets.get(serverId);
                if (nodeBucket == null) {
                    nodeBucket = new NodeBucket();
                    buckets.put(serverId, nodeBucket);
                }
                nodeBucket.add(server, devConfig);
            }
        }

        @Override
        public void onEntryLanChanged(GlobalNetwork server, NetworkConfig.DeviceEntry relay, CommLan.LanInfo lan) {
            if (server != null) shutdownNetwork(server.getLocalId());
        }

        @Override
        public void onEntryLanRemoved(GlobalNetwork server, NetworkConfig.DeviceEntry relay, CommLan.LanInfo lan) {
            if (server != null) shutdownNetwork(server.getLocalId());
        }

        @Override
        public void onDeviceRemoved(GlobalNetwork server, NetworkConfig.DeviceBaseConfig devConfig) {
            removeLink(devConfig.networkId, devConfig.devId);
        }

        @Override
        public void onDeviceStatusChanged(GlobalNetwork server, NetworkConfig.DeviceBaseConfig devConfig, int mask) {
            if (devConfig == null) return;
            BaseDevice dev = find(devConfig.networkId, devConfig.devId);
            // The device found here is passed along, so notifyDevice does not look it up a second
            // time.
            if (dev != null) notifyDevice(devConfig, dev, mask); // 更新设备
        }
    };

    /**
     * Holds four device maps, one per role value 0 to 3. Each config's role is used directly as
     * the array index, so a role outside 0..3 throws in add.
     */
    private static class NodeBucket {
        protected Map<UniId, BaseDevice>[] tables;

        private NodeBucket() {
            tables = new HashMap[4];
            for (int i = 0; i < tables.length; ++i) {
                tables[i] = new HashMap<>();
            }
        }

        public BaseDevice find(UniId devId) {
            for (int i = 0; i < tables.length; ++i) {
                // The index (i + 3) % 4 walks the tables in the order 3, 0, 1, 2, so a role-3
                // device wins when the same id sits in several tables.
                final BaseDevice find = tables[(i + 3) % tables.length].get(devId);
                if (find != null) return find;
            }
            return null;
        }

        public void clearAll() {
            synchronized (tables) {
                for (int i = 0; i < tables.length; ++i) {
                    tables[i].clear();
                }
            }
        }

        public void add(GlobalNetwork server, NetworkConfig.DeviceBaseConfig devConfig) {
            synchronized (tables) {
                // A null device means no factory accepted this config, and then nothing is stored.
                BaseDevice dev = BaseDevice.createDevice(devConfig, server);
                if (dev == null) return;
                int role = devConfig.role;
                // put returns any device already stored under this id in the same role table, and
                // that replaced device has its session cleared. Entries with the same id under
                // other roles are left in place.
                dev = tables[role].put(devConfig.devId, dev);
                if (dev != null) dev.clearSession();
            }
        }

        public void shutdownAll() {
            synchronized (tables) {
                for (int i = 0; i < tables.length; ++i) {
                    for (BaseDevice dev : tables[i].values()) {
                        dev.stopConnector();
                    }
                }
            }
        }

        public boolean remove(UniId devId) {
            synchronized (tables) {
                for (int i = 0; i < tables.length; ++i) {
                    // Uses the same 3, 0, 1, 2 order as find and stops after the first match, so
                    // only one entry is removed per call.
                    BaseDevice rm = tables[(i + 3) % tables.length].remove(devId);
                    if (rm != null) {
                        rm.clearSession();
                        return true;
                    }
                }
                return false;
            }
        }
    }
}
