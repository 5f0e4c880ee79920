/*
 * Runs a mesh networking stack on its own HandlerThread and acts as its single entry point. Most
 * public methods check their arguments and then forward to the singletons AssociationManager,
 * ConnectionManager, MeshSession, MessageTransport and MeshCrypto. Setup has a required order:
 * call setCallbackHandler, then initialize. The first initialize only starts the thread;
 * onLooperPrepared then builds the internal message handler and calls initialize again, which
 * wires callbacks and handlers into the singletons and posts message 6 to the caller's handler.
 * Messages from the stack arrive on the internal handler, which clears the association flag where
 * needed and relays them to the callback handler.
 */
package com.calterex.internal.mesh_le;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MeshApi extends HandlerThread {

	/**
	 * Two-byte marker that parseScanRecord looks for right after a service-data type byte; the
	 * service-UUID check further down compares the same two values written inline.
	 */
	private static final byte[] markerBytes = new byte[] { (byte) 0xF1, (byte) 0xFE };

	/**
	 * Holds the last value returned by ConnectionManager.enableRelay; setContinuousScanEnabled
	 * reads it to decide whether a disable call must reach the manager at all.
	 */
	private boolean relayEnabled = false;

	//Short code value lookup table
	private final static HashMap<Character, Long> shortCodeValues = new HashMap<Character, Long>();
	static {
		// Maps 32 characters to the 5-bit values 0 to 31 used by decodeShortCode; any character
		// outside this map makes a short code invalid. Upper and lower case are separate keys, so
		// 'B' is 0 and 'b' is 1.
		shortCodeValues.put('B', 0L);
		shortCodeValues.put('b', 1L);
		shortCodeValues.put('C', 2L);
		shortCodeValues.put('D', 3L);
		shortCodeValues.put('d', 4L);
		shortCodeValues.put('F', 5L);
		shortCodeValues.put('f', 6L);
		shortCodeValues.put('G', 7L);
		shortCodeValues.put('g', 8L);
		shortCodeValues.put('H', 9L);
		shortCodeValues.put('h', 10L);
		shortCodeValues.put('K', 11L);
		shortCodeValues.put('L', 12L);
		shortCodeValues.put('M', 13L);
		shortCodeValues.put('m', 14L);
		shortCodeValues.put('N', 15L);
		shortCodeValues.put('n', 16L);
		shortCodeValues.put('P', 17L);
		shortCodeValues.put('p', 18L);
		shortCodeValues.put('R', 19L);
		shortCodeValues.put('r', 20L);
		shortCodeValues.put('T', 21L);
		shortCodeValues.put('t', 22L);
		shortCodeValues.put('U', 23L);
		shortCodeValues.put('V', 24L);
		shortCodeValues.put('W', 25L);
		shortCodeValues.put('X', 26L);
		shortCodeValues.put('4', 27L);
		shortCodeValues.put('5', 28L);
		shortCodeValues.put('6', 29L);
		shortCodeValues.put('8', 30L);
		shortCodeValues.put('9', 31L);
	}

	/**
	 * Held weakly; onLooperPrepared refuses to start if the context has been collected by the time
	 * the thread runs.
	 */
	private WeakReference<Context> context;

	/**
	 * Claimed atomically by startAssociation so only one association runs at a time; only the
	 * message handler releases it, on messages 102, 103 and 223.
	 */
	private AtomicBoolean associating = new AtomicBoolean(false);
	private AtomicBoolean scanning = new AtomicBoolean(false);
	/**
	 * Weak, so the caller must keep its own strong reference to the scan callback or it may be
	 * lost before initialize passes it on.
	 */
	private WeakReference<ScanCallback> scanCallback;
	private ConnectionCallback connectionCallback;
	private DeviceCallback deviceCallback;

	/**
	 * Caller-side handler that receives every relayed message and the initialization message 6; it
	 * must be set before initialize, or onLooperPrepared throws.
	 */
	private Handler callbackHandler;
	/**
	 * Bound to this thread's looper; created in onLooperPrepared and handed to AssociationManager
	 * and MeshSession during the second initialize pass.
	 */
	private MeshMessageHandler messageHandler;

	private int scanMode;
	/**
	 * Gates message 101 in MeshMessageHandler; changed only through setMonitoring.
	 */
	private boolean monitoring;

	/**
	 * Cleared whenever monitoring is switched off.
	 */
	private HashSet<Integer> seenDevices = new HashSet<Integer>();

	/**
	 * Stores the callbacks and a weak reference to the context, then records this object in the
	 * static instance field. A null context throws NullPointerException. The thread is not started
	 * here; initialize does that.
	 */
	public MeshApi(Context context, ConnectionCallback connectionCallback, DeviceCallback deviceCallback) {

		super("MeshApi");
		this.connectionCallback = connectionCallback;
		this.deviceCallback = deviceCallback;
		if (context == null)
			throw new NullPointerException("Context cannot be null.");

		this.context = new WeakReference<Context>(context);
		instance = this;
	}

	/**
	 * Writes the most significant half of the UUID at offset 0 and the least significant half at
	 * offset 8 of a 16-byte buffer, reverses the whole buffer, and hashes it to a long. A null
	 * UUID is rejected with IllegalArgumentException.
	 */
	public static long uuidToLong(UUID uuid) {
		if (uuid == null)
			throw new IllegalArgumentException("UUID cannot be null.");

		byte byteBuf[] = new byte[16];
		ByteUtils.writeLong(uuid.getMostSignificantBits(), byteBuf, 0, 8, false);
		ByteUtils.writeLong(uuid.getLeastSignificantBits(), byteBuf, 8, 8, false);
		ByteUtils.reverse(byteBuf);
		return MeshCrypto.hash(byteBuf, false, false);
	}

	/**
	 * Offers the id to MeshSession first; AssociationManager is asked only when the session
	 * reports that it did not cancel it.
	 */
	private void cancelRequest(int id, boolean keep) {
		if (!MeshSession.getInstance().cancelRequest(id, keep))
			AssociationManager.getInstance().cancelRequest(id, keep);
	}

	/**
	 * A null handler drops the message silently; otherwise the bundle rides on a pooled Message
	 * queued to that handler.
	 */
	private void postMessage(Handler handler, int message, Bundle messageData) {
		if (handler != null) {
			Message msg = Message.obtain(handler, message);
			msg.setData(messageData);
			msg.sendToTarget();
		}
	}

	/**
	 * Returns the high part of the decoded short code, which is at most 31 bits; the mask keeps
	 * the int non-negative. Invalid codes throw from decodeShortCode.
	 */
	public static int shortCodeToId(String string) {
		ShortCode code = decodeShortCode(string);
		return (int) (code.high & 0x7fffffff);
	}

	/**
	 * Uses the same byte layout as uuidToLong but a different last hash flag, then masks the
	 * result to 31 bits so the id is never negative.
	 */
	public static int uuidToId(UUID uuid) {
		if (uuid == null)
			throw new IllegalArgumentException("UUID cannot be null.");

		byte byteBuf[] = new byte[16];
		ByteUtils.writeLong(uuid.getMostSignificantBits(), byteBuf, 0, 8, false);
		ByteUtils.writeLong(uuid.getLeastSignificantBits(), byteBuf, 8, 8, false);
		ByteUtils.reverse(byteBuf);
		return (int) (MeshCrypto.hash(byteBuf, false, true) & 0x7fffffff);
	}

	public static long shortCodeLow(String string) {
		ShortCode code = decodeShortCode(string);
		return code.low;
	}

	/**
	 * Expects exactly 24 characters. Every fifth character (indexes 4, 9, 14 and 19) is skipped
	 * without any check, which leaves 20 symbols of 5 bits each.
	 */
	private static ShortCode decodeShortCode(String sc) {
		ShortCode code = null;

		if (sc == null || sc.length() != 24)
			throw new IllegalArgumentException("Short code is not valid.");

		code = new ShortCode();

		long[] decoded = new long[20];
		long checksum = 0;

		// i walks the characters and j counts the kept symbols; j ends at 20, the size of decoded.
		for (int i = 0, j = 0; i < sc.length(); i++)
			if (((i + 1) % 5) != 0) {
				Long value = shortCodeValues.get(sc.charAt(i));
				if (value == null) // sanity check (invalid char)
					throw new IllegalArgumentException("Short code is not valid.");
				checksum += value;
				decoded[j++] = value;
			}

		// The sum of all 20 values must be a multiple of 32, including the last symbol, which
		// carries no payload bits. For example, a sum of 320 passes and 321 fails.
		if (checksum % 32 != 0)
			throw new IllegalArgumentException("Short code is not valid - checksum check failed.");

		// high takes symbols 0 to 5 whole (30 bits) and the top bit of symbol 6 as bit 0, giving
		// 31 bits. For example, symbol 0 equal to 1 with all others 0 gives high = 1 << 26 =
		// 67108864.
		code.high = (((decoded[0] & 0x1f) << 26) | ((decoded[1] & 0x1f) << 21) | ((decoded[2] & 0x1f) << 16)
				| ((decoded[3] & 0x1f) << 11) | ((decoded[4] & 0x1f) << 6) | ((decoded[5] & 0x1f) << 1) | ((decoded[6] & 0x10) >> 4));
		// low takes the lower 4 bits of symbol 6 as bits 60 to 63 and symbols 7 to 18 as twelve
		// 5-bit groups below them, filling all 64 bits, so low can be negative; symbol 19 only
		// feeds the checksum.
		code.low = ((((decoded[6] & 0x0f) << 60) | ((decoded[7] & 0x1f) << 55) | ((decoded[8] & 0x1f) << 50)
				| ((decoded[9] & 0x1f) << 45) | ((decoded[10] & 0x1f) << 40) | ((decoded[11] & 0x1f) << 35)
				| ((decoded[12] & 0x1f) << 30) | ((decoded[13] & 0x1f) << 25) | ((decoded[14] & 0x1f) << 20)
				| ((decoded[15] & 0x1f) << 15) | ((decoded[16] & 0x1f) << 10) | ((decoded[17] & 0x1f) << 5) | (decoded[18] & 0x1f)));
		return code;
	}

	/**
	 * getAndSet tests and claims the flag in one step, so a second call while an association is
	 * running throws MeshApiException.
	 */
	public int startAssociation(int uuidHash, long authCode, boolean advertising, int deviceId) {
		// Check we're not already associating
		if (associating.getAndSet(true))
			throw new MeshApiException(
					"Association already in progress. Parallel association disabled");
		return AssociationManager.getInstance().startAssociation(uuidHash, authCode, advertising, deviceId);
	}

	public int associate(int deviceId, byte[] deviceKey, String passPhrase, byte[] networkIv) {
		return AssociationManager.getInstance().associate(deviceId, deviceKey, passPhrase, networkIv);
	}

	public int associateWithKeys(int deviceId, byte[] deviceKey, byte[] networkKey, String passPhrase, byte[] networkIv) {
		return AssociationManager.getInstance().associateWithKeys(deviceId, deviceKey, networkKey, passPhrase, networkIv);
	}

	public void startAutoConnect(int numBridges) {
		ConnectionManager.getInstance().startAutoConnect(numBridges);
	}

	public void setAttention(int uuidHash, boolean attention, int durationMillis) {
		AssociationManager.getInstance().setAttention(uuidHash, attention, durationMillis);
	}

	/**
	 * Generates a fresh 6-byte random nonce and encrypts it with resetKey; both the plain and the
	 * encrypted nonce go to AssociationManager. Any exception or a null result from encryption is
	 * reported as IllegalArgumentException.
	 */
	public void resetDevice(int deviceId, byte[] resetKey) {
		byte[] nonce = new byte[6];
		new SecureRandom().nextBytes(nonce);
		byte[] encryptedNonce = null;
		try {
			encryptedNonce = MeshCrypto.encrypt(nonce, resetKey, 6);
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid resetKey.");
		}

		if (encryptedNonce == null)
			throw new IllegalArgumentException("Invalid resetKey.");
		AssociationManager.getInstance().resetDevice(deviceId, nonce, encryptedNonce);
	}

	public void setTimeout(long milliseconds) {
		// Both limits are inclusive: 100 and 60000 are accepted.
		if (milliseconds < 100 || milliseconds > 60000)
			throw new IllegalArgumentException("Time out value must be between 100 and 60000 ms.");
		MessageTransport.getInstance().setTimeout(milliseconds);
	}

	public void setCallbackHandler(Handler callbackHandler) {
		this.callbackHandler = callbackHandler;
	}

	/**
	 * Rejects null. The callback reaches ConnectionManager right away only while the scanning flag
	 * is set; otherwise initialize forwards it.
	 */
	public void setScanCallback(ScanCallback callback) {
		if (callback == null)
			throw new IllegalArgumentException("Scan callback cannot be null.");
		scanCallback = new WeakReference<ScanCallback>(callback);

		// Only set a scan callback on active mesh if we're scanning
		if (scanning.get())
			ConnectionManager.getInstance().setScanCallback(callback);
	}

	public void connect(MeshDevice bluetoothDevice) {
		if (bluetoothDevice == null)
			throw new IllegalArgumentException("You must specify a BluetoothDevice object to connect to.");

		ConnectionManager.getInstance().connect(bluetoothDevice);
	}

	public void removeDeviceByAddress(String address) {
		ConnectionManager.getInstance().removeDevice(address);
	}

	public void advertiseForAssociation(String shortName, UUID uuid, boolean hashType, long authCode) {
		AssociationManager.getInstance().advertiseForAssociation(shortName, uuid, hashType, authCode);
	}
	/**
	 * A disable call while relay is already off skips the manager entirely. In every other case
	 * relayEnabled takes whatever enableRelay returns, which may differ from onOff.
	 */
	public void setContinuousScanEnabled(boolean onOff) {

		if (onOff || relayEnabled)
			relayEnabled = ConnectionManager.getInstance().enableRelay(onOff);
	}

	public void setNotificationsAndScanning(boolean notifications, boolean scanning) {

		// Turning both off is rejected; notifications are applied before scanning.
		if (!notifications && !scanning)
			throw new IllegalArgumentException("At least one of notifications or scanning must be enabled.");

		ConnectionManager.getInstance().setNotificationsEnabled(notifications);
		ConnectionManager.getInstance().setScanningEnabled(scanning);
	}

	/**
	 * Requires exactly 16 bytes. The caller's own array is reversed in place before it reaches
	 * MeshCrypto, so the caller sees its key with the byte order flipped after the call.
	 */
	public void setNetworkKey(byte[] key) {
		if (key == null || key.length != 16)
			throw new IllegalArgumentException("Invalid network key.");
		ByteUtils.reverse(key);
		MeshCrypto.setNetworkKey(key);
	}

	public boolean isAutoConnectEnabled() {
		return ConnectionManager.getInstance().isAutoConnectEnabled();
	}

	/**
	 * Walks the record as a chain of structures, each made of a length byte, a type byte and data.
	 * Returns true after handing the first match to ConnectionManager. Returns false on a
	 * zero-length structure, on a structure that runs past the array, or when nothing matches.
	 */
	public boolean parseScanRecord(MeshDevice device, byte[] scanRecord, int rssi) {

		if (device == null || scanRecord == null || scanRecord.length <= 0)
			throw new IllegalArgumentException("Invalid scan record.");

		// Taken before parsing and stored in any MeshScanResult built from this record.
		final long timestampNanos = SystemClock.elapsedRealtimeNanos();

		// Each step skips the length byte plus the bytes it counts; Math.max keeps the step at
		// least 1.
		for (int i = 0; i < scanRecord.length; i += Math.max(scanRecord[i] + 1, 1)) {
			if (i + scanRecord[i] >= scanRecord.length) // structure extends past end of array
				return false;
			// Type 0x16 is service data; a length above 3 covers the type byte, the two marker
			// bytes and at least one payload byte.
			if (scanRecord[i] > 3 && scanRecord[i + 1] == (byte) 0x16)
				if (scanRecord[i + 2] == MeshApi.markerBytes[0] && scanRecord[i + 3] == MeshApi.markerBytes[1]) {
					// The structure must also end within the first 31 bytes. Example: the record
					// 05 16 F1 FE AA BB has length 5 at i = 0 and ends at 6, which is within
					// min(31, 6) = 6, so AA BB is copied from offset 4 and passed on.
					if(scanRecord[i] + i + 1 > Math.min(31, scanRecord.length)) // skip if header extends past eof
						return false;

					// Payload length is the structure length minus the type byte and the two
					// marker bytes.
					byte[] shortScanRecord = new byte[scanRecord[i] - 3];
					System.arraycopy(scanRecord, i + 4, shortScanRecord, 0, shortScanRecord.length);
					ConnectionManager.getInstance().processScanData(shortScanRecord, rssi);
					return true;
				}
			// Type 0x03 lists 16-bit service UUIDs. When the list starts with F1 FE, the whole
			// record is queued as a scan result instead of being decoded. The earlier bounds check
			// covers the read at i + 3, since the length here is at least 3.
			if (scanRecord[i] > 2 && scanRecord[i + 1] == (byte) 0x03 && scanRecord[i + 2] == (byte) 0xF1
					&& scanRecord[i + 3] == (byte) 0xFE) {
				ConnectionManager.getInstance().addScanResult(
						new MeshScanResult(device, scanRecord, rssi, timestampNanos));
				return true;
			}
			// A zero length marks the end of meaningful data, so parsing stops with no match.
			if (scanRecord[i] == 0)
				return false;
		}
		return false;

	}

	public void stopAutoConnect() {
		ConnectionManager.getInstance().stopAutoConnect();
	}

	/**
	 * Works in two passes. If the thread is not running, this only starts it, and onLooperPrepared
	 * calls back here on the mesh thread with the stored scanMode. Once running, it wires
	 * callbacks, the message handler and the context into the singletons, then posts message 6 to
	 * the callback handler.
	 */
	public void initialize(int scanMode) {
		this.scanMode = scanMode;

		if (this.isAlive()) {
			MeshSession.getInstance().setConnectionCallback(connectionCallback);
			MeshSession.getInstance().setDeviceCallback(deviceCallback);
			MessageTransport.getInstance().prepare();
			AssociationManager.getInstance().setMessageHandler(messageHandler);
			MeshSession.getInstance().setMessageHandler(messageHandler);
			ConnectionManager.getInstance().initialize(context.get(), callbackHandler, scanMode);
			if (scanCallback != null)
				ConnectionManager.getInstance().setScanCallback(scanCallback.get());

			// Initialization done - send message to the calling thread.
			Message.obtain(callbackHandler, 6).sendToTarget();
		} else
			start();
	}

	/**
	 * Acts only when the state changes; switching off also clears seenDevices.
	 */
	public void setMonitoring(boolean flag) {
		if (this.monitoring != flag) {
			ConnectionManager mesh = ConnectionManager.getInstance();

			if (flag == false)
			{
				mesh.setMonitoring(false);
				seenDevices.clear();
			}
			else
				mesh.setMonitoring(true);

			this.monitoring = flag;
		}
	}

	public void setNetworkIv(byte[] networkIv) {
		MeshSession.getInstance().setNetworkIv(networkIv);
	}

	public ArrayList<String> getDevices() {
		return ConnectionManager.getInstance().getDevices();
	}

	/**
	 * Valid ids are 1 to 65535, stored as a signed short. 65535 is stored as -1, and getDeviceId
	 * masks it back to 65535.
	 */
	public void setDeviceId(int deviceId) {
		if (deviceId < 1 || deviceId > 65535)
			throw new IllegalArgumentException(String.format(
					"Device id out of range. Must be between 0x%4x and 0x%4x.", 1, 65535));
		MeshSession.getInstance().setDeviceId((short) (deviceId & 0xffff));
	}

	public void broadcastPublicNetworkKey(byte[] key) {
		AssociationManager.getInstance().broadcastPublicNetworkKey(key);
	}

	public void clearDevices() {
		ConnectionManager.getInstance().clearDevices();
	}

	public void setRetries(int retries) {
		// Both bounds are inclusive, so 0 disables retries.
		if (retries < 0 || retries > 100)
			throw new IllegalArgumentException(String.format(
					"Number of retries must be between %d and %d.", 0, 100));
		MessageTransport.getInstance().setRetries(retries);
	}

	/**
	 * Rejects null or empty input; MeshCrypto derives the network key from the pass phrase and two
	 * fixed strings, and nothing is returned.
	 */
	public void setPassPhrase(String passPhrase) {
		if (passPhrase == null || passPhrase.length() == 0)
			throw new IllegalArgumentException("Invalid pass phrase.");

		MeshCrypto.deriveNetworkKey(
				"NETKEY", passPhrase, "\0MCP");
	}

	/**
	 * Stops the looper first, so queued messages are no longer handled, then releases the
	 * singletons.
	 */
	public void quitMesh() {
		this.quit();
		releaseResources();
	}

	public void setTtl(int ttl) {
		// Limited to the range of one unsigned byte.
		if (ttl < 0 || ttl > 255)
			throw new IllegalArgumentException(String.format(
					"TTL should be in the range %d to %d", 0, 255));
		MessageTransport.getInstance().setTtl(ttl);
	}

	public int getTtl() {
		return MessageTransport.getInstance().getTtl();
	}

	/**
	 * Releases transport, association, session and connection manager in that order, skipping any
	 * whose getInstance returns null.
	 */
	public void releaseResources() {
		if (MessageTransport.getInstance() != null)
			MessageTransport.getInstance().release();
		if (AssociationManager.getInstance() != null)
			AssociationManager.getInstance().release();
		if (MeshSession.getInstance() != null)
			MeshSession.getInstance().release();
		if (ConnectionManager.getInstance() != null)
			ConnectionManager.getInstance().release();
	}

	public void cancelTransaction(int transactionNumber) {
		// keep is false here; the flag is passed through to whichever component takes the
		// cancellation.
		cancelRequest(transactionNumber, false);
	}

	public void stopAdvertiseForAssociation() {
		AssociationManager.getInstance().stopAdvertiseForAssociation();
	}

	public void setNextSequenceNo(int sequenceNo) {
		MeshSession.getInstance().setNextSequenceNo(sequenceNo);
	}

	public int getDeviceId() {
		// Undoes the sign of the stored short, so ids above 32767 come back positive.
		return (MeshSession.getInstance().getDeviceId() & 0xffff);
	}

	public int getRetries() {
		return MessageTransport.getInstance().getRetries();
	}

	public byte[] getNetworkIv() {
		return MeshSession.getInstance().getNetworkIv();
	}

	public long getSessionCounter() {
		return MeshSession.getInstance().getSessionCounter();
	}

	/**
	 * Runs on this thread once its looper exists. It throws if the context was collected or no
	 * callback handler was set. It creates the message handler before the second initialize pass
	 * hands that handler out.
	 */
	@Override
	public void onLooperPrepared() {
		if (context.get() == null || callbackHandler == null)
			throw new IllegalStateException("MeshAPI can't be initialized. Handler and/or context is missing.");

		messageHandler = new MeshMessageHandler(this, getLooper());
		initialize(scanMode);
	}

	/**
	 * Overwritten by each constructor call, so it refers to the most recently built MeshApi.
	 */
	private static MeshApi instance;

	// Simple helper class used when parsing short codes
	private static class ShortCode {
		public long high;
		public long low;
	}

	/**
	 * Holds the api weakly, so queued messages do not keep it alive. Relays stack messages to the
	 * callback handler, turning 103 and 223 into new bundles with different message numbers.
	 */
	private static class MeshMessageHandler extends Handler {

		private final WeakReference<MeshApi> apiRef;

		public MeshMessageHandler(MeshApi mesh, Looper looper) {
			super(looper);
			apiRef = new WeakReference<MeshApi>(mesh);
		}

		@Override
		public void handleMessage(Message msg) {
			MeshApi api = apiRef.get();
			switch (msg.what) {
			// Only forwarded while monitoring is enabled
			case 101:
				if (api != null && api.monitoring)
					api.postMessage(api.callbackHandler, msg.what, msg.getData());
				break;

			case 102: {
				// Set this to false if associated ok
				api.associating.set(false);
				api.postMessage(api.callbackHandler, msg.what, msg.getData());
				break;
			}

			// Reported to the caller as 201. The bundle names 102 as the expected message and
			// copies the UUID hash and the request id from the incoming data.
			case 103: {
				api.associating.set(false);
				// Create a bundle to send the message to the calling thread
				final Bundle data = new Bundle();
				data.putInt("_EXPECTEDMESSAGE", 102);
				data.putInt("UUIDHASH31", msg.getData().getInt("UUIDHASH31"));
				data.putInt("MESHREQUESTID", msg.getData().getInt("MESHREQUESTID"));

				api.postMessage(api.callbackHandler, 201, data);
				break;
			}

			// Reported to the caller as 224, carrying only the request id.
			case 223: {
				api.associating.set(false);
				// Create a bundle to send the message to the calling thread
				final Bundle data = new Bundle();
				data.putInt("MESHREQUESTID", msg.getData().getInt("MESHREQUESTID"));

				api.postMessage(api.callbackHandler, 224, data);
				break;
			}

			// Every other message is forwarded unchanged, with the same number and data.
			default:
				api.postMessage(api.callbackHandler, msg.what, msg.getData());
				break;
			}
		}
	}
}
