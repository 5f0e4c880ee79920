/*
 * Wraps a MeshApi core in an Android bound service so clients can run mesh operations over
 * Bluetooth LE or switch to a cloud (REST) bearer, and browses the local network for gateways over
 * NSD/mDNS. onBind creates the core once, publishes the static instance and, unless the intent
 * says otherwise, prepares the NSD listeners. Clients then register a handler, set keys and REST
 * settings, and enable a bearer. Most operations check activeBearer and throw unless it is
 * BLUETOOTH. Gateway discoveries and bearer changes reach the client as Messages on the weakly
 * held handler, so setHandler must come before those paths run.
 */
package com.calterex.csrmesh2;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.calterex.internal.mesh.client.api.ApiException;
import com.calterex.internal.mesh.client.api.AuthListener;
import com.calterex.internal.mesh.client.api.MeshSecurityApi;
import com.calterex.internal.mesh.client.api.common.Config;
import com.calterex.internal.mesh_le.ByteUtils;
import com.calterex.internal.mesh_le.DeviceHandle;
import com.calterex.internal.mesh_le.KeyUtils;
import com.calterex.internal.mesh_le.MeshApi;
import com.calterex.internal.mesh_le.ScanCallback;
import com.calterex.internal.mesh_le.SensorDecoder;
import com.youview.tinydnssd.DiscoverResolver;
import com.youview.tinydnssd.MDNSDiscover;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Provides api functions to perform mesh actions over Bluetooth LE, logs into cloud to send and receive mesh actions
 */

public class MeshService extends Service {


    /**
     * Intent extra read in onBind; when the extra is absent it defaults to true, so NSD listeners
     * are prepared unless a client passes false.
     */
    public static final String EXTRA_START_NSD_FLAG = "StartNSD";
    /**
     * Overwritten on every bind and never cleared, so getInstance returns null before the first
     * bind. The NSD resolve callback reads it to get an application context.
     */
    private static MeshService instance;

    /**
     * Selects which operations are accepted; switchBearer only acts when the value actually
     * changes.
     */
    public enum Bearer {NONE, BLUETOOTH, CLOUD};

    /**
     * Created lazily in onBind and set to null in onDestroy; any method that calls it outside that
     * window throws NullPointerException.
     */
    private MeshApi meshCore;

    private String tenantId;
    private String siteId;
    /**
     * Assigned only by setNetworkKey and setNetworkPassPhrase; checkRestParams rejects a null
     * value and authenticateRest sends it as is.
     */
    private String meshId;

    /**
     * Starts with the value set in the constructor and can be replaced by setApplicationCode,
     * including with null.
     */
    private String applicationCode;

    /**
     * Cached flag: it is written only by isRestAuthenticated, and authenticateRest does nothing
     * while it is true.
     */
    private boolean restAuthenticated;

    /**
     * setRestParams maps this enum to Config.ServerComponent by ordinal, so both enums must keep
     * the same constants in the same order.
     */
    public enum ServerComponent {CNC, CONFIG, AUTH};

    /**
     * host, port, basePath, uriScheme and serverComponent are always written together by
     * setRestParams; both check methods treat any null among them as missing.
     */
    private String host;
    private String port;
    private String basePath;
    private String uriScheme;
    private ServerComponent serverComponent;

    private final IBinder binder = new LocalBinder();

    /**
     * Starts at NONE, so every Bluetooth-only call throws until setBluetoothBearerEnabled
     * succeeds.
     */
    private Bearer activeBearer = Bearer.NONE;

    /**
     * 1 << 24 is computed as an int, 16777216, then widened to long; setNextSequenceNo accepts
     * only values strictly between 0 and this.
     */
    public static final long INVALID_MCP_SEQUENCE_NO = 1 << 24;

    /**
     * The client's platform scan callback. leScanProxy forwards to it, and it is kept between
     * calls so later setBluetoothBearerEnabled overloads that pass null can reuse it.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;

    /**
     * Delay before startBrowsing's posted stopBrowsingTask ends discovery, so each browse lasts at
     * most one window of this length.
     */
    public static final int DISCOVERY_TIMEOUT = 3000; // 3 seconds in millis
    /**
     * Guards startBrowsing and stopBrowsing so discovery starts and stops only once per session.
     * It also stops restartNSDManager from replacing the listener that an active discovery was
     * started with.
     */
    private boolean browsing;;
    /**
     * Null until restartNSDManager runs; startBrowsing and stopBrowsing call it without a null
     * check.
     */
    private NsdManager nsdManager;
    private NsdManager.ResolveListener resolveListener;
    private NsdManager.DiscoveryListener discoveryListener;

    /**
     * Returns the outer service directly, so only clients in the same process can use the binding.
     */
    public class LocalBinder extends Binder {
        public MeshService getService() {
             return MeshService.this;
        }
    }

    /**
     * Handed to MeshApi in onBind. It turns a byte array into a list of SensorValue records, each
     * a 2-byte type index followed by a value whose length depends on that type.
     */
    private class SensorValueDecoder implements SensorDecoder {
        @Override
        public List<SensorValue> decodeSensorValues(byte[] msgData, int offset) {
            List<SensorValue> values = new ArrayList<SensorValue>();
            // Loops while at least two bytes remain from offset, enough for another type field.
            // Example: length 7 with a 3-byte value starting at offset 0 reads the type at 0 to 1
            // and the value at 2 to 4, leaves offset at 5, and 5 < 6 starts a second record.
            while (offset < msgData.length - 1) {
                // offset now points at the value, just past the type field.
                offset += 2;
                // Rejects a record with fewer than two bytes after its type field. Example: length
                // 3 from offset 0 gives offset 2, and 3 > 2 throws.
                if (offset + 1 > msgData.length - 1) {
                    throw new IllegalArgumentException("Sensor value data has illegal length.");
                }

                SensorValue.SensorType[] sensorTypes = SensorValue.SensorType.values();
                // Reads the 2-byte type field at the start of the record. The number is an index
                // into SensorType.values(), so reordering that enum changes how stored data
                // decodes.
                int typeIndex = ByteUtils.readInt(msgData, offset - 2, 2, true);
                if (typeIndex < 0 || typeIndex >= sensorTypes.length) {
                    throw new IllegalArgumentException("Sensor value data has unknown sensor type.");
                }

                SensorValue value = new SensorValue(sensorTypes[typeIndex]);
                // The value length comes from the decoded type, not from the data, so a wrong type
                // index shifts every following record.
                value.setEncodedValue(ByteUtils.readBytes(msgData, offset, value.getEncodedValueSize(), false));
                values.add(value);
                // Advances past the value so the next loop pass reads the next type field.
                offset += value.getEncodedValueSize();
            }
            return values;
        }
    }

    /**
     * Throws NullPointerException if setHandler was never called. Returns null once the weakly
     * held handler has been garbage collected.
     */
    Handler getMessageHandler() {
        return messageHandlerRef.get();
    }

    /**
     * Adapts the core's ScanCallback to the platform LeScanCallback by unwrapping the
     * DeviceHandle. Results are dropped while no client callback is stored.
     */
    private ScanCallback leScanProxy = new ScanCallback() {


        @Override
        public void onScanResult(final DeviceHandle device, int rssi,
                byte[] scanRecord) {
            if (leScanCallback != null) {
                leScanCallback.onLeScan(device.getDevice(), rssi, scanRecord);
            }
        }

    };

    /**
     * Weak so the service does not keep a client's handler alive. Callers of setHandler must hold
     * their own strong reference, or NSD and bearer messages get a null target.
     */
    private WeakReference<Handler> messageHandlerRef;

    /**
     * Posted by startBrowsing so discovery ends on its own after DISCOVERY_TIMEOUT.
     */
    private Runnable stopBrowsingTask = new Runnable() {
        @Override
        public void run() {
            stopBrowsing();
        }
    };

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the service;
     * stopBrowsingTask runs on that thread.
     */
    private Handler handler = new Handler();


    /**
     * Get the server component set for REST calls
     *
     * @return server component
     */
    public ServerComponent getServerComponent() {

        return serverComponent;
    }

    /**
     * Get site id
     *
     * @return Site id
     */
    public String getSiteId() {

        return siteId;
    }

    /**
     * Get the mesh id generated from the network key or pass phrase
     *
     * @return mesh id
     */
    public String getMeshId() {

        return meshId;
    }

    /**
     * Collects every missing REST setting into one message before throwing. Example: with only
     * host and siteId null, the message contains "|host||site id|". Unlike checkGatewaySettings,
     * it also requires the tenant, site, mesh id and application code.
     */
    void checkRestParams() {

        String missingParams = "";
        if (serverComponent == null) {
            missingParams += "|ServerComponent|";
        }
        if (host == null) {
            missingParams += "|host|";
        }
        if (port == null) {
            missingParams += "|port|";
        }
        if (basePath == null) {
            missingParams += "|base path|";
        }
        if (uriScheme == null) {
            missingParams += "|uri scheme|";
        }
        if (tenantId == null) {
            missingParams += "|tenant id|";
        }
        if (siteId == null) {
            missingParams += "|site id|";
        }
        if (meshId == null) {
            missingParams += "|mesh id (generated from network key)|";
        }
        if (applicationCode == null) {
            missingParams += "|application code|";
        }
        if (missingParams.length() > 0) {
            throw new IllegalArgumentException("REST parameters (" + missingParams + ") not set correctly. Have you called to setRestParams method? ");
        }
    }

    /**
     * Checks only the server settings from setRestParams. It throws IllegalStateException, which
     * is the exact type isRestConfigured catches.
     */
    private void checkGatewaySettings() {

        String missingParams = "";
        if (serverComponent == null) {
            missingParams += "|ServerComponent|";
        }
        if (host == null) {
            missingParams += "|host|";
        }
        if (port == null) {
            missingParams += "|port|";
        }
        if (basePath == null) {
            missingParams += "|base path|";
        }
        if (uriScheme == null) {
            missingParams += "|uri scheme|";
        }
        if (missingParams.length() > 0) {
            throw new IllegalStateException("Gateway settings not configured: " + missingParams);
        }
    }

    static MeshService getInstance() {
        return instance;
    }

    /**
     * Does nothing when the bearer is unchanged, so a new scanMode is not applied while already on
     * BLUETOOTH. Moving to BLUETOOTH initializes the core with scanMode; moving to CLOUD releases
     * the core's resources; NONE changes only the field.
     */
    private void switchBearer(Bearer bearer, int scanMode) {
        if (bearer != activeBearer) {
            activeBearer = bearer;
            switch (bearer) {
                case NONE:
                    break;
                case BLUETOOTH:
                    meshCore.initialize(scanMode);
                    break;
                case CLOUD:
                    meshCore.releaseResources();
                    break;
            }
        }
    }

    /**
     * nsdManager stays null until restartNSDManager fetches the system service, which needs a
     * context only available after the service is attached.
     */
    public MeshService() {
        applicationCode = "com.calterex.csrmeshdemo2";
        nsdManager = null;
    }

    /**
     * Converts a shortcode into an authorisation code
     * @param shortCode the short code string to convert
     * @return the authorisation code as a long
     * @throws IllegalArgumentException if shortCode is null
     */
    public static long getAuthorizationCode(String shortCode) {
        if (shortCode == null) {
            throw new IllegalArgumentException("shortCode cannot be null.");
        }
        // Null is rejected here so the core never sees it; all other parsing of the code happens
        // in MeshApi.shortCodeLow.
        return MeshApi.shortCodeLow(shortCode);
    }

    /**
     * Returns a 31 bit device ID from a uuid
     * @param uuid the UUID to generate the device ID from
     * @return the deviceID as an int
     */
    public static int getDeviceHash31FromUuid(UUID uuid) {
        if (uuid == null) {
            throw new IllegalArgumentException("uuid cannot be null.");
        }
        // Only the null check happens here; the hashing is done by MeshApi.uuidToId.
        return MeshApi.uuidToId(uuid);
    }

    /**
     * Returns a 64 bit device ID from a uuid
     * @param uuid the UUID to generate the device ID from
     * @return device ID as an long
     */
    public static long getDeviceHash64FromUuid(UUID uuid) {
        if (uuid == null) {
            throw new IllegalArgumentException("uuid cannot be null.");
        }
        // Same as the 31-bit variant, but the 64-bit value comes from MeshApi.uuidToLong.
        return MeshApi.uuidToLong(uuid);
    }
    /**
     * Returns a device ID from a short code
     * @param shortCode the short code to generate the device ID from
     * @return The device ID as an int
     */
    public static int getDeviceHashFromShortCode(String shortCode) {
        if (shortCode == null) {
            throw new IllegalArgumentException("shortCode cannot be null.");
        }
        return MeshApi.shortCodeToId(shortCode);
    }

    /**
     * Advertise this device for association.
     *
     * @param shortName Short name to advertise
     * @param uuid UUID to advertise
     * @param shortCodeHashType Hash type flag passed to the mesh core
     * @param authCode Authorisation code
     */
    public void advertiseForAssociation(String shortName, UUID uuid, boolean shortCodeHashType, long authCode) {
        // Runs on any bearer; only the name and UUID are null-checked, and the flag and authCode
        // go to the core unchanged.
        if (shortName == null) {
            throw new IllegalArgumentException("shortName can't be null.");
        }
        if (uuid == null) {
            throw new IllegalArgumentException("uuid can't be null.");
        }
        meshCore.advertiseForAssociation(shortName, uuid, shortCodeHashType, authCode);
    }

    /**
     * Starts association with a device.
     * Requires bearer BLUETOOTH.
     *
     * @param deviceHash 31 bit hash of the device's UUID, checked as a device hash
     * @param authCode Authorisation code passed to the mesh core, 0 if the device has none
     * @param bridgeId31bit Whether the hash is a 31 bit hash
     * @param deviceId Device id to give the device, checked before it is passed on
     * @return value returned by the mesh core
     */
    public int associateDevice(int deviceHash, long authCode, boolean bridgeId31bit, int deviceId) {
        // Arguments are validated before the bearer check, so bad values fail even on the wrong
        // bearer. A wrong bearer raises IllegalArgumentException here rather than
        // IllegalStateException.
        Validator.checkDeviceHash(deviceHash);
        Validator.checkId(deviceId);
        switch (activeBearer) {
        case BLUETOOTH:
            return meshCore.startAssociation(deviceHash, authCode, bridgeId31bit, deviceId);
        case CLOUD:
        case NONE:
        default:
            throw new IllegalArgumentException("Only valid for BLUETOOTH bearer.");
        }
    }

    /**
     * Initiates authentication with the REST interface unless it is already authenticated.
     *
     * @param uuid
     *            The uuid to authenticate with
     * @param dhmKey
     *            The dhm key to authenticate with
     * @param authListener
     *            Authentication listener to call back when authentication
     *            completes
     */
    public void authenticateRest(String uuid, byte[] dhmKey, AuthListener authListener) {

        // Skips all work while the cached flag is true. Because the flag refreshes only in
        // isRestAuthenticated, call that first if the server-side state may have changed.
        if (!restAuthenticated) {

            try {

                // The derived key and dhmKey go straight to the security API. ApiException is
                // caught, printed and reported to authListener as AUTHENTICATION_FAILED, so the
                // caller gets no exception, and the outcome arrives only through authListener.
                byte[] derivedNetworkKey = KeyUtils.deriveKey("NETKEY");

                // Sends the current applicationCode and meshId, which are null if
                // setApplicationCode or a key/pass phrase setter has not supplied them.
                MeshSecurityApi.getInstance().startAuthentication(getApplicationCode(), uuid, getMeshId(), derivedNetworkKey, dhmKey, authListener);
            } catch (ApiException e) {
                e.printStackTrace();
                if (authListener != null) {
                    authListener.notifyAuthenticationState(MeshSecurityApi.AuthenticationState.AUTHENTICATION_FAILED);
                }
            }
        }
    }

    /**
     * Broadcast a 16 byte public network key.
     *
     * @param key
     *            The 16 byte public network key
     */
    public void broadcastPublicNetworkKey(byte[] key) {
        // No bearer or length check; the key goes to the core as given.
        meshCore.broadcastPublicNetworkKey(key);
    }

    /**
     * Cancels specified transaction, if possible.
     * Requires bearer BLUETOOTH.
     *
     * @param transactionNumber
     *            Transaction number as returned by one of the requestDeviceSetting calls.
     */
    public void cancelTransaction(int transactionNumber) {
        switch (activeBearer) {
        case BLUETOOTH:
            // The transaction number must come from a requestDeviceSetting call; the core decides
            // what happens to unknown numbers.
            meshCore.cancelTransaction(transactionNumber);
            break;
        case CLOUD:
        case NONE:
        default:
            throw new IllegalStateException("Only valid for BLUETOOTH bearer");
        }
    }

    /**
     * Connect to previously disconnected bridge device.
     * Requires bearer BLUETOOTH.
     *
     * @param bridgeDevice
     *            Previously disconnected bridge to connect to.
     */
    public void connectBridge(BluetoothDevice bridgeDevice) {
        if (bridgeDevice == null) {
            throw new IllegalArgumentException("bridgeDevice can't be null.");
        }

        switch (activeBearer) {
        case BLUETOOTH:
            // The platform device is wrapped in a DeviceHandle because the core works only with
            // that type.
            meshCore.connect(new DeviceHandle(bridgeDevice));
            break;
        case CLOUD:
        case NONE:
        default:
            throw new IllegalStateException("Only valid for BLUETOOTH bearer");
        }
    }

    /**
     * Disconnects all connected bridges.
     */
    public void disconnectAllBridges() {
        // Every current Bearer constant reaches clearDevices, so this works on any bearer; the
        // default branch matters only if new constants are added.
        switch (activeBearer) {
        case BLUETOOTH:
          case CLOUD:
          case NONE:
            meshCore.clearDevices();
            break;
          default:
              break;
          }
    }

    /**
     * Disconnects a connected bridge.
     * Requires bearer BLUETOOTH.
     *
     * @param bluetoothAddress
     *            Bluetooth address of the bridge to disconnect
     */
    public void disconnectBridge(String bluetoothAddress) {
        if (bluetoothAddress == null) {
            throw new IllegalArgumentException("bluetoothAddress can't be null.");
        }

        switch (activeBearer) {
        case BLUETOOTH:
            // Bridges are identified by Bluetooth address, matching the strings
            // getConnectedBridges returns.
            meshCore.removeDeviceByAddress(bluetoothAddress);
            break;
        case CLOUD:
        case NONE:
        default:
            throw new IllegalStateException("Only valid for BLUETOOTH bearer");
        }
}

    /**
     *
     * Returns the bearer that is used for messages sent with MeshService.
     *
     * @return The currently active bearer
     */
    public Bearer getActiveBearer() {
        return activeBearer;
    }

    /**
     * Get the application code that will be sent to the REST interface
     *
     * @return Application code sent to the REST interface
     */
     public String getApplicationCode() {
         return applicationCode;
     }

     /**
     * Get REST interface base path
     *
     * @return REST interface base path
     */
    public String getBasePath() {
         return basePath;
    }

    /**
     * Get list of currently connected bridges.
     * Requires bearer BLUETOOTH.
     *
     * @return List of connected bridges.
     */
    public ArrayList<String> getConnectedBridges() {

        switch (activeBearer) {
        case BLUETOOTH:
            // Returns the core's list as given by getDevices; whether it is a copy depends on
            // MeshApi.
            return meshCore.getDevices();

        case CLOUD:
        case NONE:
        default:

            throw new IllegalStateException("Only valid for BLUETOOTH bearer");
        }
    }

    /**
     * Get the 16 bit address of the device the controller acts through.
     * Requires bearer BLUETOOTH.
     *
     * @return Controller address.
     */
    public int getControllerAddress() {

        switch (activeBearer) {
        case BLUETOOTH:
            // Reads the value written by setControllerAddress through the core's device id.
            return meshCore.getDeviceId();
        case CLOUD:
        case NONE:
        default:
            throw new IllegalStateException("Only valid for BLUETOOTH bearer");
        }
    }

    /**
     * Get server host
     *
     * @return host
     */
    public String getHost() {
        return host;
    }

    public byte[] getNetworkIv() {
        // Reads the same core value that setNetworkIv writes; there is no bearer
        // check.
        return meshCore.getNetworkIv();
    }

    /**
     * Get next sequence number for messages
     * Requires bearer BLUETOOTH.
     *
     * @return next sequence number
     */
    public long getNextSequenceNo() {
            switch (activeBearer) {
            case BLUETOOTH:
                    // Comes from the core's session counter.
                    return meshCore.getSessionCounter();
            case CLOUD:
            case NONE:
            default:
                throw new IllegalStateException("Only valid for BLUETOOTH bearer");
            }
    }

    /**
     * Get server port
     *
     * @return port
     */
    public String getPort() {
         return port;
    }

    /**
     * Get time to live (ttl) for messages sent over mesh network.
     * Requires bearer BLUETOOTH.
     *
     * @return ttl
     */
    public int getTTL() {
        switch (activeBearer) {
        case BLUETOOTH:
            // Reads the value setTTL stores, already widened to 0 to 255.
            return meshCore.getTtl();
        case CLOUD:
        case NONE:
        default:
            throw new IllegalStateException("Only valid for BLUETOOTH bearer");
        }
    }

    /**
     * Get tenant id
     *
     * @return Tenant id
     */
    public String getTenantId() {
         return tenantId;
    }

    /**
     * Get server uri scheme
     *
     * @return uri scheme
     */
    public String getUriScheme() {
         return uriScheme;
    }

    /**
     * Query if automatic connection to bridges is enabled.
     * Requires bearer BLUETOOTH.
     *
     * @return true if enabled, false otherwise
     */
    public boolean isAutoConnectEnabled() {
        switch(activeBearer) {
        case BLUETOOTH:
            // The result is the core's isAutoConnectEnabled flag.
            return meshCore.isAutoConnectEnabled();
        case CLOUD:
        case NONE:
        default:
            throw new IllegalStateException("Only valid for BLUETOOTH bearer");
        }
    }

    /**
     * Query if user is authenticated with REST interface
     *
     * @return true if authenticated, false otherwise
     */
     public boolean isRestAuthenticated() {
         // Asks the MeshSecurityApi singleton every time and caches the answer for
         // authenticateRest to read.
         restAuthenticated = MeshSecurityApi.getInstance().getAuthenticationState() == MeshSecurityApi.AuthenticationState.AUTHENTICATED;
         return restAuthenticated;
    }

    /**
     * Query if REST interface parameters have been set.
     *
     * @return true if set, false otherwise
     */
     public boolean isRestConfigured() {
         // Returns false when any gateway setting is missing or tenantId or siteId is null. Unlike
         // checkRestParams, it does not look at meshId or applicationCode.
         try {
             checkGatewaySettings();
         } catch (IllegalStateException e) {
             return false;
         }
         return tenantId != null && siteId != null;
    }

    /**
     * Bind to service, creating the mesh core on first bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // The core is created only once per service object, so later binds reuse its state. The
        // sensor decoder and action utilities are fixed at creation.
        if (meshCore == null) {
            meshCore = new MeshApi(this, new SensorValueDecoder(), new MeshActionUtils());
        }
        // Published only after the core exists, so code reaching the service through getInstance
        // sees an initialized core.
        MeshService.instance = this;

        // Prepares the NSD listeners only; discovery itself starts only in startBrowsing.
        if(intent.getBooleanExtra(EXTRA_START_NSD_FLAG, true)){
            restartNSDManager();
        }
        return binder;
    }

    /**
     * Clean up MeshApi instance when service instance is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // After quitMesh the field is nulled, so any later call on this service object throws
        // NullPointerException.
        meshCore.quitMesh();
        meshCore = null;
    }

    /**
     * Process data received from a mesh device.
     *
     * @param device
     *            Device to process the advertisement packet for
     * @param scanRecord
     *            The content of the advertisement record offered by the remote
     *            device.
     * @param rssi
     *            The rssi value
     * @return True if mesh message was decoded, false otherwise
     */
    public boolean processMeshAdvert(BluetoothDevice device,
            byte[] scanRecord, int rssi) {
        // Both arguments are checked before the core is touched.
        if (device == null) {
            throw new IllegalArgumentException("device can't be null.");
        }

        if (scanRecord == null) {
            throw new IllegalArgumentException("scanRecord can't be null.");
        }

        // All three bearers parse adverts, so scan records are decoded even with cloud or no
        // bearer active.
        switch (activeBearer) {
        case BLUETOOTH:
        case NONE:
        case CLOUD:
            // With no core the switch falls through to default and the method returns false
            // instead of throwing.
            if (meshCore != null) {
                return meshCore.parseScanRecord(new DeviceHandle(device), scanRecord, rssi);
            }
        default:
        }
        return false;
    }

    /**
     * Reset mesh device.
     * Requires bearer BLUETOOTH.
     *
     * @param deviceId
     *            Device ID of the mesh device
     * @param deviceKey
     *            Device key passed to the mesh core
     */
    public void resetDevice(int deviceId, byte[] deviceKey) {
        // Only the id is validated; deviceKey goes to the core unchecked. A wrong bearer raises
        // IllegalArgumentException.
        Validator.checkId(deviceId);
        switch (activeBearer) {
        case BLUETOOTH:
            meshCore.resetDevice(deviceId, deviceKey);
            break;
        case CLOUD:
        case NONE:
        default:
            throw new IllegalArgumentException("Only valid for BLUETOOTH bearer.");

        }
    }

    /**
     * Respond with network security status.
     * This responds to the request from the mesh device to provide the network security settings for the network it belongs to.
     * Requires bearer BLUETOOTH.
     *
     * @param deviceId The device from which the request was received.
     * @param deviceKey The device key used to secure the request and response on the air.
     * @param networkKey The network key of the network the device is to join.
     * @param passPhrase The network pass phrase.
     * @param networkIv The network initialization vector used on the network the device is to join.
     */
    public int respondNetworkSecurityStatus(int deviceId, byte[] deviceKey,
            byte[] networkKey, String passPhrase, byte[] networkIv) {
        // Passes the device key, network key, pass phrase and IV to the core's associateWithKeys
        // unchecked; only deviceId is validated.
        Validator.checkId(deviceId);
        switch (activeBearer) {
        case BLUETOOTH:
            return meshCore.associateWithKeys(deviceId, deviceKey, networkKey,
                    passPhrase, networkIv);
        case CLOUD:
        case NONE:
        default:
            throw new IllegalArgumentException("Only valid for BLUETOOTH bearer.");

        }
    }

/**
 * Sets up the NSD manager and its listeners unless browsing is in progress
 */

    public void restartNSDManager() {

        // Rebuilds the manager and listeners only when not browsing, because stopServiceDiscovery
        // must receive the same listener object discoverServices was given.
        if(!browsing) {

            // Uses the application context so the system service is not tied to a shorter-lived
            // context.
            nsdManager = (NsdManager)getApplicationContext().getSystemService(Context.NSD_SERVICE);

            // After NSD resolves a service's host and port, this listener starts a TinyDNS-SD
            // query for the same service type to read the TXT record keys NSD does not expose
            // here.
            resolveListener = new NsdManager.ResolveListener() {

                @Override
                public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    // Failures are not reported to the client handler.
                }

                @Override
                public void onServiceResolved(final NsdServiceInfo serviceInfo) {

                    // Use TinyDNS-SD to extract the GW UUID from the discovered TXT record
                    final DiscoverResolver[] txtResolver = new DiscoverResolver[1];
                    txtResolver[0] = new DiscoverResolver(instance.getApplicationContext(),
                            "_csrmeshgw._tcp.", new DiscoverResolver.Listener() {
                        
                        
                        // Called with every service the resolver knows. Only results whose name
                        // matches the resolved service become messages, and the resolver stops
                        // once one has been sent.
                        public void onServicesChanged(Map<String, MDNSDiscover.Result> services) {

                            boolean found = false;
                            for (MDNSDiscover.Result result : services.values()) {
                                if (!result.srv.fqdn.startsWith(serviceInfo.getServiceName() + ".")) {
                                    continue;
                                }

                                // Values come from the mDNS TXT dictionary; a missing key gives
                                // null, and null is what goes into the bundle.
                                String gatewayUuid = result.txt.dict.get("gw_uuid");
                                String gatewayBasePath = result.txt.dict.get("cgi_base_path");
                                String gatewayUriScheme = result.txt.dict.get("cgi_uri_scheme");

                                // Name, host and port come from the NSD-resolved serviceInfo,
                                // while UUID, base path and URI scheme come from the TXT record of
                                // each mDNS result.
                                Bundle gwDataBundle = new Bundle();
                                gwDataBundle.putString("GWNAME", serviceInfo.getServiceName());
                                gwDataBundle.putString("GWHOST", serviceInfo.getHost().getHostAddress());
                                gwDataBundle.putString("GWPORT", String.valueOf(serviceInfo.getPort()));
                                gwDataBundle.putString("GWUUID", gatewayUuid);
                                gwDataBundle.putString("GWBPATH", gatewayBasePath);
                                gwDataBundle.putString("GWURISCHEME", gatewayUriScheme);

                                // Send the gateway details to the message handler
                                Message msgCallback = Message.obtain(MeshService.this.messageHandlerRef.get(), 510);
                                msgCallback.setData(gwDataBundle);
                                msgCallback.sendToTarget();
                                found = true;
                            }
                            if (found) {
                                txtResolver[0].stop();
                            }
                        }
                    });
                    txtResolver[0].start();
                }
            };

            // Found services are handed to NsdManager for resolution through the one shared
            // resolveListener; start, loss and stop events do nothing.
            discoveryListener = new NsdManager.DiscoveryListener() {

                @Override
                public void onDiscoveryStarted(String regType) {
                }

                @Override
                public void onServiceFound(NsdServiceInfo service) {
                    nsdManager.resolveService(service, new NsdManager.ResolveListener() {
                        @Override
                        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                            resolveListener.onResolveFailed(serviceInfo, errorCode);
                        }

                        @Override
                        public void onServiceResolved(NsdServiceInfo serviceInfo) {
                            resolveListener.onServiceResolved(serviceInfo);
                        }
                    });
                }

                @Override
                public void onServiceLost(NsdServiceInfo service) {
                }

                @Override
                public void onDiscoveryStopped(String serviceType) {
                }

                @Override
                public void onStartDiscoveryFailed(String serviceType, int errorCode) {

                    // A failed start clears the browsing flag so browsing can be started again.
                    handler.removeCallbacks(stopBrowsingTask);
                    browsing = false;

                }

                @Override
                public void onStopDiscoveryFailed(String serviceType, int errorCode) {

                    // The platform has already dropped this listener, so there is nothing left to stop.
                }
                
            };

        }
    }

    /**
     * Set application code, used when accessing the REST API
     *
     * @param applicationCode
     *            Default is com.calterex.csrmeshdemo2
     */
    public void setApplicationCode(String applicationCode) {
        // No validation; a null value is later reported by checkRestParams and sent by
        // authenticateRest.
        this.applicationCode = applicationCode;
    }

    /**
     * Set the attention state of a device before association.
     * Requires bearer BLUETOOTH.
     *
     * @param deviceHash
     *            31 bit hash of the device's UUID
     * @param attention
     *            Attention flag passed to the mesh core
     * @param attentionStateDuration
     *            Duration of the attention state
     */
    public void setAttentionPreAssociation(int deviceHash,
            boolean attention, int attentionStateDuration) {
        // The hash is validated as a device hash. The attention flag and the duration go to the
        // core's setAttention.
        Validator.checkDeviceHash(deviceHash);

        switch (activeBearer) {
        case BLUETOOTH:
            meshCore.setAttention(deviceHash, attention,
                    attentionStateDuration);
            break;
        case CLOUD:
        case NONE:
        default:
            throw new IllegalStateException("Only valid for BLUETOOTH bearer");
        }
    }

    /**
     * Set MeshService to use GATT to communicate with mesh devices over Bluetooth.
     */
    public void setBluetoothBearerEnabled(){
        // Passes a null callback, so a callback must already be stored or the final overload
        // throws IllegalStateException.
        setBluetoothBearerEnabled(null);
    }

    /**
     * Set MeshService to use GATT to communicate with mesh devices over Bluetooth.
     *
     * @param scanMode
     *            Used to specify the scanning duty cycle. Valid values are
     *            SCAN_MODE_LOW_POWER, SCAN_MODE_BALANCED and
     *            SCAN_MODE_LOW_LATENCY.
     */
    public void setBluetoothBearerEnabled(int scanMode){
        // Keeps whatever scan callback was stored earlier.
        setBluetoothBearerEnabled(null, scanMode);
    }

    /**
     * Set MeshService to use GATT to communicate with mesh devices over Bluetooth.
     *
     * @param leScanCallback
     *            LeScanCallback reference passed by the activity to receive devices scanned over Bluetooth LE
     */
    public void setBluetoothBearerEnabled(BluetoothAdapter.LeScanCallback leScanCallback){
        // Scan mode 0 equals ScanSettings.SCAN_MODE_LOW_POWER, so this default passes the check on
        // newer platforms.
        setBluetoothBearerEnabled(leScanCallback, 0);
    }

    /**
     * Set MeshService to use GATT to communicate with mesh devices over Bluetooth.
     *
     * @param leScanCallback
     *            LeScanCallback reference passed by the activity to receive devices scanned over Bluetooth LE
     * @param scanMode
     *            Used to specify the scanning duty cycle. Valid values are
     *            SCAN_MODE_LOW_POWER, SCAN_MODE_BALANCED and
     *            SCAN_MODE_LOW_LATENCY.
     */
    public void setBluetoothBearerEnabled(BluetoothAdapter.LeScanCallback leScanCallback, int scanMode) {
        // Validation runs only on API 21 and up; on older platforms any integer reaches
        // switchBearer and the core.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (scanMode != android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY &&
                    scanMode != android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_POWER &&
                    scanMode != android.bluetooth.le.ScanSettings.SCAN_MODE_BALANCED) {
                throw new IllegalArgumentException("scanMode must be one of the android.bluetooth.le.ScanSettings constants.");
            }
        }

        // A null argument keeps the stored callback, and the next check requires one to exist from
        // this or an earlier call.
        if(leScanCallback != null) {
            this.leScanCallback = leScanCallback;
        }

        if(this.leScanCallback == null) {
            throw new IllegalStateException("Bluetooth scan callback not set.");
        }


        // The proxy is registered on every call. The core is reinitialized only when the bearer
        // actually changes to BLUETOOTH.
        meshCore.setScanCallback(leScanProxy);
        switchBearer(Bearer.BLUETOOTH, scanMode);

    }


    /**
     * Controls if continuous Bluetooth LE scanning is enabled.
     * Requires bearer BLUETOOTH.
     *
     * @param enable
     *            If set to true continuous scans are enabled, false to disable
     */
    public void setContinuousLeScanEnabled(boolean enable) {
        switch (activeBearer) {
        case BLUETOOTH:
            // Maps to the core's setContinuousScanEnabled with the same flag.
            meshCore.setContinuousScanEnabled(enable);
            break;
        case CLOUD:
        case NONE:
        default:
            throw new IllegalStateException("Only valid for BLUETOOTH bearer");
        }
    }

    /**
     * Change address used for this app.
     * Requires bearer BLUETOOTH.
     *
     * @param address
     *            The 16 bit address of the device the controller acts through
     */
    public void setControllerAddress(int address) {
        // Limits the address to 16 bits, excluding 0. The %4x format pads with spaces, so the
        // message reads "0x   1 and 0xffff".
        if (address < 1 || address > 65535) {
            throw new IllegalArgumentException(
                    String.format("Device id out of range. Must be between 0x%4x and 0x%4x.",
                            1, 65535));
        }

        switch (activeBearer) {
        case BLUETOOTH:
            meshCore.setDeviceId(address);
            break;
        case CLOUD:
        case NONE:
        default:
            throw new IllegalStateException("Only valid for BLUETOOTH bearer");
        }
    }

    /**
     * Controls if the device discovery filter is enabled.
     *
     * @param enable
     *            If set to true monitoring is enabled, false to disable
     */
    public void setDeviceDiscoveryFilterEnabled(boolean enable) {
        // No bearer restriction: every current Bearer constant reaches setMonitoring, and there is
        // no default branch.
        switch (activeBearer) {
        case BLUETOOTH:
        case CLOUD:
        case NONE:
            meshCore.setMonitoring(enable);
        }
    }

    /**
     * Set the handler to receive mesh message callbacks.
     * @param meshMessageHandler This is the handler that MeshService will send callback messages to
     */
    public void setHandler(Handler meshMessageHandler) {
        if (meshMessageHandler == null) {
            throw new IllegalArgumentException("meshMessageHandler can't be null.");
        }
        // The core gets the handler for its own callbacks. The weak reference is what this class
        // uses for NSD gateway messages and the bearer-change message in setRestBearerEnabled.
        meshCore.setCallbackHandler(meshMessageHandler);
        this.messageHandlerRef = new WeakReference<>(meshMessageHandler);
    }

    /**
     * Set the Bluetooth LE callback to receive devices found during an active scans.
     * @param leScanCallback
     *            The callback to receive scan results
     */
    public void setLeScanCallback(BluetoothAdapter.LeScanCallback leScanCallback) {
        if(leScanCallback == null) {
            throw new IllegalArgumentException("leScanCallback can't be null.");
        }
        // Stored before registering the proxy so results arriving right away already have a
        // target.
        this.leScanCallback = leScanCallback;
        meshCore.setScanCallback(leScanProxy);
    }
    /**
     * Controls the listening modes of the MeshService. This can control
     * whether MeshService will listen to a notification from a remote device or also scan for a remote
     * device.
     * Requires bearer BLUETOOTH.
     *
     * @param notificationsEnable
     *            If set to true, notifications will be enabled.
     * @param scanningEnable
     *            If set to true, scanning will be enabled.
     */
    public void setMeshListeningMode(boolean notificationsEnable, boolean scanningEnable) {
        switch (activeBearer) {
        case BLUETOOTH:
            // Both flags go to the core in one call.
            meshCore.setNotificationsAndScanning(notificationsEnable, scanningEnable);
            break;
        case CLOUD:
        case NONE:
        default:
            throw new IllegalStateException("Only valid for BLUETOOTH bearer");
        }
    }

    /**
     * Set security parameter NETIV for access to mesh network.
     *
     * @param networkIv
     *            8 byte long IV
     */
    public void setNetworkIv(byte[] networkIv) {
        if (networkIv == null){
            throw new IllegalArgumentException("networkIv can't be null.");
        }
        // Exactly 8 bytes are required; the same 8 bytes are returned later by getNetworkIv.
        if (networkIv.length != 8) {
            throw new IllegalArgumentException("networkIv must be 8 bytes long.");
        }
        meshCore.setNetworkIv(networkIv);
    }

    /**
     * Set security parameter NETKEY for access to mesh network.
     *
     * @param networkKey Network key
     */
    public void setNetworkKey(byte[] networkKey) {
        if (networkKey == null) {
            throw new IllegalArgumentException("networkKey can't be null.");
        }

        // The core receives the key before meshId is regenerated; there is no bearer or length
        // check.
        meshCore.setNetworkKey(networkKey);

        // meshId is what checkRestParams requires and authenticateRest sends, so setting a key or
        // pass phrase is a precondition for REST authentication.
        meshId = MeshIdGenerator.generate();
    }

    /**
     * Store the pass phrase and use in the process for deriving the network key
     * @param passPhrase The pass phrase to set.
     */
    public void setNetworkPassPhrase(String passPhrase) {
        if (passPhrase == null) {
            throw new IllegalArgumentException("passPhrase can't be null.");
        }

        // The core receives the pass phrase before meshId is regenerated, just as setNetworkKey
        // does with the key.
        meshCore.setPassPhrase(passPhrase);

        meshId = MeshIdGenerator.generate();

    }

    /**
     * Set sequence number to start at for messages sent over mesh network.
     * Requires bearer BLUETOOTH.
     *
     * @param sequenceNo
     *            First sequence number
     */
    public void setNextSequenceNo(int sequenceNo) {
        switch (activeBearer) {
        case BLUETOOTH:
            // Accepts 1 to 16777215. Example: 16777216 or 0 throws IllegalStateException. An
            // accepted value is passed to the core's setNextSequenceNo.
            if (sequenceNo > 0 && sequenceNo < MeshService.INVALID_MCP_SEQUENCE_NO) {
                meshCore.setNextSequenceNo(sequenceNo);
            } else {
                throw new IllegalStateException("Invalid sequence number set!");
            }
            break;
        case CLOUD:
        case NONE:
        default:
            throw new IllegalStateException("Only valid for BLUETOOTH bearer");
        }
    }

    /**
     * Response timeout for messages sent over mesh network.
     * Requires bearer BLUETOOTH.
     *
     * @param timeoutMillis
     *            time in ms
     */
    public void setResendInterval(long timeoutMillis) {
        // Bounds are inclusive and checked before the bearer, so out-of-range values throw
        // IllegalArgumentException on any bearer.
        if (timeoutMillis < 100 || timeoutMillis > 60000) {
            throw new IllegalArgumentException("Time out value must be between 100 and " +
                                                    "60000 ms.");
        }

        switch (activeBearer) {
        case BLUETOOTH:
            meshCore.setTimeout(timeoutMillis);
            break;
        case CLOUD:
        case NONE:
        default:
            throw new IllegalStateException("Only valid for BLUETOOTH bearer");
        }
    }

     /**
     * Set bearer to cloud.
     *
     * @param tenantId
     *            Tenant id, kept unchanged if null
     * @param siteId
     *            Site id, kept unchanged if null
     */
     public void setRestBearerEnabled(String tenantId, String siteId) {
         // A null argument keeps the earlier value, so callers can switch bearer without repeating
         // ids.
         if (tenantId != null) {
             this.tenantId = tenantId;
         }
         if (siteId != null) {
             this.siteId = siteId;
         }
         // Moving to CLOUD releases the core's Bluetooth resources, and going back to BLUETOOTH
         // reinitializes them.
         switchBearer(Bearer.CLOUD, 0);
         // Posts a message with what 7 to the registered handler even when the bearer was already
         // CLOUD. setHandler must have been called first, or the weak reference is null.
         Message msgCallback = Message.obtain(messageHandlerRef.get(), 7);
         msgCallback.sendToTarget();
    }

    /**
     * Set cloud channel for making REST calls
     *
     * @param channel
     *            REST channel to use
     */
     public void setRestChannel(Config.Channel channel) {
         // Config is set statically, so the channel applies to every user of Config, not just this
         // service.
         Config.setChannel(channel);
    }

    /**
     * Set serverComponent, host, port and base path for REST calls
     * @param serverComponent The server component to set the details for
     * @param host The host or IP address of the server component
     * @param port The port that the server is listening on
     * @param basePath The path at which the REST API is accessed
     * @param uriScheme The uri scheme assigned to the server (e.g.  https)
     */
     public void setRestParams(ServerComponent serverComponent, String host, String port, String basePath, String uriScheme) {
         this.serverComponent = serverComponent;
         this.host = host;
         this.port = port;
         this.basePath = basePath;
         this.uriScheme = uriScheme;
         // Fields are assigned before forwarding, so a null serverComponent still updates them and
         // then throws NullPointerException at ordinal(). The enum is translated by position into
         // Config's own ServerComponent.
         Config.setServerInfo(Config.ServerComponent.values()[this.serverComponent.ordinal()], uriScheme, this.host, this.port, this.basePath);
    }

    /**
     * Retry count for messages sent over mesh network.
     * Requires bearer BLUETOOTH.
     *
     * @param retries
     *            Number of retries, between 0 and 100
     */
    public void setRetryCount(int retries) {
        // Accepts 0 to 100 inclusive before the bearer check; the count goes to the core's
        // setRetries.
        if (retries < 0 || retries > 100) {
            throw new IllegalArgumentException(
                    String.format("Number of retries must be between %d and %d.", 0, 100));
        }

        switch (activeBearer) {
        case BLUETOOTH:
            meshCore.setRetries(retries);
            break;
        case CLOUD:
        case NONE:
        default:
            throw new IllegalStateException("Only valid for BLUETOOTH bearer");
        }
    }

    /**
     * Set site id
     *
     * @param siteId
     *            Site id
     */
     public void setSiteId(String siteId) {
             this.siteId = siteId;
    }

    /**
     * Set time to live (ttl) for messages sent over mesh network.
     * Requires bearer BLUETOOTH.
     *
     * @param ttl
     *            8 bit ttl
     */
    public void setTTL(byte ttl) {
        switch (activeBearer) {
        case BLUETOOTH:
            // Masking turns the signed byte into 0 to 255. Example: (byte) 0xC8 is -56 in Java and
            // becomes 200.
            meshCore.setTtl(ttl & 0xff);
            break;
        case CLOUD:
        case NONE:
        default:
            throw new IllegalStateException("Only valid for BLUETOOTH bearer");
        }
    }

    /**
     * Set tenant id
     *
     * @param tenantId
     *            Tenant id
     */
     public void setTenantId(String tenantId) {
             this.tenantId = tenantId;
    }

    /**
     * Method to be called to put MeshService in to a state good to be destroyed.
     *
     * With the BLUETOOTH bearer active this resets the bearer and shuts down the mesh core.
     */
     public void shutDown() {
         // Only the BLUETOOTH bearer does anything: it resets to NONE so a later
         // setBluetoothBearerEnabled reinitializes the core, then quits the mesh. With CLOUD or
         // NONE the state is left as it is.
         switch (activeBearer) {
         case BLUETOOTH:
             activeBearer = Bearer.NONE;
             meshCore.quitMesh();
             break;
         case CLOUD:
         case NONE:
         default:
             break;
         }
    }

    /**
     * Start automatic connection to found bridges.
     * Requires bearer BLUETOOTH.
     *
     * @param numBridges Number of bridges to be simultaneously connected
     */
    public void startAutoConnect(int numBridges) {
        // Requires at least one bridge; the count goes to the core's startAutoConnect.
        if (numBridges <= 0) {
            throw new IllegalArgumentException("numBridges must be greater than 0.");
        }

        switch (activeBearer) {
        case BLUETOOTH:
            meshCore.startAutoConnect(numBridges);
            break;
        case CLOUD:
        case NONE:
        default:
            throw new IllegalStateException("Only valid for BLUETOOTH bearer");
        }
    }

    /**
     * Initiate browsing of new gateways using Android NSD (speaking mDNS)
     */
    public void startBrowsing() {
        // Needs nsdManager and discoveryListener from restartNSDManager, which onBind runs unless
        // the intent extra was false. The flag is set before discovery starts so repeated calls
        // are ignored.
        if (!browsing) {
            browsing = true;
            // The service type matches the one DiscoverResolver queries in the resolve listener,
            // so both sides see the same gateways.
            nsdManager.discoverServices("_csrmeshgw._tcp.", NsdManager.PROTOCOL_DNS_SD , discoveryListener);

            // Stop browsing after DISCOVERY_TIMEOUT
            handler.postDelayed(stopBrowsingTask, DISCOVERY_TIMEOUT);
        }
    }

    /**
     * Stop device advertisement for association
     */
    public void stopAdvertiseForAssociation() {
        // No bearer check; the core's stopAdvertiseForAssociation is called directly.
        meshCore.stopAdvertiseForAssociation();
    }

    /**
     * Stop automatic connection to found bridges.
     * Requires bearer BLUETOOTH.
     */
    public void stopAutoConnect() {
        switch (activeBearer) {
        case BLUETOOTH:
            // Maps to the core's stopAutoConnect.
            meshCore.stopAutoConnect();
            break;
        case CLOUD:
        case NONE:
        default:
            throw new IllegalStateException("Only valid for BLUETOOTH bearer");
        }
    }

    /**
     * Stop browsing for gateways using Android NSD (speaking mDNS)
     */

    public void stopBrowsing() {
        // Does nothing when not browsing, so the timed task and a manual call can both run without
        // calling stopServiceDiscovery twice.
        if (browsing) {
            browsing = false;
            nsdManager.stopServiceDiscovery(discoveryListener);
        }
    }

    /**
     * Update network security.
     * Requires bearer BLUETOOTH.
     *
     * @param deviceId The device id of the device we are associating with
     * @param deviceKey The device key of the remote device
     * @param networkPassPhrase Network pass phrase.
     * @param networkIv 8 byte initialization vector
     */
    public int  updateNetworkSecurity(int deviceId, byte[] deviceKey,
            String networkPassPhrase, byte[] networkIv) {
        // deviceId is validated on every bearer; the pass phrase and IV are checked only on
        // BLUETOOTH, and deviceKey is never checked.
        Validator.checkId(deviceId);

        switch (activeBearer) {
        case BLUETOOTH:
            if (networkPassPhrase == null){
                throw new IllegalArgumentException("network pass phrase can't be null.");
            }
            if (networkIv == null) {
                throw new IllegalArgumentException("networkIv can't be null.");
            }
            if (networkIv.length != 8) {
                throw new IllegalArgumentException("networkIv must be 8 bytes long.");
            }
            // Uses the pass phrase rather than a raw network key, unlike
            // respondNetworkSecurityStatus; the core's result is returned unchanged.
            return meshCore.associate(deviceId, deviceKey, networkPassPhrase, networkIv);
        case CLOUD:
        case NONE:
        default:
            throw new IllegalStateException("Only valid for BLUETOOTH bearer");
        }
    }
}
