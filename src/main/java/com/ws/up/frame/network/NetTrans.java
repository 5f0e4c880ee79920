/*
 * Defines transactions that change a network's stored setup and, where needed, the devices
 * themselves. They cover devices, units, groups, group slots, tags, scenes, scene items and
 * long-running queries. Each subclass checks its inputs in the constructor and is bound to a
 * GlobalNetwork through setNetworkListener. Its execute() then works against that network and ends
 * in notifyResult, which tells the network's event sink first and the error listener second. Many
 * execute methods finish inside a device or network callback, so the result can arrive after
 * execute returns. eventType and opType are indices into two name tables that describe() prints.
 */
package com.ws.up.frame.network;

import com.ws.up.base.comm.BaseLowInfo;
import com.ws.up.base.comm.CommAddr;
import com.ws.up.base.comm.DeviceLowInfo;
import com.ws.up.base.comm.CommLan;
import com.ws.up.base.protocol.BaseProt;
import com.ws.up.base.protocol.ExtTag;
import com.ws.up.base.protocol.ShortTag;
import com.ws.up.base.protocol.TlvMap;
import com.ws.up.frame.ApiRequestHelper;
import com.ws.up.frame.ProcCodes;
import com.ws.up.frame.ErrorCodeNames;
import com.ws.up.frame.TransRecord;
import com.ws.up.frame.TransactionQueue;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.actions.ActionBase;
import com.ws.up.frame.actions.OnOffContext;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.frame.dispatch.MessageProcessor;
import com.ws.up.ui.config.ConfigStrings;
import com.ws.utils.ErrorCodes;
import com.ws.utils.UnsignedConversions;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Global Network Manager Transaction
 */

abstract public class NetTrans extends TransRecord {

    /**
     * Index into EVENT_NAMES, read only by describe(); every subclass constructor overwrites the
     * -1 default with an in-range value.
     */
    public int eventType = -1;
    /**
     * Index into OP_TYPE_NAMES: 0 Add, 1 Del, 2 Modi. TransGroupItemAdd also branches on it when
     * it computes the slot flags.
     */
    public int opType = -1;
    /**
     * Only printed by describe(). Subclasses here pass -1, 0 or 1, and nothing in this class
     * branches on it.
     */
    public int opField = -1;
    /**
     * Position matters: entry i is the label for eventType i, so eventType 8 prints "Scene" and
     * eventType 3 prints "GroupItem".
     */
    static private final String EVENT_NAMES[] = { "Device", "Lan", "Group",
            "GroupItem", "Timer", "Share", "Tag", "TagItem", "Scene", "SceneItem" };
    static private final String OP_TYPE_NAMES[] = { "Add", "Del", "Modi" };

    /**
     * Notified first by notifyResult. Setting it also binds network, so the two are always set
     * together.
     */
    protected GlobalNetwork.EventSink networkListener;
    /**
     * Notified second by notifyResult, and may stay null.
     */
    protected TransactionQueue.ErrorListener<NetTrans> listener;
    /**
     * Dereferenced by almost every execute() without a null check, so setNetworkListener must run
     * before execute().
     */
    protected GlobalNetwork network;

    static {
        // Guards the table sizes when the class loads. If an entry is added to either table
        // without changing these counts, the throw makes the class fail to initialize on first
        // use.
        if (10 != EVENT_NAMES.length || 3 != OP_TYPE_NAMES.length) {
            throw new IllegalArgumentException(
                    "Please ensure MAX_TRANS == transStr.length, MAX_SUBTYPE == subTypeStr.length.");
        }
    }

    /**
     * Stores the three indices without range checks. An out-of-range eventType or opType only
     * fails later, with an array index exception inside describe().
     */
    public NetTrans(int eventType, int opType, int opField) {
        new LinkedList<>();
        this.eventType = eventType;
        this.opType = opType;
        this.opField = opField;
    }

    @Override
    public String describe() {
        // Example: TransGroupDel passes (2, 1, -1), so this appends ", event:Group, opType:Del,
        // opField:-1" to the base description.
        return super.describe() + ", event:" + EVENT_NAMES[eventType] + ", opType:" + OP_TYPE_NAMES[opType] + ", opField:" + opField;
    }

    /**
     * Set the network listener so that we can be notified once transaction is done.
     * <br/>NOTE: The notifying callback happen-before {@link #setListener(TransactionQueue.ErrorListener)}
     */
    public NetTrans setNetworkListener(GlobalNetwork.EventSink l) {
        // l must be non-null because its network is read at once. A sink whose getGlobalNetwork()
        // returns null makes bindNetwork throw IllegalArgumentException, and the sink has already
        // been stored by then.
        networkListener = l;

        //For this listener is not null, then we must keep a valid network
        bindNetwork(l.getGlobalNetwork());
        return this;
    }

    /**
     * Set the error listener so that we can know whether this transaction is succ/failed.
     * <br/>NOTE: The notifying callback happen-after {@link #setNetworkListener(GlobalNetwork.EventSink)}
     */
    public NetTrans setListener(TransactionQueue.ErrorListener<NetTrans> l) {
        // Returns this, so the call can be chained after setNetworkListener.
        listener = l;
        return this;
    }

    public synchronized void notifyResult(int errorCode) {
        // Picks the reason text from the code and calls the two-argument overload virtually, so a
        // subclass override such as TransDeviceAdd's also runs for one-argument calls.
        notifyResult(errorCode, errorCode == ProcCodes.SUCC ? "SUCC" : "Failed...");
    }

    /**
     * Synchronized on the transaction, so a device callback and the calling thread cannot
     * interleave their reports. Each listener call is wrapped separately, so an exception in the
     * sink still lets the error listener run, and neither exception reaches the caller. Every call
     * notifies both listeners again.
     */
    public synchronized void notifyResult(int errorCode, String reason) {
        try{
            if (networkListener != null) {
                networkListener.finishTrans(this, errorCode, reason);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        try {
            if (listener != null) {
                listener.onError(this, errorCode, reason);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Rejecting null here is what lets execute() bodies use network without checking it.
     */
    void bindNetwork(GlobalNetwork network) {
        if (null == network) {
            throw new IllegalArgumentException("Please Bind a non-null GlobalNetwork for NetTrans!");
        }
        this.network = network;
    }

    /**
     * Returns the same field as getErrorListener.
     */
    public TransactionQueue.ErrorListener<NetTrans> getListener() {
        return listener;
    }

    /**
     * Runs with network already bound. Each path must end in notifyResult, either directly or from
     * an asynchronous callback, or the listeners never hear about the transaction.
     */
    abstract void execute();

    public TransactionQueue.ErrorListener<NetTrans> getErrorListener() {
        return listener;
    }

    /**
     * Add the device into network
     */
    public static class TransDeviceAdd extends NetTrans {

        /**
         * The configuration being joined. The moveFrom constructors overwrite its shortId and name
         * in place.
         */
        public NetworkConfig.DeviceBaseConfig devConf;
        /**
         * The configuration being replaced: either the moveFrom argument or, when that is null,
         * whatever the network already holds under devConf.devId, looked up in execute().
         */
        public NetworkConfig.DeviceBaseConfig oldConf;
        public DeviceLowInfo lowInfo;
        /**
         * Passed to addConnection as its last argument. The type/name constructor keeps the
         * default true, and the other constructors set it from pull.
         */
        private boolean forceJoin = true;

        /**
         * Builds devConf through inNetwork instead of receiving one. lowInfo stays null on this
         * path, so onNetAccessResult never matches. The timeout is also not set to 35 s here, and
         * inNetwork is not bound, so setNetworkListener is still required.
         */
        public TransDeviceAdd(int type, String name, Map<String, Object> prop, NetworkConfig.DeviceBaseConfig moveFrom, GlobalNetwork inNetwork) {
            super(0, 0, -1);
            if (!NetworkConfig.DeviceTypes.isRegistered(type) || name == null || inNetwork == null)
                throw new IllegalArgumentException("Please init TransDeviceAdd with valid type, name, inNetwork!");

            // moveFrom is only forwarded to createConnConfigFrom here and is not kept in oldConf.
            devConf = inNetwork.createConnConfigFrom(type, name, prop, moveFrom);
        }

        public TransDeviceAdd(NetworkConfig.DeviceBaseConfig devConf, DeviceLowInfo lowInfo) {
            this(devConf, lowInfo, null);
        }

        public TransDeviceAdd(NetworkConfig.DeviceBaseConfig devConf, DeviceLowInfo lowInfo, NetworkConfig.DeviceBaseConfig moveFrom) {
            // pull is true only for a real device that has no short id yet and is not being moved.
            // Example: shortId -1, not virtual, moveFrom null gives true; shortId 5 gives false.
            this(devConf, lowInfo, moveFrom, devConf.shortId < 0 && !devConf.isSubDevice() && moveFrom == null);
        }

        public TransDeviceAdd(NetworkConfig.DeviceBaseConfig devConf, DeviceLowInfo lowInfo, NetworkConfig.DeviceBaseConfig moveFrom, boolean pull) {
            super(0, 0, -1);
            if (devConf == null || lowInfo == null)
                throw new IllegalArgumentException("Please init TransDeviceAdd with non-null devConf and lowInfo!");

            this.devConf = devConf;
            this.lowInfo = lowInfo;
            // Sets the inherited timeout to 35000 ms for this constructor path only.
            this.timeoutMillis = 35000L;
            forceJoin = pull;
            oldConf = moveFrom;

            // A moved device keeps the old config's short id and name. This writes into the
            // caller's devConf object.
            if (oldConf != null) {
                this.devConf.shortId = oldConf.shortId;
                this.devConf.deviceName = oldConf.deviceName;
            }
        }

        @Override
        public String describe() {
            return super.describe() + ", devConf:" + devConf + ", lowInfo:" + lowInfo;
        }

        @Override
        public synchronized void notifyResult(int errorCode, String reason) {
            // Listeners are told first; the network bookkeeping below runs after them.
            super.notifyResult(errorCode, reason);
            // On success the device's joining flag is cleared through markJoining(id, false).
            if (ErrorCodes.CommonCodes.ok == errorCode)
                network.removeStatus(devConf.devId);

            // On any non-success code, a non-virtual config is handed to enqueueConfig. Virtual
            // configs are never enqueued.
            if (errorCode != ErrorCodes.CommonCodes.ok) {
                if (null != network && null != devConf) {
                    if (!devConf.isSubDevice())
                        network.enqueueConfig(devConf);
                }
            }
        }

        public void onNetAccessResult(BaseLowInfo info, boolean isSucc) {
            // Ties a network-access result to this transaction by comparing lowInfo uids, so
            // results for other devices are ignored. info and info.lowInfo must be non-null.
            if (lowInfo != null && devConf != null && info.lowInfo.devId.equals(lowInfo.devId))
                notifyResult(isSucc ? ErrorCodes.CommonCodes.ok : ErrorCodes.DeviceCodes.invalidNetworkInfo,
                        "NetAccess operation " + (isSucc ? "succ!" : "failed..."));
        }

        @Override
        void execute() {
            //Check if this device can be added to this network
            if (!network.getLocalId().equals(devConf.networkId)) {
                // A config whose networkId differs from the bound network's local id is rejected
                // before prepareJoin or any other state change.
                notifyResult(ErrorCodes.CommunicationCodes.networkMismatch, "Cannot add a device to the network not inside...");
                return;
            }

            // prepareJoin runs before the old-config lookup and the removal of old group members.
            network.touchTimestamp(devConf.devId);

            // Without an explicit moveFrom, an existing config with the same id is treated as the
            // one being replaced.
            if (null == oldConf) {
                oldConf = network.getConfigOrLocal(devConf.devId);
            }

            //Delete the old device and its group members
            if (null != oldConf) {
                // Collects the old device's group members without the device itself.
                // isGroupAllowed is called for each member first and for the old device last, and
                // only that last call decides the CLEAR_FAIL report.
                Set<UniId> devSet = new HashSet<>();

                UniId devId = oldConf.devId;
                devSet.addAll(network.getGroupMembers(devId));
                devSet.remove(devId);

                for (UniId id : devSet) {
                    network.isGroupAllowed(id);
                }

                if (!network.isGroupAllowed(devId)) {
                    notifyResult(ErrorCodes.StorageCodes.clearFailed, "Remove old device failed...");
                    return;
                }
            }

            // For a real device that starts joining, no result is reported here. onNetAccessResult
            // is the path in this class that later reports SUCC or NET_ACCESS_FAILED.
            if (!network.addConnection(devConf, lowInfo, forceJoin)) {
                notifyResult(ErrorCodes.DeviceCodes.deviceJoinFailed, "Start join device failed...");
            }
            else if (devConf.isSubDevice()) {
                // A virtual device has no access step, so a successful addConnection completes the
                // transaction at once.
                notifyResult(ErrorCodes.CommonCodes.ok, "NetAccess virtual device succ!");
            }
        }
    }

    /**
     * Remove the device from network
     */
    public static class TransDeviceDel extends NetTrans {

        /**
         * When true, session-deletion failures and a missing device object count as success, and
         * the config is passed to enqueueConfig in removeTree.
         */
        public boolean forceDelete = false;
        public UniId devId;

        public TransDeviceDel(UniId devId) {
            this(devId, false);
        }

        /**
         * eventType 0 and opType 1 label this transaction Device/Del in describe().
         */
        public TransDeviceDel(UniId devId, boolean forceDelete) {
            super(0, 1, -1);
            if (null == devId)
                throw new IllegalArgumentException("Please init TransDeviceDel with non-null devId!");

            this.devId = devId;
            this.forceDelete = forceDelete;
        }

        /**
         * Reports exactly one status through callback. No config gives SUCC. A config with a
         * device gives the deleteSession outcome, with failures turned into SUCC when forceDelete
         * is set. A config without a device gives SUCC if forceDelete is set and
         * COMMUNICATION_FAILED otherwise.
         */
        private void removeSession(UniId id, ProcCodes.StatusCallback callback) {
            NetworkConfig.DeviceBaseConfig conf = network.getConfigOrLocal(id);
            if (conf != null) {
                BaseDevice device = network.getDeviceOf(id);
                // deleteSession completes asynchronously, so the callback can run after
                // removeSession has returned.
                if (device != null)
                    device.deleteSession((status, reason)->{
                        if (status != ErrorCodes.CommonCodes.ok && !forceDelete)
                            callback.onStatus(status, "Delete session failed...");
                        else
                            callback.onStatus(ErrorCodes.CommonCodes.ok, "Delete done!");
                    });
                else if (forceDelete)
                    callback.onStatus(ErrorCodes.CommonCodes.ok, "ForceDelete done!");
                else
                    callback.onStatus(ErrorCodes.CommunicationCodes.deviceCommFailed, "GetDevice() returns null");
            }
            else
                callback.onStatus(ErrorCodes.CommonCodes.ok, "Device not exist, return true.");
        }

        /**
         * Fans removeSession out over the device and its group members and joins the callbacks.
         * The first success triggers the final cleanup; if all fail, the last failure is reported.
         * The member set is built from the devId field, not from conf.devId.
         */
        private void removeTree(NetworkConfig.DeviceBaseConfig conf) {
            if (conf != null) {
                // Only forced deletes enqueue the config, and this happens before any session is
                // removed.
                if (forceDelete)
                    network.enqueueConfig(conf);

                //Traverse all the devices from current id
                final Set<UniId> devSet = new HashSet<>(network.getGroupMembers(devId));
                // The device itself is added after its group members, so the target is always part
                // of the fan-out even with no members.
                devSet.add(devId);
                // Tracks which ids still owe a callback. Each callback removes its own id, and an
                // empty set means every session has answered.
                final Set<UniId> cloned = new HashSet<>(devSet);

                // Final cleanup. It adds the children of every collected id, then calls
                // isGroupAllowed for each id and, for a device with role 2, clears routes before
                // reporting SUCC.
                Runnable deleteFinish = ()-> {
                    //Also collect the children of every device to delete
                    Set<UniId> morePendings = new HashSet<>(devSet);
                    // Iterates a copy because devSet grows inside the loop, which would throw
                    // ConcurrentModificationException on the set itself. Children are therefore
                    // collected one level deep only.
                    for (UniId id : morePendings) {
                        for (NetworkConfig.DeviceBaseConfig child : network.getChildren(id)) {
                            if (child != null)
                                devSet.add(child.devId);
                        }
                    }

                    // The isGroupAllowed results are not read here, and cleanup reports SUCC
                    // either way.
                    for (UniId id : devSet) {
                        network.isGroupAllowed(id);
                    }

                    //Role 2: joiner
                    if (devSet.size() > 0)
                        if (conf.role == 2)
                            network.clearRoutes();

                    // The one-argument overload supplies the reason text.
                    notifyResult(ErrorCodes.CommonCodes.ok);
                };

                // hasSway is set once any session deletion succeeds. isFinished makes the success
                // path run deleteFinish at most once.
                final AtomicBoolean hasSway = new AtomicBoolean(false);
                final AtomicBoolean isFinished = new AtomicBoolean(false);
                // Collects one "{ devId, errCode, reason }," fragment per failed device, used as
                // the reason when every device fails.
                final UnsignedConversions.ObjectRef<String> reasons = new UnsignedConversions.ObjectRef<>("");

                for (final UniId targetId : devSet) {
                    // Example with A, B, C. A fails: its reason is recorded and nothing is
                    // reported. B succeeds: isFinished is set and deleteFinish runs. C's later
                    // callback sees isFinished and does nothing. If all three fail without
                    // forceDelete, the last callback reports its own status with all three
                    // reasons.
                    ProcCodes.StatusCallback callback = new StatusCallback(this, hasSway, targetId, reasons, cloned, isFinished, deleteFinish);

                    // Callbacks may arrive before this loop ends if removeSession answers
                    // synchronously, for example when the config or device is missing.
                    removeSession(targetId, callback);
                }
            }
            else {
                // Deleting an unknown device counts as success.
                notifyResult(ErrorCodes.CommonCodes.ok, "Device not exist, return true.");
            }
        }

        /** One session's answer in removeTree (StatusCallback). */
        void handleStatus(AtomicBoolean hasSway, UniId targetId, UnsignedConversions.ObjectRef<String> reasons, Set<UniId> cloned,
                          AtomicBoolean isFinished, Runnable deleteFinish, int status, String reason) {
            if (status == ErrorCodes.CommonCodes.ok)
                hasSway.set(true);
            else
                reasons.value += "{ devId: " + targetId + ", errCode: " + status + ", reason: " + reason + "},";

            // The id is removed before the checks, so the last callback sees an empty
            // set.
            cloned.remove(targetId);
            // Once finished, further callbacks only update hasSway, reasons and
            // cloned.
            if (!isFinished.get()) {
                if (hasSway.get()) {
                    isFinished.set(true);
                    deleteFinish.run();
                }
                else if (cloned.size() == 0) {
                    if (forceDelete)
                        deleteFinish.run();
                    else
                        notifyResult(status, reasons.value);
                }
            }
        }

        /**
         * Removes a unit through its parent. The parent must have a device object with role 3; the
         * unit slot is reset on that device first, and the unit's config tree is removed only
         * after the device confirms.
         */
        private void removeUnit(NetworkConfig.DeviceBaseConfig conf) {
            UniId parentId = conf.getParentId();
            int unitIndex = conf.getUnitIndex();
            // Only the parent id is checked here; unitIndex is passed on to modifyUnit as read.
            if (parentId == null) {
                notifyResult(ErrorCodes.DeviceCodes.deviceParamsWrong, "parentId == null || unitIndex < 0");
                return;
            }

            // The parent needs a live device object, not just a config, because the unit is
            // changed over that device.
            BaseDevice hostDevice = network.getDeviceOf(parentId);
            if (hostDevice == null) {
                notifyResult(ErrorCodes.DeviceCodes.associatedDeviceNotExist, "Faile because parent device not exist");
                return;
            }

            //Role 3: slave
            if (hostDevice.getProtocolType() == 3) {
                // removeTree runs from inside this callback, so its own asynchronous fan-out
                // starts only after the parent has accepted the change.
                MessageProcessor.ActResult callback = new MessageProcessor.ActResult() {
                    @Override
                    public void setResult(int result) {
                        if (result == ErrorCodes.CommonCodes.ok) {
                            removeTree(conf);
                        }
                        else {
                            notifyResult(result, "PROTOCOL_FAIL:Modify device protocol failed.");
                        }
                    }
                };

                // The first argument is where TransUnitModify passes the new unit's shortId; here
                // it is 0xFFFF, at the unit's own index.
                hostDevice.sendSetting((0xFFFF), unitIndex, callback);
            } else {
                notifyResult(ErrorCodes.DeviceCodes.deviceParamsWrong, "Failed to delete unit device because parent role is not slave");
            }
        }

        /**
         * Handles configs marked as pre-added. It returns true whenever it has reported a result,
         * so execute() stops. It reports SUCC if getConfigAndFetch returns a config and CLEAR_FAIL
         * if it returns null.
         */
        private boolean removePreAdd() {
            // getConfigAndMark is always called first, even when the config turns out not to be
            // pre-added and false is returned.
            NetworkConfig.DeviceBaseConfig conf = network.getConfigAndMark(devId);
            if (conf != null && conf.isLoaded()) {

                conf = network.getConfigAndFetch(devId);
                if (conf != null)
                    notifyResult(ErrorCodes.CommonCodes.ok, "Remove pre add device success");
                else
                    notifyResult(ErrorCodes.StorageCodes.clearFailed, "Failed to delete from database");

                return true;
            }

            return false;
        }

        @Override
        public String describe() {
            return super.describe() + ", devId:" + devId + ", forceDelete:" + forceDelete;
        }

        @Override
        void execute() {

            // Order of cases: pre-added configs first, then units through their parent, then
            // everything else, including unknown ids with a null config, through removeTree.
            if (removePreAdd())
                return;

            NetworkConfig.DeviceBaseConfig conf = network.getConfigOrLocal(devId);
            if (conf != null && conf.hasUnitIndex()) {
                removeUnit(conf);
            }
            else {
                removeTree(conf);
            }
        }
    }

    public static class TransDeviceModify extends NetTrans {
        public UniId devId;
        public String newName;
        public Long newIcon;
        /**
         * Starts as an empty map, but the name/icon/props constructor replaces it with the
         * caller's map, which may be null. keys stays an empty set in that case.
         */
        public Map<String, Object> props = new HashMap<>();
        public Set<String> keys = new HashSet<>();
        /**
         * When true, updateDeviceConfAsync is used and its callback reports. The default uses the
         * synchronous updateDeviceConf and reports on return.
         */
        public boolean async = false;

        /**
         * eventType 0 and opType 2 label this Device/Modi. The property object is flattened with
         * toMap and copied; name and icon stay null.
         */
        public TransDeviceModify(UniId devId, NetworkConfig.CommProperty propRaw) {
            super(0, 2, 0);
            if (devId == null || propRaw == null) {
                throw new IllegalArgumentException("Please init TransDeviceModify with non-null devId & propRaw!");
            }

            this.devId = devId;
            this.props.putAll(propRaw.getJsonMap());
        }

        public TransDeviceModify(UniId devId, String newName, Long newIcon) {
            this(devId, newName, newIcon, null);
        }

        public TransDeviceModify(UniId devId, String newName, Long newIcon, Map<String,Object> props) {
            super(0, 2, 0);
            // Needs devId plus at least one of a name, an icon or a non-empty props map.
            if (devId == null || (newName == null && newIcon == null && (props == null || props.size() == 0))) {
                throw new IllegalArgumentException("Please init TransDeviceRename with non-null devId & newName/custIcon!");
            }

            this.devId = devId;
            this.newName = newName;
            this.newIcon = newIcon;
            this.props = props;
        }

        public TransDeviceModify(UniId devId, Map<String, Object> props) {
            this(devId, props, null);
        }

        public TransDeviceModify(UniId devId, Map<String, Object> props, Set<String> keys) {
            super(0, 2, 0);
            // && binds tighter than ||, so this rejects a null devId or the case where both props
            // and keys are null or empty. A keys-only or props-only call passes.
            if (devId == null || (props == null || props.size() == 0) && (keys == null || keys.size() == 0)) {
                throw new IllegalArgumentException("Please init TransDeviceRename with non-null devId & prop!");
            }

            this.devId = devId;
            // Copied into this object's own collections, so later changes to the caller's map or
            // set are not seen.
            if (props != null)
                this.props.putAll(props);
            if (keys != null)
                this.keys.addAll(keys);
        }

        @Override
        public String describe() {
            return super.describe() + ", devId:" + devId + ", newName:" + newName;
        }

        @Override
        void execute() {
            // Returns SUCC without reading or writing the device config. The check looks at name,
            // icon, props and keys.
            if (newName == null && newIcon == null && (props==null || props.size() == 0) && (keys == null || keys.size() == 0)) {
                notifyResult(ErrorCodes.CommonCodes.ok);
                return;
            }

            // getConfigOrLocal returns the config object itself, and the next steps change it in
            // memory before the store is asked to save.
            NetworkConfig.DeviceBaseConfig conf = network.getConfigOrLocal(devId);
            if (conf != null) {

                ApiRequestHelper.ParamsBuilder paramsBuilder = new ApiRequestHelper.ParamsBuilder();
                String oldName = conf.deviceName;

                //Rename
                if (newName != null) {
                    // The new name is set on the in-memory config and also put in paramsBuilder,
                    // so updateDeviceConf receives it next to props and keys.
                    conf.deviceName = newName;
                    paramsBuilder.put("name", (Object) newName);
                }

                // The icon follows the same two-step path as the name: set in memory, then added
                // to the parameters.
                if (newIcon != null) {
                    conf.custIcon = newIcon;
                    paramsBuilder.put("custIcon", newIcon);
                }

                // The async callback forwards the store's own error code and reason unchanged.
                if (async)
                    network.updateProperties(devId, paramsBuilder, props, keys, (req, errCode, reason)-> {
                       notifyResult(errCode, reason);
                    });
                else if (network.saveWithPropsAndKeys(devId, paramsBuilder, props, keys))
                    notifyResult(ErrorCodes.CommonCodes.ok);
                else
                    notifyResult(ErrorCodes.StorageCodes.saveFailed, "UpdateDeviceConf() failed...");

            }
            else {
                notifyResult(ErrorCodes.DeviceCodes.deviceNotExist, "Device not exist, modify failed: " + devId);
            }
        }

    }

    public static class TransUpdateIcon extends NetTrans {

        public UniId devId;
        public long custIcon;

        /**
         * transType becomes eventType and chooses what kind of record id names. Only 0 device, 2
         * group, 6 tag and 8 scene are handled in execute().
         */
        public TransUpdateIcon(int transType, UniId id, long custIcon) {
            super(transType, 2, 0);
            if (null == id)
                throw new IllegalArgumentException("Please init TransDeviceRename with non-null sceneId!");
            this.devId = id;
            this.custIcon = custIcon;
        }

        @Override
        public String describe() {
            return super.describe() + ", uniId:" + devId + ", custIcon:" + custIcon;
        }

        @Override
        void execute() {
            // rc becomes true only when the save succeeds. reason is set only when the record is
            // missing or the type is unsupported.
            boolean rc = false;
            String reason = null;
            //Event types index EVENT_NAMES: 0 Device, 2 Group, 6 Tag, 8 Scene
            switch (eventType) {
                // For devices, the icon goes into the in-memory config and is saved through
                // saveProperties with a single custIcon parameter.
                case 0: {
                    NetworkConfig.DeviceBaseConfig conf = network.getConfigOrLocal(devId);
                    if (null != conf) {
                        conf.custIcon = custIcon;
                        ApiRequestHelper.ParamsBuilder builder = new ApiRequestHelper.ParamsBuilder();
                        builder.put("custIcon", Long.valueOf(custIcon));
                        rc = network.saveProperties(devId, builder);
                    } else {
                        reason = "No such device!";
                    }
                    break;
                }
                // Groups and tags are saved whole through saveGroup or saveTag with no extra
                // properties.
                case 2: {
                    NetworkConfig.ContentTrans group = network.getNodeConfig(devId);
                    if (null != group) {
                        group.custIcon = custIcon;
                        rc = network.updateGroup(group, null);
                    } else {
                        reason = "No such group!";
                    }
                    break;
                }
                case 6: {
                    NetworkConfig.NetworkAddressConfig tag = network.getProfile(devId);
                    if (null != tag) {
                        tag.custIcon = custIcon;
                        rc = network.updateTag(tag, null);
                    } else {
                        reason = "No such tag!";
                    }
                    break;
                }
                case 8: {
                    NetworkConfig.NetworkStatusConfig scene = network.getSceneConfig(devId);
                    if (null != scene) {
                        scene.custIcon = custIcon;
                        // saveScene returns an error code rather than a boolean, so it is compared
                        // with SUCC.
                        if (network.applyRecord(scene, null) == ErrorCodes.CommonCodes.ok) {
                            rc = true;
                        }
                    } else {
                        reason = "No such scene!";
                    }
                    break;
                }
                default:
                    reason = "Operation not support yet!";
                    break;
            }

            // Example: eventType 6 with no such tag reports SAVE_FAIL with "No such tag! uniId:
            // <id>". A record that is found but fails to save reports "Update failed!".
            if (rc) {
                notifyResult(ErrorCodes.CommonCodes.ok);
            } else {
                reason = null == reason ? "Update failed!" : reason + " uniId: " + devId.toString();
                notifyResult(ErrorCodes.StorageCodes.saveFailed, reason);
            }
        }
    }

    public static class TransDeviceProps extends NetTrans {

        UniId devId;
        Map<String,Object> props;

        /**
         * eventType 2 and opType 2 label this Group/Modi in describe(). Neither argument is
         * checked for null; both go straight to updateDeviceProps.
         */
        public TransDeviceProps(UniId devId, Map<String,Object> props) {
            super(2, 2, 0);
            this.devId = devId;
            this.props = props;
        }

        @Override
        void execute() {
            // The network's completion callback is routed into notifyResult through a method
            // reference, so its code and reason become the transaction result.
            network.updateGroupProperties(devId, props, this::notifyResult);
        }
    }

    public static class TransDeviceModiLink extends NetTrans {

        public UniId devId;
        public String ssid;
        public String password;
        public byte[] tlvs;
        /**
         * Resends allowed after a failed reply. The count is decremented before the test, so 3
         * allows up to 4 sends in total. The field is not reset, so running the same object again
         * starts with what is left.
         */
        public int retries = 3;

        public TransDeviceModiLink(UniId devId, String ssid, String password) {
            super(0, 2, 1);
            if (devId == null || ssid == null || password == null) {
                throw new IllegalArgumentException("Please init TransDeviceModiLink with non-null devId & ssid & psw!");
            }

            this.devId = devId;
            this.ssid = ssid;
            this.password = password;
        }

        /**
         * Sends link with command 26. Each failing reply schedules the next attempt from inside
         * the reply callback, so retries form a callback chain rather than a loop.
         */
        private void sendLink(BaseDevice device, BaseProt.WifiLanProt link) {
            boolean isSent = device.sendAsync(link, 26,
                    (errCode, reply, array, fromAddr) -> {

                // A reply that does not carry command 26 (or its answer 27) has its process code
                // forced to 0 before isSuccess evaluates it.
                if (reply != null && errCode != null && (errCode.cmd & 0xFFFE) != 26)
                    reply.code = 0;

                boolean isSucc = BaseDevice.isSuccess(errCode, reply, fromAddr);
                // Retries only on failure; the retried send reuses the same message object.
                if (!isSucc && (--retries >= 0)) {
                    sendLink(device, link);
                } else {
                    if (isSucc)
                        notifyResult(ErrorCodes.CommonCodes.ok);
                    else {
                        // DEVICE_ERROR when the device answered with an error code, reply and
                        // data; NO_RESPONSE for anything less.
                        notifyResult(errCode != null && reply != null && array != null ? ErrorCodes.DeviceCodes.deviceError :
                                ErrorCodes.DeviceCodes.deviceNoResponse, "Device process message session failed.");
                    }
                }
            });

            // A send that could not be started reports BUSY at once. This also applies to a resend
            // started inside the callback.
            if (!isSent) {
                notifyResult(ErrorCodes.DeviceCodes.deviceBusy, "Device process message session failed.");
            }
        }

        /**
         * Return the first LAN ip address of {@param network} that is not a loopback address
         */
        static public CommAddr.IpAddr pickLanAddr(GlobalNetwork network) {
            // LANs without a real network object, address or IP are skipped. null is returned when
            // no LAN has an address or when every address is loopback.
            List<GlobalNetwork.SimpleLan> myLans = network.getSimpleLans();
            List<CommAddr.IpAddr> ipAddrList = new ArrayList<>();
            CommAddr.IpAddr localAddr = null;
            for (GlobalNetwork.SimpleLan lan : myLans) {
                CommLan realLan = lan.realLan;
                CommAddr addr = (null != realLan) ? realLan.getAddr() : null;
                CommAddr.IpAddr ipAddr = (null != addr) ? addr.getIpAddr() : null;
                if (null != ipAddr) {
                    ipAddrList.add(ipAddr);
                    if (null == localAddr && !ipAddr.isLoopback()) {
                        localAddr = ipAddr;
                    }
                }
            }

            if (ipAddrList.size() == 0) {
            }
            return localAddr;
        }

        @Override
        void execute() {
            // The device is looked up before the address, so a missing device is reported ahead of
            // a missing LAN.
            BaseDevice device = network.getDeviceOf(devId);
            if (device == null) {
                notifyResult(ErrorCodes.CommunicationCodes.deviceCommFailed, "Not found BaseDevice for deviceID: " + devId);
                return;
            }

            BaseProt.WifiLanProt link;
            try {
                CommAddr.IpAddr localAddr = pickLanAddr(network);
                if (localAddr == null) {
                    notifyResult(ErrorCodes.DeviceCodes.invalidAddressNull, "Should connected with a local INet lan.");
                    return;
                }

                // Combines ssid, password and the chosen local LAN address into one message.
                link = new BaseProt.WifiLanProt(ssid, password, localAddr);
                // tlvs is an optional public field that is set after construction and parsed into
                // the message before sending.
                if (tlvs != null)
                    link.tlvs = TlvMap.fromBytes(tlvs);

            } catch (UnsupportedEncodingException e) {
                // Both the WifiLanProt constructor and parseTlvs can throw this, and either case
                // is reported as CODEC_NOT_SUPPORTED without sending anything.
                e.printStackTrace();
                notifyResult(ErrorCodes.CommunicationCodes.utf8NotSupported, "SSID and password not support!");
                return;
            }

            // resetLink runs only after the message was built, just before the first send.
            network.removeOtherMembers(devId);
            sendLink(device, link);
        }
    }

    /**
     * Modify a unit of a slave parent device
     */
    public static class TransUnitModify extends NetTrans {

        /**
         * Holds the new unit config's shortId and is passed as the first argument of modifyUnit.
         * It stays -1 when no config was created.
         */
        protected int groupIndex = -1;
        public UniId parentId = null;
        public NetworkConfig.DeviceBaseConfig device = null;
        public int position = -1;

        /**
         * type Integer.MIN_VALUE means no new unit config: device stays null and groupIndex stays
         * -1. Otherwise the prop map, created if null and changed in place if given, receives
         * unitIndex before createConnConfig builds the unit under parentId. network is used only
         * here; the transaction still needs setNetworkListener.
         */
        public TransUnitModify(UniId parentId, int type, int custIcon, String name, Map<String, Object> prop, int unitIndex, GlobalNetwork network) {
            super(3, 0, -1);
            if (null == parentId || unitIndex < 0) {
                throw new IllegalArgumentException((parentId == null? "parentId == null" : "position < 0") +", Check it!");
            }

            // Integer.MIN_VALUE is the one type value that skips creating a config.
            if (type != Integer.MIN_VALUE) {
                if (null == prop) {
                    prop = new HashMap<>();
                }
                // The caller's map gets an extra unitIndex entry when a map is passed in.
                prop.put("unitIndex", unitIndex);
                device = network.createConnConfig(type, name, prop, parentId, true);
                device.custIcon = custIcon;
                groupIndex = device.shortId;
            }

            this.position = unitIndex;
            this.parentId = parentId;
        }

        /**
         * The parent must have a config with role 3 and a live device. The unit config is saved
         * locally only after the device reports success.
         */
        private void modifyUnit() {
            NetworkConfig.DeviceBaseConfig hostDevice = network.getConfigOrLocal(parentId);
            if (hostDevice == null) {
                notifyResult(ErrorCodes.DeviceCodes.associatedDeviceNotExist, "Parent device does not exist!");
                return;
            }
            // Both the stored config and the live device are needed: the role is read from the
            // config, and the change is sent through the device.
            BaseDevice relayDevice = network.getDeviceOf(parentId);

            //Role 3: slave
            if(relayDevice != null && (hostDevice.role == 3)){

                MessageProcessor.ActResult callback = new MessageProcessor.ActResult(){
                    @Override
                    public void setResult(int result) {
                        if (result == ErrorCodes.CommonCodes.ok) {
                            // The unit config is stored with saveDeviceConf before SUCC is
                            // reported, so listeners see the saved state.
                            if (device != null)
                                network.saveWithProps(device.devId, new ApiRequestHelper.ParamsBuilder(), null);
                            notifyResult(ErrorCodes.CommonCodes.ok);
                        } else {
                            notifyResult(result, "PROTOCOL_FAIL:Modify device protocol failed.");
                        }
                    }
                };
                // The device is sent the new unit's shortId and slot position.
                relayDevice.sendSetting(groupIndex, position, callback);
            } else {
                notifyResult(ErrorCodes.DeviceCodes.deviceParamsWrong, "NOT_SUPP: Modified group item's type is not right...");
            }
        }



        @Override
        void execute() {
            // The relay device is checked here and looked up again in modifyUnit after the sync.
            BaseDevice relayDevice = network.getDeviceOf(parentId);
            if(relayDevice == null){
                notifyResult(ErrorCodes.CommunicationCodes.deviceCommFailed, "Modified BaseDevice not exist...");
                return;
            }

           // syncUnits refreshes the parent's unit state first, and modifyUnit runs only from its
           // success callback. A failed sync reports its code with a fixed reason.
           relayDevice.syncDevices((errCode, reason) -> {
               if (errCode != ErrorCodes.CommonCodes.ok) {
                   notifyResult(errCode, "Communication failed...");
               } else {
                   modifyUnit();
               }
            });
        }
    }

    /**
     * Add the group into network
     */
    public static class TransGroupAdd extends NetTrans {

        /**
         * -1 unless given through the package-private constructors. It is copied onto the created
         * group before addGroup.
         */
        public int shortId = -1;
        public String name;
        public NetworkConfig.ContentTrans group = null;
        public int type = -1;

        TransGroupAdd(String name, int shortId) {
            this(0, name, shortId);
        }

        public TransGroupAdd(int groupType, String name) {
            this(groupType, name, -1);
        }

        TransGroupAdd(int groupType, String name, int shortId) {
            super(2, 0, -1);
            // A null name is replaced with ConfigStrings.getNameResource(1). The package-private
            // two-argument constructor uses group type 0.
            this.name = name == null ? ConfigStrings.getNameResource(1) : name;
            this.shortId = shortId;
            this.type = groupType;
        }

        @Override
        public String describe() {
            return super.describe() + ", name:" + name;
        }

        @Override
        void execute() {
            // Any exception from creating or adding the group becomes SAVE_FAIL with the exception
            // text, so a result is always reported.
            try {
                group = network.createDeviceConfig(name, type);
                // The shortId field overrides whatever createDeviceConfig put in the new group,
                // including -1 when none was given.
                group.shortId = shortId;
                if (network.addGroup(group)) {
                    notifyResult(ErrorCodes.CommonCodes.ok);
                } else {
                    notifyResult(ErrorCodes.StorageCodes.saveFailed, "GlobalNetwork.AddGroup() failed.");
                }
            } catch (Throwable t) {
                notifyResult(ErrorCodes.StorageCodes.saveFailed, "Add failed with exception: " + t);
            }
        }
    }

    public static class TransGroupModify extends NetTrans {
        public UniId groupId;
        public String newName;
        public Long newIcon;
        public Map<String, Object> prop;

        public TransGroupModify(UniId groupId, String newName, Long newIcon) {
            this(groupId, newName, newIcon, null);
        }

        public TransGroupModify(UniId groupId, String newName, Long newIcon, Map<String, Object> prop) {
            super(2, 2, 0);
            if (null == groupId || (newName == null && newIcon == null && (prop == null || prop.size() == 0)))
                throw new IllegalArgumentException("Please init TransGroupModify with non-null groupId & name/custIcon/prop!");

            this.groupId = groupId;
            this.newName = newName;
            this.newIcon = newIcon;
            this.prop = prop;
        }

        @Override
        public String describe() {
            return super.describe() + ", groupId:" + groupId + ", newName:" + newName + ", newIcon: " + newIcon;
        }

        @Override
        void execute() {
            if (newName == null && newIcon == null && prop == null) {
                notifyResult(ErrorCodes.CommonCodes.ok);
                return;
            }

            // The in-memory group object is changed first and then saved.
            NetworkConfig.ContentTrans group = network.getNodeConfig(groupId);
            if (group != null) {
                //Rename
                if (newName != null)
                    group.name = newName;

                if (newIcon != null)
                    group.custIcon = newIcon;

                // prop goes to saveGroup next to the changed group, and a false return is reported
                // as SAVE_FAIL.
                if (network.updateGroup(group, prop)) {
                    notifyResult(ErrorCodes.CommonCodes.ok);
                } else {
                    notifyResult(ErrorCodes.StorageCodes.saveFailed, "Rename failed because of unknown error, debug it.");
                }
            }
            else {
                notifyResult(ErrorCodes.GroupCodes.groupNotExist, "Modify Group failed because group not exist: " + groupId);
            }
        }
    }

    /**
     * Del the group
     */
    public static class TransGroupDel extends NetTrans {
        public UniId groupId;

        public TransGroupDel(UniId groupId) {
            super(2, 1, -1);
            if (null == groupId)
                throw new IllegalArgumentException("Please init TransGroupDel with non-null groupId!");

            this.groupId = groupId;
        }

        @Override
        public String describe() {
            return super.describe() + ", groupId:" + groupId;
        }

        @Override
        void execute() {
            NetworkConfig.ContentTrans group = network.getNodeConfig(groupId);
            if (group != null) {
                //Check if group is empty
                List<NetworkConfig.ColorRecord> entries = network.getRouteEntries(group.groupId);
                for (NetworkConfig.ColorRecord link : entries) {
                    if (network.getConfigOrLocal(link.devId) == null) {
                        network.bindShortId(link.devId, link.groupIdx);
                    }
                }

                // Deletion needs a non-zero group short id and a countLinks result of 0;
                // isGroupDenied then decides between SUCC and CLEAR_FAIL. Any other case reports
                // NOT_EMPTY.
                if (group.shortId != 0 && network.countLinks(group.groupId, false) == 0) {
                    if (network.isGroupDenied(groupId)) {
                        notifyResult(ErrorCodes.CommonCodes.ok);
                    } else {
                        notifyResult(ErrorCodes.StorageCodes.clearFailed, "Delete failed because of unknown error, debug it.");
                    }
                } else {
                    // The member list is printed only for up to 10 entries. Example: 12 entries
                    // gives "size = 12, members: [hidden]".
                    notifyResult(ErrorCodes.GroupCodes.groupNotEmpty,
                            "Group is not empty, please delete items inside first: size = "
                                    + entries.size()
                                    + ", members: "
                                    + (entries.size() > 10 ? "[hidden]" : entries));
                }
            } else {
                // Deleting a group that does not exist reports success.
                notifyResult(ErrorCodes.CommonCodes.ok);
            }
        }
    }

    public static class TransGroupItemAdd extends NetTrans {
        public UniId groupId;
        public UniId devId;
        /**
         * The fallback short id that applyGroupSlot uses when groupId resolves to neither a group
         * nor a local scene. This class never assigns it beyond the -1 default, but the field is
         * public.
         */
        public int shortId = -1;
        /**
         * Device slot to write. -1 asks applyGroupSlot to choose one, and the choice is stored
         * back here.
         */
        public int groupIndex = -1;
        /**
         * Optional payload for the slot, checked by checkSupported in the constructor. For a local
         * scene it defaults to a ShortTag carrying the scene's short id.
         */
        public BaseProt publish;

        public TransGroupItemAdd(UniId groupId, UniId devItemId) {
            this(groupId, devItemId, -1);
        }

        public TransGroupItemAdd(UniId groupId, UniId devItemId, int groupIndex) {
            this(groupId, devItemId, groupIndex, null);
        }

        public TransGroupItemAdd(UniId groupId, UniId devItemId, int groupIndex, BaseProt publish) {
            super(3, 0, -1);
            if (null == groupId || null == devItemId)
                throw new IllegalArgumentException("Please init TransGroupItemAdd with non-null groupId & devId!");

            // Runs before any field is set, so if it throws, no transaction object is created.
            BaseProt.SceneProt.SceneExecProt.checkSupported(publish);

            this.groupId = groupId;
            this.devId = devItemId;
            this.groupIndex = groupIndex;
            this.publish = publish;
        }

        @Override
        public String describe() {
            return super.describe() + ", groupId:" + groupId + ", devItemId:" + devId;
        }

        @Override
        void execute() {
            // The device must exist and must not be virtual.
            BaseDevice device = network.getDeviceOf(devId);
            if (device == null) {
                notifyResult(ErrorCodes.CommunicationCodes.deviceCommFailed, "Modified BaseDevice not exist...");
                return;
            }


            if (device.isGroup()) {
                notifyResult(ErrorCodes.VirtualDeviceGroupCodes.addToGroupNotSupported, "Cannot add virtual device to groups...");
                return;
            }

            // syncGroups refreshes the device's slot state first, and applyGroupSlot runs only
            // from its success callback.
            device.syncGroupsOnly((errCode, reason) -> {
                if (errCode != ErrorCodes.CommonCodes.ok) {
                    notifyResult(errCode, "BaseDevice modified not exist...");
                } else {
                    applyGroupSlot();
                }
            });
        }

        /**
         * Works out the target short id, checks the device's slot capacity, picks or confirms a
         * slot, and then either reports without sending or writes the slot through a device with
         * role 3. Local records change only after the device confirms.
         */
        void applyGroupSlot() {
            NetworkConfig.DeviceBaseConfig hostDevice = network.getConfigOrLocal(devId);

            int s16 = shortId;
            // A group id with no group short id (-1) is tried as a scene. A local scene gives s16
            // = 0 and a default publish of ShortTag(scene.shortId); anything else falls back to
            // the shortId field. Example: a local scene with shortId 7 gives publish ShortTag(7)
            // and s16 0.
            if (groupId != null) {
                s16 = network.getShortId(groupId);
                if (s16 == -1) {
                    NetworkConfig.NetworkStatusConfig scene = network.getSceneConfig(groupId);
                    if (null != scene && scene.shortId > 0) {
                        if (null == publish) {
                            publish = new ShortTag(scene.shortId);
                        }
                        s16 = 0;
                    } else {
                        s16 = shortId;
                    }
                }
            }
            final int finalShortId = s16;

            // A negative value means the id was neither a group nor a local scene, and no fallback
            // shortId was set.
            if (s16 < 0) {
                notifyResult(ErrorCodes.GroupCodes.groupNotExist, "Modified group shortId must be >= 0");
                return;
            }

            // The device's state copy supplies groupSlots, the number of slots the device offers.
            NetworkConfig.DeviceGroupConf stateStorage = network.getStateCopy(devId);
            if (stateStorage == null) {
                notifyResult(ErrorCodes.StorageCodes.deviceGroupInfoNotExist, "Device's group slot config must not be null: " + devId);
                return;
            }

            if (stateStorage.supportedGroups == 0) {
                notifyResult(ErrorCodes.VirtualDeviceGroupCodes.groupingNotSupported, "NOT_SUPP: Device's group slot is zero: " + devId);
                return;
            }

            // An explicit index must be below groupSlots. Example: with 8 slots, index 8 reports
            // INDEX_OUT_OF_RANGE.
            if (groupIndex >= stateStorage.supportedGroups) {
                notifyResult(ErrorCodes.GroupIndexCodes.indexOutOfRange, "NOT_EXIST: Device's group slot not exists(index: " + groupIndex + ", supported: " + stateStorage.supportedGroups + "): " + devId);
                return;
            }

            // With an explicit index, the old link is whatever occupies that slot; otherwise it is
            // the device's existing link to this group.
            NetworkConfig.ColorRecord oldLink = groupIndex >= 0 ?
                    network.getConfigByIdAndType(devId, groupIndex) :
                    network.findRelation(devId, groupId);

            if (groupIndex >= 0 && oldLink == null) {
                notifyResult(ProcCodes.INTERNAL_ERROR, "INTERNAL_ERROR: Device's group slot not exists(index: " + groupIndex + "): " + devId);
                return;
            }

            // True only when no publish payload is given, the old link has a publishId of at least
            // 0 or there is no old link, and then either the explicit slot already holds s16 or,
            // with no index, a link to the group exists. The ternary is evaluated as a whole after
            // the two && terms before it.
            boolean reuseOld = publish == null
                    && (oldLink == null || oldLink.publishType >= 0)
                    && (groupIndex >= 0 ? oldLink.shortId == s16 : oldLink != null);

            List<NetworkConfig.ColorRecord> entries = network.getPendingLinks(devId);
            // Slot choice when none was given: reuse the old link's slot, else the first pending
            // link already holding s16, else the first one whose short id is a sentinel. Both
            // searches stop at the smaller of groupSlots and the list size, and groupIndex stays
            // -1 if nothing fits.
            if (groupIndex < 0) {
                if (reuseOld) {
                    groupIndex = oldLink.groupIdx;
                } else {
                    //Prefer a slot already holding this group, else a free one
                    for (int i = 0; i < stateStorage.supportedGroups && i < entries.size(); i ++) {
                        if (entries.get(i).shortId == s16) {
                            groupIndex = entries.get(i).groupIdx;
                            break;
                        }
                    }

                    if (groupIndex == -1) {
                        for (int i = 0; i < stateStorage.supportedGroups && i < entries.size(); i ++) {
                            if (UniId.isBoundaryValue(entries.get(i).shortId)) {
                                groupIndex = entries.get(i).groupIdx;
                                break;
                            }
                        }
                    }
                }
            } else if (oldLink == null) {
                notifyResult(ProcCodes.NOT_EXIST, "NOT_EXIST: Device's group slot is null(index: " + groupIndex + "): " + devId);
                return;
            }

            boolean alreadyExist = reuseOld;
            // opType is 0 as constructed, so flags equal s16. If opType is set to 1, alreadyExist
            // is inverted for non-sentinel ids, so an existing link means there is work to do, and
            // flags become 0xffff only when s16 is 0xffff, otherwise 0.
            int flags;
            //opType 1: Del
            if (opType == 1) {
                if (!UniId.isBoundaryValue(s16)) {
                    alreadyExist = !alreadyExist;
                }
                flags = s16 == 0xffff ? s16 : 0;
            } else {
                flags = s16;
            }

            // Decision order: an existing link reports SUCC with no device traffic, no free slot
            // reports GROUP_FULL, and otherwise the slot is written.
            if (alreadyExist) {
                notifyResult(ErrorCodes.CommonCodes.ok);
            } else if (groupIndex == -1) {
                notifyResult(ErrorCodes.VirtualDeviceGroupCodes.groupCountLimitReached, "GROUP_FULL: Group is full, cannot add new group...");
            }
            else {
                final int finalIndex = groupIndex;
                // The live device carries the command, while hostDevice, read at the start,
                // supplies the role and the id used for local records.
                BaseDevice relayDevice = network.getDeviceOf(devId);
                //Role 3: slave
                if (relayDevice != null && (hostDevice != null && hostDevice.role == 3)) {


                    // On success the slot is recorded with setGroupSlot and getRouteTo is called.
                    // SUCC is reported before flushRecords runs, so listeners see the result
                    // before records are flushed.
                    MessageProcessor.ActResult callback = new MessageProcessor.ActResult(){
                        @Override
                        public void setResult(int result) {
                            if (result == ErrorCodes.CommonCodes.ok) {
                                network.setGroupSlot(hostDevice.devId, finalIndex, flags, finalShortId, publish);
                                network.getRouteTo(groupId, hostDevice.devId);
                                notifyResult(ErrorCodes.CommonCodes.ok);
                                network.flushRecords();

                            }
                            else {
                                notifyResult(result, "PROTOCOL_FAIL:Modify device protocol failed.");
                            }
                        }
                    };
                    // Sends flags, the chosen slot and publish. The field groupIndex is read here;
                    // finalIndex holds the same value for the callback.
                    relayDevice.sendSettingFrame(flags, groupIndex, publish, callback);
                } else {
                    notifyResult(ErrorCodes.VirtualDeviceGroupCodes.groupingNotSupported, "NOT_SUPP: Modified group item's type is not right...");
                }
            }

        }

        @Override
        public String toString() {
            // Overrides the base toString, so this class prints its own fields instead of
            // describe().
            return "TransGroupItemAdd{" +
                    "groupId=" + groupId +
                    ", shortId=" + shortId +
                    ", devItemId=" + devId +
                    ", groupIndex=" + groupIndex +
                    ", publish=" + publish +
                    '}';
        }
    }

    /**
     * Remove the device from a group slot
     */
    public static class TransGroupItemDel extends NetTrans {
        public UniId groupId;
        public UniId devId;
        public int groupIndex = -1;

        /**
         * -1 means not chosen yet. The slot constructor sets 0xFFFF when allSlot is true and 0
         * otherwise. The group constructor leaves -1, which execute() turns into 0xFFFF.
         */
        private int flags = -1;

        /**
         * The slot form has no groupId, so execute() needs groupIndex of at least 0 to find the
         * slot.
         */
        public TransGroupItemDel(UniId devId, int groupIndex, boolean allSlot) {
            super(3, 1, -1);
            if (null == devId)
                throw new IllegalArgumentException("Please init TransGroupItemDel with non-null groupId & devId!");

            flags = allSlot ? 0xFFFF : 0;
            this.devId = devId;
            this.groupIndex = groupIndex;
        }

        /**
         * The group form leaves the slot unknown, and execute() resolves it from the device's link
         * to the group.
         */
        public TransGroupItemDel(UniId groupId, UniId devId) {
            super(3, 1, -1);
            if (null == groupId || null == devId)
                throw new IllegalArgumentException("Please init TransGroupItemDel with non-null groupId & devId!");

            this.groupId = groupId;
            this.devId = devId;
            this.groupIndex = -1;
        }

        @Override
        void execute() {

            // Parses as (no group and not (flags >= 0 and index >= 0)) or no device. Example: the
            // slot constructor with index -1 reports NOT_EXIST, and with index 2 it proceeds.
            if (groupId == null && !(flags >= 0 && groupIndex >= 0) || devId == null) {
                notifyResult(ErrorCodes.CommonCodes.notFound);
                return;
            }

            int groupShortId = -1;
            // In the group form, the existing link supplies both the group short id and the slot;
            // without a link the result is NOT_EXIST.
            if (null != groupId) {
                NetworkConfig.ColorRecord link = network.findRelation(devId, groupId);
                if (link != null) {
                    groupShortId = link.shortId;
                    groupIndex = link.groupIdx;
                } else {
                    notifyResult(ErrorCodes.CommonCodes.notFound);
                    return;
                }
            }

            if (groupIndex < 0) {
                notifyResult(ErrorCodes.CommonCodes.notFound);
            }

            // In the slot form, the short id comes from the pending link at the same index and
            // stays -1 if none matches.
            if (groupShortId < 0) {
                List<NetworkConfig.ColorRecord> links = network.getPendingLinks(devId);
                for (int i = 0; i < links.size(); i ++) {
                    NetworkConfig.ColorRecord entry = links.get(i);
                    if (entry.groupIdx == groupIndex){
                        groupShortId = entry.shortId;
                        break;
                    }
                }
            }

            // Any flags still unset at this point become 0xFFFF.
            if (flags < 0) {
                flags = 0xFFFF;
            }

            // As in TransGroupItemAdd, the slot is cleared only through a live device whose config
            // has role 3.
            BaseDevice relayDevice = network.getDeviceOf(devId);
            NetworkConfig.DeviceBaseConfig hostDevice = network.getConfigOrLocal(devId);
            //Role 3: slave
            if (relayDevice != null && (hostDevice != null && hostDevice.role == 3)) {
                // Copied into a local because the callback below needs an effectively final
                // variable.
                int finalGroupShortId = groupShortId;
                MessageProcessor.ActResult callback = new MessageProcessor.ActResult(){
                    @Override
                    public void setResult(int result) {
                        if (result == ErrorCodes.CommonCodes.ok) {
                            // The slot is recorded locally with a null publish only after the
                            // device confirms. SUCC is reported before flushRecords.
                            network.setGroupSlot(hostDevice.devId, groupIndex, flags, finalGroupShortId, null);

                            network.getRouteTo(groupId, hostDevice.devId);
                            notifyResult(ErrorCodes.CommonCodes.ok);
                            network.flushRecords();

                        }
                        else {
                            notifyResult(result, "PROTOCOL_FAIL:Modify device protocol failed.");
                        }
                    }
                };
                // A null publish is sent together with the flags and the slot.
                relayDevice.sendSettingFrame(flags, groupIndex, null, callback);
            } else {
                notifyResult(ErrorCodes.VirtualDeviceGroupCodes.groupingNotSupported, "NOT_SUPP: Modified group item's type is not right...");
            }
        }
    }

    /**
     * Add a tag
     */
    public static class TransTagAdd extends NetTrans {
        private NetworkConfig.NetworkAddressConfig tag = null;

        public TransTagAdd(NetworkConfig.NetworkAddressConfig tag) {
            super(6, 0, -1);
            if (null == tag)
                throw new IllegalArgumentException("TransTagAdd should use a not-null tag!");
            this.tag = tag;
        }

        @Override
        void execute() {
            // saveTag with null extra properties both creates and, in TransTagModify, updates
            // tags; the boolean decides SUCC or SAVE_FAIL.
            if (network.updateTag(tag, null)) {
                notifyResult(ErrorCodes.CommonCodes.ok, "Success!");
            } else {
                notifyResult(ErrorCodes.StorageCodes.saveFailed, "Failed to AddTag to GlobalNetwork!");
            }
        }
    }

    /**
     * Del a tag
     */
    public static class TransTagDel extends NetTrans {
        private NetworkConfig.NetworkAddressConfig tag = null;

        public TransTagDel(NetworkConfig.NetworkAddressConfig tag) {
            super(6, 1, -1);
            if (null == tag)
                throw new IllegalArgumentException("TransTagDel should use a not-null tag!");
            this.tag = tag;
        }

        @Override
        void execute() {
            // The tag is removed by its id, with true passed as the second argument.
            if (network.removeTag(tag.tagID, true)) {
                notifyResult(ErrorCodes.CommonCodes.ok, "Success!");
            } else {
                notifyResult(ErrorCodes.StorageCodes.clearFailed, "Failed to DelTag to GlobalNetwork!");
            }
        }
    }

    public static class TransTagModify extends NetTrans {
        public UniId tagId;
        public String newName;
        public Long newIcon;
        public Map<String, Object> prop;

        public TransTagModify(UniId tagId, String newName) {
            this(tagId, newName, null);
        }

        public TransTagModify(UniId tagId, String newName, Long newIcon) {
            this(tagId, newName, newIcon, null);
        }

        public TransTagModify(UniId tagId, String newName, Long newIcon, Map<String, Object> prop) {
            super(2, 2, 0);
            if (null == tagId || (newName == null && newIcon == null && (null == prop || prop.size() == 0)))
                throw new IllegalArgumentException("Please init TransTagModify with non-null groupId & name/custIcon!");

            this.tagId = tagId;
            this.newName = newName;
            this.newIcon = newIcon;
            this.prop = prop;
        }

        @Override
        public String describe() {
            return super.describe() + ", tagId:" + tagId + ", newName:" + newName;
        }

        @Override
        void execute() {
            if (newName == null && newIcon == null && prop == null) {
                notifyResult(ErrorCodes.CommonCodes.ok);
                return;
            }

            NetworkConfig.NetworkAddressConfig tag = network.getProfile(tagId);
            if (tag != null) {
                //Rename
                if (newName != null)
                    tag.name = newName;

                if (newIcon != null)
                    tag.custIcon = newIcon;

                // prop goes to saveTag next to the in-memory tag that was changed above.
                if(network.updateTag(tag, prop)){
                    notifyResult(ErrorCodes.CommonCodes.ok);
                }else{
                    notifyResult(ErrorCodes.StorageCodes.saveFailed, "Rename failed because of unknown error, debug it.");
                }
            }
            else {
                notifyResult(ErrorCodes.RoomCodes.roomNotExist, "Modify Tag failed because Tag not exist: " + tagId);
            }
        }
    }

    public static class TransTagItemAdd extends NetTrans {
        private NetworkConfig.NetworkTripleConfig tagItem = null;

        public TransTagItemAdd(NetworkConfig.NetworkTripleConfig tagItem) {
            super(7, 0, -1);
            if (null == tagItem)
                throw new IllegalArgumentException("TransTagAdd should use a not-null tagItem!");
            this.tagItem = tagItem;
        }

        @Override
        void execute() {
            //Fill in the target type when it is unknown: 0 device, 1 group
            if (tagItem.targetType < 0) {
                // An unknown target type (< 0) is set to 0 when the id has a device config, or 1
                // when it names a group. It stays negative when neither exists, and addRelation is
                // still called.
                if (network.getConfigOrLocal(tagItem.targetID) != null)
                    tagItem.targetType =  0;
                else if (network.getNodeConfig(tagItem.targetID) != null)
                    tagItem.targetType = 1;
            }

            if (network.addRelation(tagItem)) {
                notifyResult(ErrorCodes.CommonCodes.ok, "Success!");
            } else {
                notifyResult(ErrorCodes.StorageCodes.saveFailed, "Failed to AddTagItem to GlobalNetwork!");
            }
        }
    }

    public static class TransTagItemDel extends NetTrans {

        private UniId tagId;
        private UniId targetId;

        public TransTagItemDel(UniId tagId, UniId targetId) {
            super(6, 1, -1);
            if (null == tagId || null == targetId)
                throw new IllegalArgumentException("TransTagDel should use a not-null tagId(" + tagId + ")/targetId(" + targetId + ")");

            this.tagId = tagId;
            this.targetId = targetId;
        }

        @Override
        void execute() {
            // Reports SUCC or CLEAR_FAIL from removeRelation's boolean.
            if (network.removeRelation(tagId, targetId)) {
                notifyResult(ErrorCodes.CommonCodes.ok, "Success!");
            } else {
                notifyResult(ErrorCodes.StorageCodes.clearFailed, "Failed to DelTagItem to GlobalNetwork!");
            }
        }
    }

    /**
     * Add a scene
     */
    public static class TransSceneAdd extends NetTrans {
        public NetworkConfig.NetworkStatusConfig scene = null;
        public String name = null;
        /**
         * Passed to applyRecord as its first argument.
         */
        public boolean replace = false;

        public TransSceneAdd(NetworkConfig.NetworkStatusConfig scene) {
            this(scene, false);
        }

        public TransSceneAdd(NetworkConfig.NetworkStatusConfig scene, boolean replace) {
            super(8, 0, -1);
            if (null == scene)
                throw new IllegalArgumentException("TransSceneAdd should use a not-null name!");

            this.scene = scene;
            this.replace = replace;
        }

        @Override
        void execute() {
            // The constructor rejects null, so this runs only if the public scene field is cleared
            // afterwards. A new scene then gets a random id and the public name field, which is
            // null unless set.
            if (scene == null) {
                scene = new NetworkConfig.NetworkStatusConfig(network.getLocalId(), UniId.randomId(), name);
            }

            // applyRecord returns an error code, and its standard name from ErrorCodeNames becomes
            // the reason.
            int errCode = network.applyRecordChecked(replace, scene, null);
            notifyResult(errCode, ErrorCodeNames.getMessage(errCode));
        }
    }

    /**
     * Del a scene
     */
    public static class TransSceneDel extends NetTrans {
        private NetworkConfig.NetworkStatusConfig scene = null;

        public TransSceneDel(NetworkConfig.NetworkStatusConfig scene) {
            super(6, 1, -1);
            if (null == scene)
                throw new IllegalArgumentException("TransTagDel should use a not-null tag!");
            this.scene = scene;
        }

        @Override
        void execute() {
            // The scene is removed with removeDevice by its id, and a false return is reported as
            // SAVE_FAIL.
            if (network.removeScene(scene.sceneID, true)) {
                notifyResult(ErrorCodes.CommonCodes.ok, "Success!");
            } else {
                notifyResult(ErrorCodes.StorageCodes.saveFailed, "Failed to DelScene to GlobalNetwork!");
            }
        }
    }

    public static class TransSceneModify extends NetTrans {
        public UniId sceneId;
        public String newName;
        public Long newIcon;
        public Map<String, Object> prop;

        public TransSceneModify(UniId sceneId, String newName) {
            this(sceneId, newName, null);
        }

        public TransSceneModify(UniId sceneId, String newName, Long newIcon) {
            this(sceneId, newName, newIcon, null);
        }

        public TransSceneModify(UniId sceneId, String newName, Long newIcon, Map<String, Object> prop) {
            super(2, 2, 0);
            if (null == sceneId|| (newName == null && newIcon == null && (prop == null || prop.size() == 0)))
                throw new IllegalArgumentException("Please init TransSceneModify with non-null sceneId & name/custIcon!");

            this.sceneId = sceneId;
            this.newName = newName;
            this.newIcon = newIcon;
            this.prop = prop;
        }

        @Override
        public String describe() {
            return super.describe() + ", sceneId:" + sceneId + ", newName:" + newName;
        }

        @Override
        void execute() {
            if (newName == null && newIcon == null && (prop == null || prop.size() == 0)) {
                notifyResult(ErrorCodes.CommonCodes.ok);
                return;
            }

            NetworkConfig.NetworkStatusConfig scene = network.getSceneConfig(sceneId);
            // These defaults are reported when the scene is missing; saveScene's code and its
            // standard name replace them otherwise.
            int errCode = ErrorCodes.SceneCodes.sceneNotExist;
            String errMsg = "Modify Scene failed because Scene not exist: " + sceneId;
            if (scene != null) {
                //Rename
                if (newName != null)
                    scene.name = newName;

                if (newIcon != null)
                    scene.custIcon = newIcon;


                // saveScene gets the changed scene plus prop and returns an error code.
                errCode = network.applyRecord(scene, prop);
                errMsg = ErrorCodeNames.getMessage(errCode);
            }

            notifyResult(errCode, errMsg);
        }
    }

    /**
     * Add a scene item.
     * For a local scene whose item targets a device, the item is written to the device
     * (picking a free scene slot unless direct) before it is stored; otherwise it is only stored.
     */
    public static class TransSceneItemAdd extends NetTrans {
        public final NetworkConfig.NetworkLinkConfig item;
        /**
         * When true, slot picking is skipped and the stored item.position is sent as is; the flag is
         * also passed to addSceneItem.
         */
        public final boolean direct;

        public TransSceneItemAdd(NetworkConfig.NetworkLinkConfig item, boolean direct) {
            super(7, 0, -1);
            if (null == item)
                throw new IllegalArgumentException("TransSceneItemAdd should use a not-null sceneItem!");
            this.direct = direct;
            this.item = item;
        }

        /**
         * Candidates are 0 to maxSlot - 1 minus the slots used by the device's existing scene
         * items, and one is drawn at random. -1 is returned when all are taken. Example: maxSlot 4
         * with slots 0 and 2 used gives 1 or 3. With no items at all, any slot in the range can be
         * drawn.
         */
        private int pickFreeSlot(GlobalNetwork network, UniId devItemId, int maxSlot) {
            int result = 0;
            List<NetworkConfig.NetworkLinkConfig> sceneItems = network.getLinksOf(devItemId);
            Random random = new Random();
            if (sceneItems != null && !sceneItems.isEmpty()) {
                Set<Integer> set = new HashSet<>();
                // Existing slots outside 0 to maxSlot - 1 are ignored, because remove on a missing
                // value does nothing.
                for (int i = 0; i < maxSlot; i++) set.add(i);
                for (NetworkConfig.NetworkLinkConfig i : sceneItems) set.remove(i.position);
                if (set.isEmpty())
                    return -1;

                // The remaining slots are copied to a list so a random position can be picked.
                result = random.nextInt(set.size());
                result = new ArrayList<>(set).get(result);
            } else
                result = random.nextInt(maxSlot);

            return result;
        }

        /** Puts the item in a free slot of the device's capacity and sends it; with every slot taken, the add fails. */
        private void sendInFreeSlot(int capacity, int sceneShortId) {
            int slot = pickFreeSlot(network, item.targetID, capacity);
            if (slot < 0) {
                notifyResult(ErrorCodes.VirtualDeviceGroupCodes.groupCountLimitReached, "Scene slots are full...");
                return;
            }
            item.position = slot;
            sendSceneItem(sceneShortId);
        }

        private void sendSceneItem(final int slot) {
            // slot here is the scene's short id, not item.position. A value of 0 or less skips the
            // device and only stores the item.
            if (slot <= 0) {
                addLocal();
                return;
            }

            BaseDevice device = network.getDeviceOf(item.targetID);
            if (device == null) {
                notifyResult(ErrorCodes.CommunicationCodes.deviceCommFailed, "BaseDevice is null");
                return;
            }

            // The tag carries item.position as the code and the scene short id as the count. Example:
            // scene shortId 5 and item.position 3 give code 3 and count 5.
            ExtTag extTag = new ExtTag();
            extTag.setCode(item.position);
            extTag.setCount(slot);
            extTag.setDelay(item.delay);
            // A value is set only for RGBCW or on/off actions; other actions send the tag without
            // one.
            ActionBase action = item.act.toAction();
            if (action instanceof ActContext.RGBCWContext)
                extTag.setNestedPayload(((ActContext.RGBCWContext) action).state);
            else if (action instanceof OnOffContext) {
                extTag.setSimplePayload(((OnOffContext) action).onOffState);
            }
            // The item is stored only after the device confirms. Failures map to DEVICE_ERROR when
            // the device answered with data and to NO_RESPONSE otherwise.
            device.sendProtocol(extTag, (errCode, reply, array, fromAddr) -> {
                boolean fin = BaseDevice.isSuccess(errCode, reply, fromAddr);
                if (fin)
                    addLocal();
                else {
                    int code = ErrorCodes.DeviceCodes.deviceNoResponse;
                    if (errCode != null && reply != null && array != null) {
                        code = ErrorCodes.DeviceCodes.deviceError;
                    }

                    notifyResult(code);
                }
            });
        }

        /**
         * The last step of every successful path: it stores the item and reports SUCC, or
         * SAVE_FAIL when addSceneItem returns false.
         */
        private void addLocal() {
            int errCode = ErrorCodes.CommonCodes.ok;
            String errMsg = "Success!";

            if (!network.updateEntry(item, direct)) {
                errCode = ErrorCodes.StorageCodes.saveFailed;
                errMsg = "Failed to AddSceneItem to GlobalNetwork!";
            }
            notifyResult(errCode, errMsg);
        }

        @Override
        void execute() {
            // A missing network is reported as NETWORK_NOT_SELECTED, not as an exception.
            GlobalNetwork network = this.network;
            if (network == null) {
                notifyResult(ErrorCodes.CommunicationCodes.networkNotSelected, "Network is null");
                return;

            }

            //Check scene
            NetworkConfig.NetworkStatusConfig scene = network.getSceneConfig(item.sceneID);
            // The scene must exist before the target is checked.
            if (scene == null) {
                notifyResult(ErrorCodes.SceneCodes.sceneNotExist, "Scene is null");
                return;
            }

            //item targets a group
            if (null != network.getNodeConfig(item.targetID)) {
                // An item whose target id is a group is only stored and is never written to a
                // device.
                addLocal();
                return;
            }

            //scene is not local
            if (!(scene.shortId > 0)) {
                // Items of a scene that is not local are likewise only stored.
                addLocal();
                return;
            }

            if (direct) {
                // A direct item keeps the slot it already has.
                sendSceneItem(scene.shortId);
                return;
            }

            BaseDevice device = network.getDeviceOf(item.targetID);
            if (device == null) {
                notifyResult(ErrorCodes.CommunicationCodes.deviceCommFailed, "BaseDevice is null");
                return;

            }

            // The device's own config must report scene support; otherwise SCENE_WRITE is reported
            // with the default reason.
            NetworkConfig.DeviceBaseConfig hostDevice = device.currentConfig();
            if (hostDevice.supports == 0) {
                notifyResult(ErrorCodes.VirtualDeviceGroupCodes.sceneWriteNotSupported);
                return;
            }

            // The device's scene capacity is read from its sceneCapacity property, with -1 when
            // the property is absent.
            int maxSlot = hostDevice.getProp("sceneCapacity", Integer.valueOf(-1)).intValue();
            // A known capacity lets a slot be picked and sent at once; otherwise the device is
            // asked first.
            if (maxSlot > 0) {
                sendInFreeSlot(maxSlot, scene.shortId);
            } else {
                // The query's failure codes follow the same rule as sendSceneItem.
                device.requestVersion((BaseDevice.ReplyCallback) (errCode, reply, array, fromAddr)->{
                    boolean fin = BaseDevice.isSuccess(errCode, reply, fromAddr);
                    if (!fin) {
                        int code = ErrorCodes.DeviceCodes.deviceNoResponse;
                        if (errCode != null && reply != null && array != null) {
                            code = ErrorCodes.DeviceCodes.deviceError;
                        }

                        notifyResult(code);
                        return;
                    }

                    // Capacity is the first body byte masked to 0 to 255, so a byte of -1 counts
                    // as 255.
                    int capacity = array.readByte(
                            (byte)0) & 0xff;
                    NetworkConfig.CommProperty prop = new NetworkConfig.CommProperty("{}");
                    prop.setProperty("sceneCapacity", Integer.valueOf(capacity));
                    // The capacity is saved by queuing a separate TransDeviceModify on
                    // network.events, so later adds skip the query. This transaction does not wait
                    // for that one to finish.
                    TransDeviceModify devModi = new TransDeviceModify(hostDevice.devId, prop);
                    network.events.enqueue(devModi);

                    sendInFreeSlot(capacity, scene.shortId);
                });

            }
        }
    }

    /**
     * Del a scene item
     */
    public static class TransSceneItemDel extends NetTrans {
        private UniId sceneId;
        public long itemId;

        public TransSceneItemDel(UniId sceneId, long itemId) {
            this(sceneId, itemId, false);
        }

        public TransSceneItemDel(UniId sceneId, long itemId, boolean isFull) {
            super(6, 1, -1);
            if (null == sceneId)
                throw new IllegalArgumentException("TransSceneItemDel should use a not-null sceneId(" + sceneId + ")");
            this.sceneId = sceneId;
            this.itemId = itemId;
        }

        /**
         * Removes the stored item and reports SUCC, or SAVE_FAIL when removeEntry returns false.
         */
        private void removeLocal() {
            int errCode = ErrorCodes.CommonCodes.ok;
            String errMsg = "Success!";
            if (!network.removeEntry(sceneId, itemId)) {
                errCode = ErrorCodes.StorageCodes.saveFailed;
                errMsg = "Failed to DelSceneItem to GlobalNetwork!";
            }
            notifyResult(errCode, errMsg);
        }

        @Override
        void execute() {
            // An item that cannot be found is treated as already deleted.
            NetworkConfig.NetworkLinkConfig item = network.findTimedRecord(sceneId, itemId);
            if (item == null) {
                notifyResult(ErrorCodes.CommonCodes.ok, "Success!");
                return;
            }

            //item has no slot on a device
            if (item.position < 0) {
                // An item with a slot below 0 was never written to a device, so only the stored
                // copy is removed.
                removeLocal();
                return;
            }

            BaseDevice device = network.getDeviceOf(item.targetID);
            if (device == null) {
                removeLocal();
                return;
            }

            // Same tag layout as sendSceneItem in TransSceneItemAdd, but with count 0 in place of
            // the scene short id.
            ExtTag extTag = new ExtTag();
            extTag.setCode(item.position);
            extTag.setCount(0);
            extTag.setDelay(item.delay);
            ActionBase action = item.act.toAction();
            if (action instanceof ActContext.RGBCWContext)
                extTag.setNestedPayload(((ActContext.RGBCWContext) action).state);
            else if (action instanceof OnOffContext)
                extTag.setSimplePayload(((OnOffContext) action).onOffState);
            // The stored item is removed only after the device confirms, and failures use the
            // usual DEVICE_ERROR / NO_RESPONSE rule.
            device.sendProtocol(extTag, (errCode, reply, array, fromAddr)-> {
                boolean fin = BaseDevice.isSuccess(errCode, reply, fromAddr);
                if (fin)
                    removeLocal();
                else {
                    int code = ErrorCodes.DeviceCodes.deviceNoResponse;
                    if (errCode != null && reply != null && array != null) {
                        code = ErrorCodes.DeviceCodes.deviceError;
                    }

                    notifyResult(code);
                }
            });
        }
    }

    // Pull long process ======================================================================================
    public static class TransLongQuery extends NetTrans {
        /**
         * eventType 4 labels this and the following query transactions "Timer" in describe(). Each
         * forwards the network call's code and reason to notifyResult.
         */
        public final long entryId;

        public TransLongQuery(long entryId) {
            super(4, 1, -1);
            this.entryId = entryId;
        }

        @Override
        void execute() {
            // The network completes the query through the callback, so the result can arrive after
            // execute returns.
            network.deleteItem(entryId, (req, code, reason) -> notifyResult(code, reason));
        }
    }

    public static class TransProcessQuery extends NetTrans {
        public final NetworkConfig.CreateItem item;
        public TransProcessQuery(NetworkConfig.CreateItem item) {
            super(4, 0, -1);
            this.item = item;
        }

        @Override
        void execute() {
            network.submit(item, (req, code, reason) -> notifyResult(code, reason));
        }
    }

    public static class TransProcessRequest extends NetTrans {
        public final NetworkConfig.CreateItem item;
        public TransProcessRequest(NetworkConfig.CreateItem item) {
            super(4, 2, -1);
            this.item = item;
        }

        @Override
        void execute() {
            network.saveOnlineTriggerAsync(item, (req, code, reason) -> notifyResult(code, reason));
        }
    }

    public static class TransRunQuery extends NetTrans {
        public final NetworkConfig.CreateRunItem runItem;

        public TransRunQuery(NetworkConfig.CreateRunItem runItem) {
            super(4, 0, -1);
            this.runItem = runItem;
        }

        @Override
        void execute() {
            network.saveOnlineTimerAsync(runItem, (req, code, reason) -> notifyResult(code, reason));
        }
    }

    public static class TransRunBatchRequest extends NetTrans {
        public final List<NetworkConfig.CreateRunItem> runItems;

        public TransRunBatchRequest(List<NetworkConfig.CreateRunItem> runItems) {
            super(4, 0, -1);
            this.runItems = runItems;
        }

        @Override
        void execute() {
            // queryRuns signals completion with no code, so ProcCodes.SUCC with "Done."
            // is reported once all runs have been handled.
            network.loadEntries(runItems, ()->{
                notifyResult(ProcCodes.SUCC, "Done.");
            });
        }
    }

    public static class TransRunRequest extends NetTrans {
        public final NetworkConfig.CreateRunItem runItem;

        public TransRunRequest(NetworkConfig.CreateRunItem runItem) {
            super(4, 2, -1);
            this.runItem = runItem;
        }

        @Override
        void execute() {
            network.updateLanItem(runItem, (req, code, reason) -> notifyResult(code, reason));
        }
    }


    public static class TransLongRequest extends NetTrans {
        public final long entryId;

        public TransLongRequest(long entryId) {
            super(4, 1, -1);
            this.entryId = entryId;
        }

        @Override
        void execute() {
            network.deleteEntryAsync(entryId, (req, code, reason) -> notifyResult(code, reason));
        }
    }

    /**
     * Wraps describe(), so subclass overrides of describe() show up here. TransGroupItemAdd
     * replaces this method with its own.
     */
    @Override
    public String toString() {
        return "{" + describe() + "}";
    }
}
