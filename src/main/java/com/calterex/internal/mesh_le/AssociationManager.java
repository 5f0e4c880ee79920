/*
 * Mesh association protocol (MASP). Its messages travel through a connected bridge (or, for
 * announcements, in advertisements) and are not sealed with the network key, since a new device
 * does not have it yet. Fields are big-endian:
 *   ANNOUNCE    01 uuid(16)                         device looking for association
 *   ASSOCIATE   02 hash(4) id(2) wrapped(32)        network key + new device key, AES with
 *                                                   MeshCrypto.associationKey(hash, authCode)
 *   ASSOCIATED  03 hash(4) id(2)                    device took id and keys
 *   ATTENTION   04 hash(4) on(1) duration(2)        device shows itself (duration in ms)
 *   RESET       05 id(2) nonce(6) proof(6)          proof = nonce encrypted with the device key
 *   KEY_UPDATE  06 id(2) wrapped(16)                new network key under the device key
 *   KEY_UPDATED 07 id(2)
 *   PUBLIC_KEY  08 key(16)                          public network key for every device
 * One association or key update runs at a time; it is resent after each transport timeout and
 * ends with message 102 (associated) or, when the retries run out or it is cancelled, 103 (an
 * association) or 223 (a key update). ANNOUNCE becomes message 101 with the device UUID.
 */
package com.calterex.internal.mesh_le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;

public final class AssociationManager {

	public static final int ANNOUNCE = 1, ASSOCIATE = 2, ASSOCIATED = 3, ATTENTION = 4, RESET = 5,
			KEY_UPDATE = 6, KEY_UPDATED = 7, PUBLIC_KEY = 8;

	private static AssociationManager instance;
	private static final AtomicInteger nextRequestId = new AtomicInteger(0x10000);

	private Handler messageHandler;
	private Request pending;
	private AdvertiseCallback advertising;

	/** The association or key update in progress. */
	private static final class Request {
		int requestId;
		int hash;
		int deviceId;
		byte[] deviceKey;
		byte[] message;
		int triesLeft;
		int failMessage;
		ScheduledFuture<?> timer;
	}

	private AssociationManager() {
	}

	public static synchronized AssociationManager getInstance() {
		if (instance == null)
			instance = new AssociationManager();
		return instance;
	}

	void setMessageHandler(Handler handler) {
		this.messageHandler = handler;
	}

	/**
	 * Associates the device whose UUID hashes to uuidHash and gives it deviceId; authCode is the
	 * one from the device's short code, 0 when it has none. The flag is not needed here.
	 */
	int startAssociation(int uuidHash, long authCode, boolean flag, int deviceId) {
		Request r = new Request();
		r.hash = uuidHash;
		r.deviceId = deviceId;
		r.deviceKey = new byte[16];
		new SecureRandom().nextBytes(r.deviceKey);
		r.failMessage = 103;
		byte[] networkKey = MeshCrypto.getNetworkKey();
		if (networkKey != null) {
			byte[] keys = ByteBuffer.allocate(32).put(networkKey).put(r.deviceKey).array();
			r.message = ByteBuffer.allocate(39).put((byte) ASSOCIATE).putInt(uuidHash).putShort((short) deviceId)
					.put(wrap(keys, MeshCrypto.associationKey(uuidHash, authCode))).array();
		}
		return start(r);
	}

	/** Sends the device a network key derived from passPhrase; the IV is not part of the key. */
	int associate(int deviceId, byte[] deviceKey, String passPhrase, byte[] networkIv) {
		return updateKey(deviceId, deviceKey, MeshCrypto.passPhraseKey(passPhrase, "\0MCP"));
	}

	/** Sends the device networkKey, or when it is null a key derived from passPhrase. */
	int associateWithKeys(int deviceId, byte[] deviceKey, byte[] networkKey, String passPhrase, byte[] networkIv) {
		return updateKey(deviceId, deviceKey, networkKey != null ? networkKey : MeshCrypto.passPhraseKey(passPhrase, "\0MCP"));
	}

	private int updateKey(int deviceId, byte[] deviceKey, byte[] networkKey) {
		Request r = new Request();
		r.deviceId = deviceId;
		r.failMessage = 223;
		r.message = ByteBuffer.allocate(19).put((byte) KEY_UPDATE).putShort((short) deviceId)
				.put(wrap(networkKey, deviceKey)).array();
		return start(r);
	}

	private static byte[] wrap(byte[] keys, byte[] key) {
		try {
			return MeshCrypto.encrypt(keys, key, keys.length);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Invalid key.");
		}
	}

	private int start(Request r) {
		r.requestId = nextRequestId.getAndIncrement();
		MessageTransport transport = MessageTransport.getInstance();
		r.triesLeft = transport.getRetries() + 1;
		transport.post(() -> {
			Request old;
			synchronized (this) {
				old = pending;
				pending = r;
			}
			if (old != null) {
				if (old.timer != null)
					old.timer.cancel(false);
				fail(old);
			}
			attempt(r);
		});
		return r.requestId;
	}

	private void attempt(Request r) {
		synchronized (this) {
			if (pending != r)
				return;
			if (r.message != null && r.triesLeft-- > 0) {
				send(r.message);
				r.timer = MessageTransport.getInstance().schedule(() -> attempt(r), MessageTransport.getInstance().getTimeout());
				return;
			}
			pending = null;
		}
		fail(r);
	}

	private void fail(Request r) {
		Bundle data = new Bundle();
		data.putInt("UUIDHASH31", r.hash);
		data.putInt("MESHREQUESTID", r.requestId);
		post(r.failMessage, data);
	}

	/** Cancels request id (reporting it as failed) unless keep is set; returns whether it was known. */
	synchronized boolean cancelRequest(int id, boolean keep) {
		Request r = pending;
		if (r == null || r.requestId != id)
			return false;
		if (!keep) {
			pending = null;
			if (r.timer != null)
				r.timer.cancel(false);
			fail(r);
		}
		return true;
	}

	/** Handles a MASP message from a bridge or an advertisement. */
	void receive(byte[] message, int rssi) {
		if (message.length < 3)
			return;
		ByteBuffer in = ByteBuffer.wrap(message, 1, message.length - 1);
		int type = message[0];
		if (type == ANNOUNCE && message.length >= 17) {
			UUID uuid = new UUID(in.getLong(), in.getLong());
			Bundle data = new Bundle();
			data.putParcelable("UUID", new ParcelUuid(uuid));
			data.putInt("UUIDHASH31", MeshApi.uuidToId(uuid));
			data.putInt("RSSI", rssi);
			post(101, data);
			return;
		}
		int hash = type == ASSOCIATED && message.length >= 7 ? in.getInt() : 0;
		int deviceId = in.getShort() & 0xffff;
		Request r;
		synchronized (this) {
			r = pending;
			if (r == null || r.deviceId != deviceId || r.hash != hash
					|| type != (r.failMessage == 103 ? ASSOCIATED : KEY_UPDATED))
				return;
			pending = null;
			if (r.timer != null)
				r.timer.cancel(false);
		}
		Bundle data = new Bundle();
		data.putInt("DeviceIdSrc", deviceId);
		data.putInt("UUIDHASH31", hash);
		data.putByteArray("EXTRA_RESET_KEY", r.deviceKey);
		data.putInt("MESHREQUESTID", r.requestId);
		post(102, data);
	}

	void setAttention(int uuidHash, boolean attention, int durationMillis) {
		send(ByteBuffer.allocate(8).put((byte) ATTENTION).putInt(uuidHash).put((byte) (attention ? 1 : 0))
				.putShort((short) Math.min(durationMillis, 0xffff)).array());
	}

	void resetDevice(int deviceId, byte[] nonce, byte[] proof) {
		send(ByteBuffer.allocate(15).put((byte) RESET).putShort((short) deviceId).put(nonce, 0, 6).put(proof, 0, 6).array());
	}

	void broadcastPublicNetworkKey(byte[] publicKey) {
		send(ByteBuffer.allocate(17).put((byte) PUBLIC_KEY).put(publicKey, 0, 16).array());
	}

	/**
	 * Makes this phone announce itself for association by another controller: it advertises
	 * ANNOUNCE with uuid until stopAdvertiseForAssociation. The name and auth code stay with the
	 * caller.
	 */
	synchronized void advertiseForAssociation(String shortName, UUID uuid, boolean hashType, long authCode) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothLeAdvertiser advertiser = adapter == null ? null : adapter.getBluetoothLeAdvertiser();
		if (advertiser == null)
			return;
		stopAdvertiseForAssociation();
		byte[] announce = ByteBuffer.allocate(18).put((byte) ConnectionManager.TYPE_MASP).put((byte) ANNOUNCE)
				.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
		advertising = new AdvertiseCallback() {
		};
		advertiser.startAdvertising(new AdvertiseSettings.Builder().setConnectable(true).build(),
				new AdvertiseData.Builder().addServiceData(new ParcelUuid(ConnectionManager.MESH_SERVICE), announce).build(),
				advertising);
	}

	synchronized void stopAdvertiseForAssociation() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothLeAdvertiser advertiser = adapter == null ? null : adapter.getBluetoothLeAdvertiser();
		if (advertising != null && advertiser != null)
			advertiser.stopAdvertising(advertising);
		advertising = null;
	}

	private void send(byte[] message) {
		ConnectionManager.getInstance().send(ConnectionManager.TYPE_MASP, message);
	}

	private void post(int what, Bundle data) {
		Handler handler = messageHandler;
		if (handler != null) {
			Message msg = handler.obtainMessage(what);
			msg.setData(data);
			msg.sendToTarget();
		}
	}

	void release() {
		Request r;
		synchronized (this) {
			r = pending;
			pending = null;
		}
		if (r != null && r.timer != null)
			r.timer.cancel(false);
		stopAdvertiseForAssociation();
		synchronized (AssociationManager.class) {
			if (instance == this)
				instance = null;
		}
	}
}
