/*
 * Keeps the networks this app knows: every network record saved through OrmManager (the
 * NetworkLoader store, keyed by owner and network id) is brought back as a GlobalNetwork, one of
 * them is the current network, and the network lifecycle goes through here: create on the cloud
 * (or locally for the local-only user), upload a local network, delete, quit a shared one, switch
 * and reload. Each network's events reach CoreData's listeners through CoreData.attach.
 */
package com.ws.up.frame.network;

import com.ws.up.base.comm.AddrToSvrMapper;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.ProcCodes;
import com.ws.up.frame.UniId;
import com.ws.utils.ErrorCodes;
import com.ws.utils.HttpApiPool;
import com.ws.utils.TaskPool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GlobalNetworkManager {
    /** Networks by network id, in the order they were restored or created. */
    public final Map<UniId, GlobalNetwork> networkMap = new LinkedHashMap<>();
    private GlobalNetwork currentNetwork = null;
    private NetworkConfig.NetworkLoader store = null;

    /** The saved network records; the store is opened on first use, once OrmManager has its context. */
    public synchronized NetworkConfig.NetworkLoader getNetworkConfigStore() {
        if (store == null) store = new NetworkConfig.NetworkLoader(new NetworkConfig.DeviceRecord(new UniId(0L, 0L)));
        return store;
    }

    public synchronized GlobalNetwork getNetwork(UniId networkId) {
        return networkId == null ? null : networkMap.get(networkId);
    }

    public GlobalNetwork findNetwork(UniId networkId) {
        return getNetwork(networkId);
    }

    public synchronized GlobalNetwork getCurrentNetwork() {
        return currentNetwork;
    }

    public GlobalNetwork getCurrent() {
        return getCurrentNetwork();
    }

    /** Networks whose saved record belongs to the given user, by network id. */
    public synchronized Map<UniId, GlobalNetwork> getNetworksForUser(UniId userId) {
        Map<UniId, GlobalNetwork> result = new LinkedHashMap<>();
        for (GlobalNetwork network : networkMap.values()) {
            if (network.getOwnerId().equals(userId)) result.put(network.getLocalId(), network);
        }
        return result;
    }

    public Map<UniId, GlobalNetwork> getLocalUserNetworks() {
        return getNetworksForUser(CoreData.getInstance().account.getUserId());
    }

    /** Networks of the given home: those using it as their group, or all of them for no home. */
    public synchronized Map<UniId, GlobalNetwork> getNetworks(UniId homeId) {
        Map<UniId, GlobalNetwork> result = new LinkedHashMap<>();
        for (GlobalNetwork network : networkMap.values()) {
            if (homeId == null || !homeId.isNonZero() || homeId.equals(network.getHomeId()))
                result.put(network.getLocalId(), network);
        }
        return result;
    }

    /** The saved records of the given owner, e.g. UniId.STAMP_ID for networks made while logged out. */
    public List<NetworkConfig.DeviceRecord> findConfigs(UniId ownerId) {
        return getNetworkConfigStore().findByPair(ownerId, null, null);
    }

    /** Saves the record, makes (or replaces) its GlobalNetwork and hands its events to CoreData. */
    public GlobalNetwork restoreNetwork(NetworkConfig.DeviceRecord record) {
        if (record == null) return null;
        getNetworkConfigStore().link(record.ownerId, record.networkId, record);
        GlobalNetwork network = new GlobalNetwork(record);
        GlobalNetwork old;
        synchronized (this) {
            old = networkMap.put(record.networkId, network);
            if (old != null && old == currentNetwork) currentNetwork = network;
        }
        if (currentNetwork == network) hearComms(old, network);
        CoreData.getInstance().attach(network);
        if (old != null) {
            network.networkDispatcher.onNetworkReplaced(old, network);
        } else {
            network.networkDispatcher.onNetworkAdded(network);
        }
        return network;
    }

    /** Makes the network current; false when it is not one of the known networks. */
    public boolean switchTo(GlobalNetwork network, boolean force) {
        GlobalNetwork old;
        synchronized (this) {
            if (network == null || (network = networkMap.get(network.getLocalId())) == null) return false;
            if (network == currentNetwork && !force) return true;
            old = currentNetwork;
            currentNetwork = network;
        }
        hearComms(old, network);
        // Listeners that follow the current network (the heartbeat, the screens) get old -> new.
        network.networkDispatcher.onNetworkReplaced(old, network);
        network.networkDispatcher.onNetworkUpdated(network);
        return true;
    }

    /** The current network hears the comm layer: lans and device reports, lan states, frames (none for null). */
    private static void hearComms(GlobalNetwork old, GlobalNetwork network) {
        AddrToSvrMapper comms = CoreData.getInstance().comms;
        if (old != null) {
            comms.commEvents.remove(old.commCallback);
            comms.commListeners.remove(old.addrListener);
            comms.removeListener(old.devListener);
        }
        if (network == null) return;
        comms.commEvents.add(network.commCallback);
        comms.commListeners.add(network.addrListener);
        comms.addListener(network.devListener);
    }

    /** On a change of user: every network leaves memory and none is current; their saved records stay. */
    public void unloadNetworks() {
        List<GlobalNetwork> networks;
        GlobalNetwork current;
        synchronized (this) {
            networks = new ArrayList<>(networkMap.values());
            current = currentNetwork;
            networkMap.clear();
            currentNetwork = null;
        }
        if (current != null) hearComms(current, null);
        for (GlobalNetwork network : networks) network.onStop(false);
    }

    public void selectNetwork(GlobalNetwork network) {
        switchTo(network, false);
    }

    public void createNetwork(String name, ProcCodes.ResultCallback<GlobalNetwork> callback) {
        createNetwork(name, null, callback);
    }

    /**
     * Creates a network: on the cloud for a signed-in user, only on this phone for the local-only
     * user (UniId.STAMP_ID), whose networks never leave the device.
     */
    public void createNetwork(String name, String labels, ProcCodes.ResultCallback<GlobalNetwork> callback) {
        UniId userId = CoreData.getInstance().account.getUserId();
        if (UniId.STAMP_ID.equals(userId)) {
            NetworkConfig.DeviceRecord record = new NetworkConfig.DeviceRecord(userId);
            record.name = name;
            record.labels = labels == null ? "" : labels;
            record.setNetworkId(record.networkId);
            GlobalNetwork network = restoreNetwork(record);
            // No cloud sync will bring the default items (the whole-network group, short id 0).
            network.initDefaultItems();
            if (callback != null) callback.onResult(ProcCodes.SUCC, "Created locally.", network);
            return;
        }
        CreateNetworkRequest request = new CreateNetworkRequest(name, labels);
        request.push((code, reason, req, response) -> {
            GlobalNetwork network = null;
            if (code == ErrorCodes.CommonCodes.ok && response != null && response.code == ErrorCodes.CommonCodes.ok
                    && request.createdNetwork != null) {
                network = restoreNetwork(request.createdNetwork);
                // as a sync does: the cloud's members give the creator's owner role, with the user's info
                CoreData.getInstance().syncManager.syncNetworkUsers(network.getLocalId(), network.getNetworkName(), true);
                network = getNetwork(network.getLocalId());
            } else if (code == ErrorCodes.CommonCodes.ok) {
                code = response != null ? response.code : ProcCodes.INTERNAL_ERROR;
                reason = response != null ? response.reason : reason;
            }
            if (callback != null) callback.onResult(network != null ? ProcCodes.SUCC : code, reason, network);
        });
    }

    /**
     * Puts a network that so far lives only on this phone onto the cloud: the network itself with
     * its keys first, then all its records as transactions.
     */
    public void uploadNetwork(UniId networkId, ProcCodes.ResultCallback<GlobalNetwork> callback) {
        GlobalNetwork known = getNetwork(networkId);
        // once a user has logged in, a network made as the local user is only its saved record
        if (known == null)
            for (NetworkConfig.DeviceRecord record : findConfigs(UniId.STAMP_ID))
                if (record.networkId.equals(networkId)) known = new GlobalNetwork(record);
        GlobalNetwork network = known;
        if (network == null) {
            if (callback != null) callback.onResult(ProcCodes.NOT_EXIST, "No such network: " + networkId, null);
            return;
        }
        List<NetSyncTrans> packets = network.buildSyncPackets();
        CreateNetworkRequest head = (CreateNetworkRequest) packets.get(0);
        head.push((code, reason, req, response) -> {
            boolean ok = code == ErrorCodes.CommonCodes.ok && response != null && response.code == ErrorCodes.CommonCodes.ok;
            if (!ok || head.createdNetwork == null) {
                if (callback != null) callback.onResult(ok ? ProcCodes.INTERNAL_ERROR : code, reason, null);
                return;
            }
            // The cloud's copy keeps the network's id: the next sync of the user's networks brings it here, once
            // the caller has dropped the local copy (deleteNetwork of a local network stays on this phone).
            List<NetSyncTrans> rest = new ArrayList<>(packets.subList(1, packets.size()));
            pushInOrder(rest, network, callback);
        });
    }

    private void pushInOrder(List<NetSyncTrans> packets, GlobalNetwork network, ProcCodes.ResultCallback<GlobalNetwork> callback) {
        if (packets.isEmpty()) {
            if (callback != null) callback.onResult(ProcCodes.SUCC, "Uploaded.", network);
            return;
        }
        NetSyncTrans next = packets.remove(0);
        next.push((code, reason, req, response) -> {
            boolean ok = code == ErrorCodes.CommonCodes.ok && response != null && response.code == ErrorCodes.CommonCodes.ok;
            if (!ok) {
                if (callback != null) callback.onResult(response != null && code == ErrorCodes.CommonCodes.ok ? response.code : code,
                        response != null ? response.reason : reason, null);
                return;
            }
            pushInOrder(packets, network, callback);
        });
    }

    public void syncNetwork(UniId networkId, String name, boolean wait) {
        CoreData.getInstance().syncManager.syncNetworkPartsNow(networkId, name, wait);
    }

    /** Deletes the network on the cloud (for a signed-in owner) and then here. */
    public void deleteNetwork(UniId networkId, ProcCodes.ResultCallback<GlobalNetwork> callback) {
        GlobalNetwork network = getNetwork(networkId);
        if (network == null || UniId.STAMP_ID.equals(network.getOwnerId())) {
            removeLocalNetwork(networkId, callback);
            return;
        }
        new DeleteNetworkRequest(networkId).push((code, reason, req, response) -> {
            boolean ok = code == ErrorCodes.CommonCodes.ok && response != null && response.code == ErrorCodes.CommonCodes.ok;
            if (ok) removeNetworkOf(network);
            if (callback != null) callback.onResult(ok ? ProcCodes.SUCC : (response != null ? response.code : code),
                    response != null ? response.reason : reason, network);
        });
    }

    /** Leaves a network shared with this user: the user is removed from its members, then it is dropped here; the owner's quit deletes it. */
    public void quitNetwork(GlobalNetwork network, ProcCodes.ResultCallback<GlobalNetwork> callback) {
        if (network == null) {
            if (callback != null) callback.onResult(ProcCodes.NOT_EXIST, "No network.", null);
            return;
        }
        if (network.isOwner()) {
            deleteNetwork(network.getLocalId(), callback);
            return;
        }
        DeleteUserTrans leave = new DeleteUserTrans(network, CoreData.getInstance().account.getUserId());
        CoreData.getInstance().syncManager.submitTransaction(leave, (trans, code, reason) -> {
            if (code == ErrorCodes.CommonCodes.ok) removeNetworkOf(network);
            if (callback != null) callback.onResult(code == ErrorCodes.CommonCodes.ok ? ProcCodes.SUCC : code, reason, network);
        });
    }

    /** Gives a member of the network another role, or removes the member for "network.user.role.quit". */
    public void updateRole(GlobalNetwork network, UniId userId, String role, ProcCodes.ResultCallback<UniId> callback) {
        NetworkRequest trans = role.equals("network.user.role.quit") ? new DeleteUserTrans(network, userId)
                : new SetUserPermissionsTrans(network, new NetworkConfig.DeviceRootConfig.UserRole(userId, network.getLocalId(), role), true);
        CoreData.getInstance().syncManager.submitTransaction(trans, (t, code, reason) -> {
            // The cloud took it: the member's role changes (or the member goes) here too, as a synced one does.
            if (code == ErrorCodes.CommonCodes.ok) network.applyUpdate(trans);
            callback.onResult(code == ErrorCodes.CommonCodes.ok ? ProcCodes.SUCC : code, reason, network.getLocalId());
        });
    }

    /** Drops the network and its saved record from this phone only. */
    public void removeLocalNetwork(UniId networkId, ProcCodes.ResultCallback<GlobalNetwork> callback) {
        GlobalNetwork network = getNetwork(networkId);
        if (network != null) {
            removeNetworkOf(network);
        } else {
            for (NetworkConfig.DeviceRecord record : getNetworkConfigStore().findByPair(null, networkId, null)) {
                getNetworkConfigStore().unlink(record.ownerId, record.networkId);
            }
        }
        if (callback != null) callback.onResult(ProcCodes.SUCC, "Removed.", network);
    }

    public void removeNetworkOf(GlobalNetwork network) {
        if (network == null) return;
        boolean wasCurrent;
        synchronized (this) {
            networkMap.remove(network.getLocalId());
            wasCurrent = currentNetwork == network;
            if (wasCurrent) currentNetwork = null;
        }
        if (wasCurrent) hearComms(network, null);
        getNetworkConfigStore().unlink(network.getOwnerId(), network.getLocalId());
        network.onStop(false);
    }

    /** Removes every network of the given user from this phone. */
    public void clearUserNetworks(UniId userId) {
        for (GlobalNetwork network : getNetworksForUser(userId).values()) removeNetworkOf(network);
    }

    /** Clears the network's records and fetches them again from the cloud. */
    public void resetNetwork(GlobalNetwork network, ProcCodes.ResultCallback<GlobalNetwork> callback) {
        if (network == null) {
            if (callback != null) callback.onResult(ProcCodes.NOT_EXIST, "No network.", null);
            return;
        }
        network.config.reset();
        TaskPool.getSerialPool().post(() -> {
            CoreData.getInstance().syncManager.syncNetworkPartsNow(network.getLocalId(), network.getNetworkName(), true);
            if (callback != null) callback.onResult(ProcCodes.SUCC, "Reset.", getNetwork(network.getLocalId()));
        });
    }

    /** The first known network of the current user with the given name. */
    public void findNetworkByName(String name, ProcCodes.ResultCallback<GlobalNetwork> callback) {
        for (GlobalNetwork network : getLocalUserNetworks().values()) {
            if (network.getNetworkName().equals(name)) {
                callback.onResult(ProcCodes.SUCC, "Found.", network);
                return;
            }
        }
        callback.onResult(ProcCodes.NOT_EXIST, "No network named " + name, null);
    }

    /** A user asks to join the network: the app's core listeners decide (MainActivity shows it). */
    public void addJoinRequest(GlobalNetwork network, UserProfile joiner, PermissionTable permissions,
                               long createUtc, long validityMs) {
        CoreData.getInstance().stateListeners.forEach(l -> l.onJoinRequest(network, joiner, permissions, createUtc, validityMs));
    }

    /** Reloads the current user's network list from the cloud. */
    public void refresh(boolean force) {
        TaskPool.getSerialPool().post(() -> CoreData.getInstance().syncManager.reloadNetworks(force));
    }

    /** The request that reads the network's base info from the cloud. */
    public HttpApiPool.ApiRequest buildRequest(UniId networkId) {
        return new NetworkBaseInfoRequest(networkId, null).buildRequest();
    }
}
