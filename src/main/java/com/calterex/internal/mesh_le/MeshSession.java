/*
 * State of the current mesh session: this controller's 16-bit device id, the next 24-bit sequence
 * number, the network IV, the client callbacks, the handler mesh messages are dispatched to, and
 * the acknowledged requests still waiting for their reply. release() drops the session; the next
 * getInstance() starts a fresh one.
 */
package com.calterex.internal.mesh_le;

import android.os.Handler;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MeshSession {

	private static MeshSession instance;

	private ConnectionCallback connectionCallback;
	private DeviceCallback deviceCallback;
	private Handler messageHandler;
	private byte[] networkIv;
	private short deviceId = (short) 0x8000;
	/** Starts at a random value from 1 to 0xFFFFFF so sessions do not repeat sequence numbers. */
	private int nextSequence = new SecureRandom().nextInt(0xffffff) + 1;
	private final HashMap<Integer, MessageTransport.Transaction> transactions = new LinkedHashMap<Integer, MessageTransport.Transaction>();

	private MeshSession() {
	}

	public static synchronized MeshSession getInstance() {
		if (instance == null)
			instance = new MeshSession();
		return instance;
	}

	void setConnectionCallback(ConnectionCallback callback) {
		this.connectionCallback = callback;
	}

	void setDeviceCallback(DeviceCallback callback) {
		this.deviceCallback = callback;
	}

	void setMessageHandler(Handler handler) {
		this.messageHandler = handler;
	}

	Handler getMessageHandler() {
		return messageHandler;
	}

	void setNetworkIv(byte[] networkIv) {
		this.networkIv = networkIv;
	}

	byte[] getNetworkIv() {
		return networkIv;
	}

	void setDeviceId(short deviceId) {
		this.deviceId = deviceId;
	}

	short getDeviceId() {
		return deviceId;
	}

	/** Sets the next sequence number (1 to 0xFFFFFF). */
	synchronized void setNextSequenceNo(int sequence) {
		nextSequence = sequence;
	}

	synchronized long getSessionCounter() {
		return nextSequence;
	}

	/** Takes the next sequence number; after 0xFFFFFF it wraps to 1. */
	synchronized int takeSequence() {
		int sequence = nextSequence;
		nextSequence = sequence % 0xffffff + 1;
		return sequence;
	}

	synchronized void addTransaction(int requestId, MessageTransport.Transaction transaction) {
		transactions.put(requestId, transaction);
	}

	synchronized MessageTransport.Transaction removeTransaction(int requestId) {
		return transactions.remove(requestId);
	}

	/**
	 * Ends the oldest request to src that waits for messageId and returns its id, or 0 when the
	 * message answers no request.
	 */
	synchronized int completeTransaction(int src, int messageId) {
		for (Iterator<Map.Entry<Integer, MessageTransport.Transaction>> it = transactions.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<Integer, MessageTransport.Transaction> e = it.next();
			if (e.getValue().dest == src && e.getValue().expectedMessage == messageId) {
				it.remove();
				e.getValue().cancel();
				return e.getKey();
			}
		}
		return 0;
	}

	/**
	 * Cancels request id unless keep is set. Returns whether this session knew the request, so
	 * that MeshApi can try the association requests next.
	 */
	boolean cancelRequest(int id, boolean keep) {
		MessageTransport.Transaction t;
		synchronized (this) {
			if (keep)
				return transactions.containsKey(id);
			t = transactions.remove(id);
		}
		if (t != null)
			t.cancel();
		return t != null;
	}

	void release() {
		synchronized (this) {
			for (MessageTransport.Transaction t : transactions.values())
				t.cancel();
			transactions.clear();
		}
		synchronized (MeshSession.class) {
			if (instance == this)
				instance = null;
		}
	}
}
