/*
 * Sends and receives mesh control packets (model messages). send builds the packet (sequence
 * number, this controller's id, destination, opcode, parameters), seals it with the network key
 * and hands it to a connected bridge; a request that expects a reply is resent after each timeout
 * until the reply arrives or the retries run out, which posts message 201 with _EXPECTEDMESSAGE.
 * receive opens a packet, works out its one- or two-byte opcode from MeshOpcodeTable, drops it
 * when it is shorter than the table's length, and dispatches it to the session handler through
 * the message spec registered for the opcode. All of this runs on one worker thread, which the
 * connection and association managers share.
 */
package com.calterex.internal.mesh_le;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class MessageTransport {

	/** Data model: a block of 1 to 10 octets; replies reach the client as message 214. */
	public static final int DATA_BLOCK_SEND = 0x73;
	public static final int DATA_BLOCK_MESSAGE = 214;

	private static MessageTransport instance;
	private static final AtomicInteger nextRequestId = new AtomicInteger(1);

	static {
		MeshMessageSpec.register((byte) DATA_BLOCK_SEND, DATA_BLOCK_MESSAGE)
				.addField(MeshMessageSpec.FieldType.BYTE_ARRAY, 8, 10, "DatagramOctets");
	}

	private long timeout = 1500;
	private int retries = 3;
	private int ttl = 50;
	private ScheduledExecutorService worker;

	/** A request waiting for its reply. */
	static final class Transaction {
		final int dest;
		final int expectedMessage;
		final byte[] wire;
		int triesLeft;
		ScheduledFuture<?> timer;

		Transaction(int dest, int expectedMessage, byte[] wire, int tries) {
			this.dest = dest;
			this.expectedMessage = expectedMessage;
			this.wire = wire;
			this.triesLeft = tries;
		}

		synchronized void cancel() {
			if (timer != null)
				timer.cancel(false);
		}
	}

	private MessageTransport() {
	}

	public static synchronized MessageTransport getInstance() {
		if (instance == null)
			instance = new MessageTransport();
		return instance;
	}

	void setTimeout(long milliseconds) {
		timeout = milliseconds;
	}

	long getTimeout() {
		return timeout;
	}

	void setRetries(int retries) {
		this.retries = retries;
	}

	int getRetries() {
		return retries;
	}

	void setTtl(int ttl) {
		this.ttl = ttl;
	}

	int getTtl() {
		return ttl;
	}

	synchronized void prepare() {
		if (worker == null)
			worker = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "MeshTransport");
				t.setDaemon(true);
				return t;
			});
	}

	synchronized void post(Runnable task) {
		prepare();
		worker.execute(task);
	}

	synchronized ScheduledFuture<?> schedule(Runnable task, long delayMillis) {
		prepare();
		return worker.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
	}

	/**
	 * Sends opcode with params to dest and returns the request id. With expectedMessage >= 0
	 * the request waits for that message from dest. Example: send(0x8001, DATA_BLOCK_SEND, frame,
	 * 214) resends the block until device 0x8001 answers with a data block.
	 */
	public int send(int dest, int opcode, byte[] params, int expectedMessage) {
		final int requestId = nextRequestId.getAndIncrement();
		post(() -> {
			byte[] key = MeshCrypto.getNetworkKey();
			MeshSession session = MeshSession.getInstance();
			int opLength = opcode > 0xff ? 2 : 1;
			byte[] packet = new byte[7 + opLength + params.length];
			ByteUtils.writeLong(session.takeSequence(), packet, 0, 3, true);
			ByteUtils.writeLong(session.getDeviceId(), packet, 3, 2, true);
			ByteUtils.writeLong(dest, packet, 5, 2, true);
			ByteUtils.writeLong(opcode, packet, 7, opLength, true);
			System.arraycopy(params, 0, packet, 7 + opLength, params.length);
			byte[] wire = key == null ? null : MeshCrypto.seal(key, packet, ttl);
			if (wire != null)
				ConnectionManager.getInstance().send(ConnectionManager.TYPE_MCP, wire);
			if (expectedMessage >= 0) {
				Transaction t = new Transaction(dest, expectedMessage, wire, retries);
				session.addTransaction(requestId, t);
				t.timer = schedule(() -> retry(requestId, t), timeout);
			}
		});
		return requestId;
	}

	private void retry(int requestId, Transaction t) {
		MeshSession session = MeshSession.getInstance();
		synchronized (t) {
			if (t.triesLeft-- > 0 && t.wire != null) {
				ConnectionManager.getInstance().send(ConnectionManager.TYPE_MCP, t.wire);
				t.timer = schedule(() -> retry(requestId, t), timeout);
				return;
			}
		}
		if (session.removeTransaction(requestId) != null && session.getMessageHandler() != null) {
			Message msg = session.getMessageHandler().obtainMessage(201);
			Bundle data = new Bundle();
			data.putInt("_EXPECTEDMESSAGE", t.expectedMessage);
			data.putInt("MESHREQUESTID", requestId);
			msg.setData(data);
			msg.sendToTarget();
		}
	}

	/** Handles a sealed packet that arrived from a bridge or in an advertisement. */
	void receive(byte[] wire) {
		post(() -> {
			MeshSession session = MeshSession.getInstance();
			byte[] plain = MeshCrypto.open(MeshCrypto.getNetworkKey(), wire);
			if (plain == null)
				return;
			Packet packet = new Packet(plain);
			int dest = packet.getInt(5, 2, true);
			if (dest != 0 && dest != (session.getDeviceId() & 0xffff))
				return;
			int opcode = packet.getByte(7) & 0xff;
			Integer length = MeshOpcodeTable.opcodeLengths.get(opcode);
			if (length == null && packet.length() > 8) {
				opcode = MeshOpcodeTable.packOpcode(packet.getByte(7), packet.getByte(8));
				length = MeshOpcodeTable.opcodeLengths.get(opcode);
			}
			MeshMessageSpec spec = MeshMessageSpec.getSpec(opcode);
			Handler handler = session.getMessageHandler();
			if (length == null || packet.length() < length || spec == null || handler == null)
				return;
			int requestId = session.completeTransaction(packet.getInt(3, 2, true), spec.getMessageId());
			MeshMessageSpec.dispatch(opcode, handler, requestId, packet);
		});
	}

	synchronized void release() {
		if (worker != null)
			worker.shutdownNow();
		worker = null;
		synchronized (MessageTransport.class) {
			if (instance == this)
				instance = null;
		}
	}
}
