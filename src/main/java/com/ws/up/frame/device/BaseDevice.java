/*
 * Models one remote device and runs request/reply traffic to it over a shared core sink. Routes
 * come from a cached loader (connector), which also drops the bound Peer so that getSession
 * rebinds it later on the serial pool. Outgoing calls pass through sendAsync: the body is wrapped
 * in a sequenced SessionProt and given a channel-specific header by newFrame. sendWithRetry then
 * schedules a SendTask, whose acknowledgement leads to sendAndWait registering a PendingRequest
 * with a 3 s timeout. Incoming packets reach handleFrame from the comm listener or the send
 * listener. handleFrame updates lastRecvTime and the heartbeat, notifies listeners, then settles
 * the pending request by sequence. Connection state is derived from the send/receive timestamps
 * and is delegated to parent or bridge devices where they exist.
 */
package com.ws.up.frame.device;

import android.util.SparseIntArray;

import com.ws.up.base.comm.DataPacket;
import com.ws.up.base.comm.PacketSink;

import com.ws.up.base.comm.CommAddr;
import com.ws.up.base.comm.Comm;
import com.ws.up.base.protocol.BaseProt;
import com.ws.up.base.protocol.BufProcessor;
import com.ws.up.base.protocol.EmptyTag;
import com.ws.up.base.protocol.ExtTag;
import com.ws.up.base.protocol.TlvMap;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.ProcCodes;
import com.ws.up.frame.TransactionQueue;
import com.ws.up.frame.UniId;
import com.ws.up.frame.dispatch.MessageProcessor;
import com.ws.up.frame.devices.ir.RemoteKeyMaps;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkRouter;
import com.ws.utils.ErrorCodes;
import com.ws.utils.ListenerList;
import com.ws.utils.Pair2;
import com.ws.utils.TaskPool;
import com.ws.utils.SyncStamps;
import com.ws.utils.UnsignedConversions;
import com.ws.utils.Util;
import com.ws.utils.ValueCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 设备实例
 */
public class BaseDevice implements PacketSink {
	/** 序列号计数 */
	private static int               sequence;
	/** 每个主机地址的待处理队列 */
	private static Map<UniId, TransactionQueue.TimedSerialQueue<AbstractHandler>> pendingCallbacks = new HashMap<>();

	/** 设置的缓存 */
	protected NetworkConfig.DeviceBaseConfig config = null;
	/**
	 * Used for config, device lookup and session keys; the heartbeat task returns early while it
	 * is null.
	 */
	protected GlobalNetwork      network;
	/** 待处理请求 */
	protected final Map<Integer, PendingRequest> pendingRequests = new HashMap<>();
	/** 待发送回调列表 */
	protected LinkedList<Comm.StateListener> pendingSends = new LinkedList<>();
	/** 上次回复的时间戳 */
	protected long lastRecvTime  = 0;
	/** 上次发送的时间戳 */
	protected long lastSendTime  = 0;
	/** 记录最初时间戳 */
	protected long firstActivityTime = 0;

	/**
	 * Copies lastRecvTime into the config and the network store; handleFrame runs it at once on
	 * the first frame after lastRecvTime was zero and only postpones it otherwise.
	 */
	private Util.PeriodicTask    heartbeatTimer = new Util.PeriodicTask(-1L, 0L, 15000L, () -> {
		if(network == null) return;
		config.lastReceiveUtc = lastRecvTime;
		network.setLastReceive(getUniId(), config.lastReceiveUtc);
	});

	/**
	 * Cached result of computeConnectState: 0 when a reply has followed the last send, 1 when the
	 * link is not ready, 2 when nothing has been sent or no session exists outside a first
	 * connection.
	 */
	private int                  connectState = 2;

	/**
	 * retryTimer gates onLinkReady in ensureReady, queryTimer gates it in getConfig, and
	 * ackTimer's expiry is one of getConfig's triggers.
	 */
	protected Util.ElapsedTimer  retryTimer    = new Util.ElapsedTimer(30000L);
	protected Util.ElapsedTimer  ackTimer      = new Util.ElapsedTimer(30000L);
	protected Util.ElapsedTimer  queryTimer    = new Util.ElapsedTimer(30000L);
	/**
	 * getSession binds a Peer only once this timer has expired.
	 */
	private Util.ElapsedTimer    stateTimer    = new Util.ElapsedTimer(8000L);

	/** 路由结果的缓存 */
	private Util.CachedValue<NetworkRouter.RouteResult> connector = new Util.CachedValue<>(null, 45000L, 6000L,
			new Util.CachedValue.Loader<NetworkRouter.RouteResult>() {
		@Override
		public NetworkRouter.RouteResult get(NetworkRouter.RouteResult previous) {
			// Dropping the bound Peer makes getSession bind again, to the directAddr of whatever
			// route this load returns.
			Comm old = session;
			if(old != null) old.removeListener(commListener);
			session = null;
			if(config.isSubDevice()) {
				BaseDevice parent = getParentDevice();
				if(parent != null) {
					NetworkRouter.RouteResult route = parent.fetchSession();
					// For children addressed on their own (not a unit slot) the parent's route is extended to this
					// device's short id and devId, so frames reach the child through the parent.
					if(route != null && !config.hasUnitIndex()) {
						route.appendHop(config.shortId, config.devId);
					}
					return route;
				}
				return null;
			}

			// A top-level device asks the router directly; linkState becomes 1 only when the route
			// carries a direct address.
			NetworkRouter.RouteResult route = fetchSession();
			if(route != null && route.directAddr != null) {
				route.destAddr.getChannelType();
				route.directAddr.getChannelType();
				linkState = 1;
			}
			return route;
		}
	});

	/**
	 * Stays -1 until the route loader has run; isConnected calls getSession first while it is
	 * negative.
	 */
	private int                  linkState = -1;

	/** COM的监听 */
	private Comm.CommListener    commListener = new Comm.CommListener() {
		@Override
		public void onStatus(CommAddr commAddr, int type, int arg) {
			switch (type) {
			case 6:
				onDisconnect();
				break;
			case 4:
				refreshState();
				break;
			}
		}

		@Override
		public void onReceive(CommAddr from, DataPacket frame) {
			// Frames whose sender resolves to another host id are ignored, so several devices can
			// share one Peer.
			if(from.resolveHostId(network.getLocalDeviceId()).equals(getUniId()))
				handleFrame(frame);
		}
	};

	/** 发送结果的监听 */
	private Comm.StateListener   sendListener = new Comm.StateListener() {
		@Override
		public void onSent(DataPacket packet, int status) {
			if(status == 0) {
				handleFrame(packet);
			}
		}

		@Override
		public void onFailed(DataPacket packet, int status) {
		}
	};

	/** 会话 */
	private Comm                 session = null;
	/** SyncStamps */
	private SyncStamps[]         syncStamps;
	/** 最近一次探测回复的时间 */
	private long                 lastProbeTime = 0;
	/**
	 * Busy flag taken by tryAcquireSend; sendLimiter's 3 s window also counts as busy in
	 * isSendBusy.
	 */
	private AtomicBoolean        sending      = new AtomicBoolean(false);
	private Util.ElapsedTimer    sendLimiter  = new Util.ElapsedTimer(3000L);
	private Util.ElapsedTimer    pingTimer    = new Util.ElapsedTimer(30000L);
	/** 弱引用接口类 */
	private WeakReference<PacketListener> listenerRef = new WeakReference<>(null);
	/** 返回的状态的监听 */
	private FrameListener            statusListener  = (d, p) -> {};
	/** 数据监听列表 */
	private ListenerList<FrameListener> dataListeners = new ListenerList<>();
	/** 原始回复的监听 */
	private RawListener          rawListener = new RawListener() {
		@Override
		public void onValue(int value) {
			// DONOTHING:
		}
		@Override
		public void onBytes(byte[] frame) {
			// DONOTHING:
		}
	};

	/**
	 * Receives the single byte carried by short replies recognised in handleFrame.
	 */
	private ValueCallback<Integer> byteListener = (v)->{};

	/**
	 * 给一个序列数据包生成新的唯一序列号
	 * @return 序列号
	 */
	public static final short nextSequence() {
		int seq = sequence;
		if(seq < 0x100 || seq >= 0xFFFF) {
			sequence = new Random().nextInt(768) + 0x100;
		}
		return (short) ((sequence ++) & 0xFFFF);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 清除所有的SyncStamps数据
	 */
	private void clearSyncStamps() {
		// Resets every stamp so that all sync kinds count as pending again; used after a
		// successful connect.
		for(SyncStamps st : syncStamps) {
			st.reset();
		}
	}

	/**
	 * 计算连接状态
	 * @return 连接状态
	 */
	private int computeConnectState() {
		// firstConn is true only in synchronous mode while the network schedule is inactive. With
		// no session the result is 1 on a first connection and 2 otherwise. Sub-devices return,
		// and also refresh, their parent's state.
		final boolean useAsync = false;
		final boolean firstConn = !useAsync && !network.getSchedule().isReachable();
		if(!hasSession()) return firstConn ? 1 : 2;

		BaseDevice parent = getParentDevice();
		if(parent != null) {
			return parent.updateConnectState();
		}

		// A gateway with link type 1 keeps its own 0; otherwise it takes the state of the first
		// existing device among its connection configs of types 2 and 3, or 2 when configs exist
		// but none resolves to a device. With no such configs it falls through to its own state.
		if(NetworkConfig.DeviceTypes.DeviceTypeIds.isGateway(getClassId()) && this.config.linkType == 1) {
			int state = computeSyncState(useAsync, firstConn);
			if(state == 0) return 0;

			List<Integer> types = new ArrayList<>();
			types.add(2);
			types.add(3);
			List<NetworkConfig.DeviceBaseConfig> connects = network.getConnConfigsByTypes(this.getUniId(), types);
			BaseDevice device = null;
			if(connects != null && !connects.isEmpty()) {
				for(NetworkConfig.DeviceBaseConfig deviceConfig: connects) {
					device = network.getDeviceOf(deviceConfig.devId);
					if(device != null) break;
				}

				if(device != null)
					return device.updateConnectState();
				else
					return 2;
			}
		}

		return computeSyncState(useAsync, firstConn);
	}

	/**
	 * 获取核心的发送器
	 * @return PacketSink
	 */
	private static final PacketSink coreSender() {
		// All actual transmission goes through the shared CoreData sink; this class only wraps it
		// with prepare and supportsSend checks.
		return CoreData.getInstance().comms;
	}

	/**
	 * 终端连接
	 * @return DirectLink
	 */
	protected static DirectLink coreRegistry() {
		return CoreData.getInstance().getLocalDevice();
	}

	/**
	 * 获取Key的Value的方法
	 * @param mode irType
	 * @param key RemoteKeyMaps.RemoteKey
	 * @return Integer
	 */
	private int getKeyCode(int mode, RemoteKeyMaps.RemoteKey key) {
		// Modes 1 to 3 select a table indexed by the key's ordinal; a key missing from the
		// SparseIntArray yields 0, which sendIrKey rejects as KeyOutOfBounds.
		SparseIntArray keyCodes = null;

		if(!RemoteKeyMaps.NetworkKeyMapper.isModeKey(mode)) return -1;

		switch(mode) {
			case 1: keyCodes = RemoteKeyMaps.keyOffsets; break;
			case 2: keyCodes = RemoteKeyMaps.primaryKeyIds; break;
			case 3: keyCodes = RemoteKeyMaps.secondaryKeyIds; break;
			default: return -1;
		}

		return keyCodes.get(key.ordinal());
	}

	/**
	 * 统计比特数
	 * @param bytes 数据
	 * @return int
	 */
	private int countSetBits(byte[] bytes) {
		// Walks every bit, least significant first; for example {0x05, 0x80} counts 3. Null or
		// empty input gives 0.
		int result = 0;
		if(bytes != null && bytes.length != 0) {
			for(int i = 0; i < bytes.length * 8; i++) {
				if((((int) bytes[i / 8] >> (i % 8)) & 0x1) == 1)
					result ++;
			}
		}

		return result;
	}

	/**
	 * 根据参数生成protocol帧
	 * @param isRecv 是否是接收
	 * @param remoteAddr CommAddr
	 * @param network GlobalNetwork
	 * @return CmdBaseProt
	 */
	public static BaseProt.CmdBaseProt newProtocolFor(boolean isRecv, CommAddr remoteAddr, GlobalNetwork network) {
		// Channel 0 gets a no-op header, channel 1 a time header, and channel 2 a UDP header
		// carrying the network's session key and id. Any other channel, or a null address, gives
		// null. isRecv only selects the UDP constructor flag.
		BaseProt.CmdBaseProt prot = null;
		if(remoteAddr != null) {
			if(isRecv) {
				switch(remoteAddr.getChannelType()) {
					case 0: prot = new BaseProt.NoopCmdProt(); break;
					case 1: prot = new BaseProt.TimeCmdProt(); break;
					case 2:
						BaseProt.UdpPackageProt udp = new BaseProt.UdpPackageProt(true);
						prot = udp;
						if(network != null) {
							udp.setLGroupKey(network.getSessionKey());
							udp.setNetworkId(network.getLocalId());
						}
						break;
					default: break;
				}
			} else {
				switch (remoteAddr.getChannelType()) {
					case 0: prot = new BaseProt.NoopCmdProt(); break;
					case 1: prot = new BaseProt.TimeCmdProt(); break;
					case 2:
						BaseProt.UdpPackageProt udp = new BaseProt.UdpPackageProt(false);
						prot = udp;
						if(network != null) {
							udp.setLGroupKey(network.getSessionKey());
							udp.setNetworkId(network.getLocalId());
						}
						break;
					default: break;
				}
			}
		}
		return prot;
	}

	/**
	 * 返回序列包
	 * @param buffer 字节处理器
	 * @return SessionProt（指令 序列）的类型
	 */
	private BaseProt.SessionProt parseFrame(BufProcessor buffer) {
		// Needs at least 4 readable bytes. A frame with a nonzero sequence and an odd command (up
		// to 0x3e) is accepted as is; any other frame must have a sequence in 16..79. For example,
		// seq 0 with cmd 7 is rejected, while seq 20 with cmd 6 is accepted.
		if(buffer == null) return null; else if(buffer.remaining() < 4) return null;

		BaseProt.SessionProt sp = new BaseProt.SessionProt();
		sp.readFields(buffer);

		if(UnsignedConversions.toUnsigned(sp.seq) == 0 || !isOddCommand(UnsignedConversions.toUnsigned(sp.cmd))) {
			short seq = sp.seq;
			if(seq < 16 || seq > 79) return null;
		}
		return sp;
	}

	/**
	 * 封装序列包
	 * @param frame 序列包
	 * @param command 命令
	 * @return 封装好的
	 */
	public static BaseProt.SessionProt wrapFrame(BaseProt frame, int command) {
		// Only even commands 0..0x3e are wrapped, and every caller in this class passes 0, 6, 12
		// or 18. An IrKeyProt body keeps its own sequence and marks the frame keyed; every other
		// body draws from nextSequence.
		if(frame == null) return null;

		if(!isEvenCommand(command)) return null;

		BaseProt.SessionProt sp = new BaseProt.SessionProt();
		sp.keyed = (frame instanceof BaseProt.IrKeyProt);
		sp.seq = sp.keyed ? ((BaseProt.IrKeyProt)frame).flags : nextSequence();
		sp.cmd = (short)(command & 0xffff);
		sp.body = frame;
		return sp;
	}

	/**
	 * 生成终端回复的处理器包
	 * @param buffer 字节处理器
	 * @param isRecv 是否是接收
	 * @return ProcessCodeProt
	 */
	private BaseProt.ProcessCodeProt newResult(BufProcessor buffer, boolean isRecv) {
		// For keyed replies nothing is read and an empty result is returned. Otherwise the process
		// code is read right after the session header, so this must run after parseFrame on the
		// same buffer.
		BaseProt.ProcessCodeProt pcp = new BaseProt.ProcessCodeProt();
		if(!isRecv) pcp.readFields(buffer);
		return pcp;
	}

	/**
	 * 生成Device实例
	 * @param conf 设备配置
	 * @param network GlobalNetwork
	 * @return Device实例
	 */
	static BaseDevice createDevice(NetworkConfig.DeviceBaseConfig conf, GlobalNetwork network) {
		// Dispatches on the config's role (0 to 3) to the matching link type; any other role or a
		// null config gives null.
		if(conf == null) return null;

		BaseDevice device = null;
		switch(conf.role) {
			case 0: device = DirectLink.createDevice(conf, network); break;
			case 1: device = CloudLink.createDevice(conf, network); break;
			case 2: device = ServerLink.createDevice(conf, network); break;
			case 3: device = RelayLink.createDevice(conf, network); break;
			default: break;
		}

		return device;
	}

	/**
	 * Detaches the comm listener from the previous Peer, then finds or creates the Peer for the
	 * address. Its state is replayed through commListener, so state 6 or 4 acts at once. A device
	 * whose id is all zero gets a probe.
	 */
	private void bindSession(CommAddr remoteAddr) {
		Comm gatewaySession = this.session;
		if(gatewaySession != null) {
			gatewaySession.removeListener(this.commListener);
		}

		this.session = CoreData.getInstance().comms.findComm(remoteAddr);
		if(this.session == null) {
			this.session = CoreData.getInstance().comms.getComm(remoteAddr);
		}

		gatewaySession = this.session;
		if(gatewaySession != null) {
			gatewaySession.addListener(this.commListener);
			this.commListener.onStatus(remoteAddr, gatewaySession.getStatus(), this.session.getStatus());
			if(!this.config.devId.isNonZero()) {
				connect(true, null);
			}
		}
	}

	/**
	 * Without a direct address the callback gets NO_ROUTE and nothing is sent. The scene command
	 * is 0 for a group and 16 otherwise, sent with session command 18. A complete but failing
	 * reply maps to PROTOCOL_ERROR, and a partial or absent one to REPLY_ERROR.
	 */
	private void sendSettingFrame(boolean isGroup, int code, int target, BaseProt frame, MessageProcessor.ActResult callback) {
		if(getDeviceAddr() == null) {
			if(callback != null) {
				callback.setResult(ErrorCodes.DeviceCodes.invalidAddressNull);
			}
			return;
		}

		BaseProt.SceneProt.SceneExecProt execFrame = new BaseProt.SceneProt.SceneExecProt();
		execFrame.target = (byte)target;
		execFrame.code = (short)code;
		if(frame != null) {
			execFrame.setBody(frame);
		}

		BaseProt.SceneProt sceneFrame = new BaseProt.SceneProt();
		sceneFrame.cmd = (byte)(isGroup ? 0 : 16);
		sceneFrame.body = execFrame;

		sendAsync(sceneFrame, 18, new ReplyCallback() {
			@Override
			public void onReply(BaseProt.SessionProt frame_, BaseProt.ProcessCodeProt result, BufProcessor buffer, int errorCode) {
				boolean hasReply = (frame_ != null && result != null && buffer != null);
				if(callback != null) {
					int status = BaseDevice.isSuccess(frame_, result, errorCode)
							? ErrorCodes.CommonCodes.ok
							: (hasReply ? ErrorCodes.DeviceCodes.deviceError : ErrorCodes.DeviceCodes.deviceNoResponse);
					callback.setResult(status);
				}
			}
		});
	}

	/**
	 * 对比请求命令和返回命令
	 * @param requestCommand 请求命令
	 * @param responseCode 返回命令
	 */
	private final boolean isMismatch(int requestCommand, int responseCode) {
		// True when ProcessCodeProt.matches rejects the pair; sendAsync accepts a non-keyed reply
		// only when this returns true.
		return !BaseProt.ProcessCodeProt.matches(responseCode, requestCommand);
	}

	/**
	 * 检查下一个帧
	 * @param f 一帧
	 * @param right 右边帧的对象
	 * @return
	 */
	private boolean isNextFrame(BaseProt.SessionProt f, BaseProt.SessionProt right) {
		// A reply follows a request when it has the same sequence and a command one higher; for
		// example a request with cmd 6 and seq 300 pairs with a reply with cmd 7 and seq 300.
		return (f != null && right != null && f.seq == right.seq && f.cmd == right.cmd - 1);
	}

	/**
	 * 检查返回
	 * @param recvFrame 接收的数据帧
	 * @param result 响应了的返回
	 * @param errorCode 错误Code
	 * @return boolean
	 */
	public static boolean isSuccess(BaseProt.SessionProt recvFrame, BaseProt.ProcessCodeProt result, int errorCode) {
		// Success requires error code 0, both parsed parts present, and a process code that is not
		// an error for the received command.
		return (errorCode == 0 && recvFrame != null && result != null && !result.isError(recvFrame.cmd));
	}

	/**
	 * 把处理放到路由对应的队列
	 * @param route RouteResult
	 * @param handler AbstractHandler
	 * @return boolean
	 */
	private static boolean enqueueTo(NetworkRouter.RouteResult route, AbstractHandler handler) {
		// Fails when the route has no destination LAN id or the queue refuses the handler.
		TransactionQueue.TimedSerialQueue<AbstractHandler> queue = getOrCreateCallbacks(route);
		return queue != null && queue.enqueue(handler);
	}

	/**
	 * 按比特位依次查询定时器
	 * @param bitIndex bit位
	 * @param flags byte数据
	 * @param callback 返回结果的回调
	 * @param flag 标记值
	 * @return 发送成功失败
	 */
	boolean sendBits(AtomicInteger bitIndex, byte[] flags, ProcCodes.ResultCallback<BaseProt.ModeProt.EasyTimerProt> callback, boolean flag) {
		// Advances the shared index to the next set bit, reading bits most significant first
		// within each byte; with {0x40} the first hit is index 1. The timer query is scheduled
		// after 160 ms or 40 ms and reads the index when it runs. When no set bit remains, the
		// callback gets ALL_DONE.
		while(bitIndex.incrementAndGet() < flags.length * 8) {
			if(((flags[bitIndex.get() / 8] >> (7 - (bitIndex.get() % 8))) & 0x1) == 1) {
				TaskPool.getSerialPool().schedule(() -> {
					queryTimer(bitIndex.get(), callback);
				}, flag ? 160L : 40L);
				return true;
			}
		}

		callback.onResult(ProcCodes.SUCC, "ALL_DONE", null);
		return false;
	}

	/**
	 * 用来获取同步状态的
	 * @param useAsync
	 * @param firstConn
	 * @return
	 */
	private int computeSyncState(final boolean useAsync, final boolean firstConn) {
		// A reply at or after the last send gives 0 right away. For example, a send at t=1000 and
		// a reply at t=1200 gives 0. A send without a reply in the last 9 s (async) or 20 s keeps
		// the cached state. Never having sent, or being on a first connection, gives 2.
		if(lastSendTime > 0 && lastSendTime <= lastRecvTime) {
			return 0;
		}
		if(System.currentTimeMillis() - lastSendTime < (useAsync ? 9000 : 20000)) {
			return connectState;
		}
		if(lastSendTime == 0 || firstConn) {
			return 2;
		}
		// 如果发送时间比接收时间早，则返回0
		if(lastSendTime <= lastRecvTime) {
			return 0;
		}

		// The remaining case gives 1 when there is no ready session or the last reply predates the
		// last send.
		boolean hasProtocol = getReadySession() != null;
		boolean protocolTimeout = (lastSendTime > 0 && lastRecvTime < lastSendTime);
		boolean isNotReady = (!hasProtocol || protocolTimeout);
		return isNotReady ? 1 : 0;
	}

	/**
	 * The class-level lock serialises lookup and creation of per-host queues across all devices; a
	 * route without a destination LAN id gets no queue.
	 */
	private static synchronized TransactionQueue.TimedSerialQueue<AbstractHandler> getOrCreateCallbacks(NetworkRouter.RouteResult route) {
		if(route == null) return null;
		else {
			if(route.destAddr == null || route.destAddr.getLanId() == null) return null;
			else {
				UniId hostDevice = route.destAddr.getLanId();
				TransactionQueue.TimedSerialQueue<AbstractHandler> queue = pendingCallbacks.get(hostDevice);
				if(queue == null) {
					queue = new TransactionQueue.TimedSerialQueue<>();
					pendingCallbacks.put(hostDevice, queue);
				}

				return queue;
			}
		}
	}

	/**
	 * 同步组的方法
	 * @param isTimer 是否是定时器
	 * @param statusCallback StatusCallback
	 */
	private void syncGroups(boolean isTimer, ProcCodes.StatusCallback statusCallback) {
		// A null callback is replaced by a no-op, and groups are refused. Timer mode uses stamp 9
		// and device mode stamp 10; the stamp is reset before it is checked for being due.
		if(statusCallback == null) {
			statusCallback = (c, m) -> {

			};
		}

		if(isGroup()) {
			statusCallback.onStatus(ErrorCodes.SdkCodes.OperationCodes.operationNotSupported, "Group not support.");
			return;
		}

		SyncStamps st = isTimer ? syncStamps[9] : syncStamps[10];
		st.reset();
		if(st.isSyncDue()) {

			// check if synced
			if(syncStamps[9] == st) {
				final NetworkConfig.DeviceGroupConf currentState = network.getStateCopy(getUniId());
				NetworkConfig.DeviceGroupConf state = currentState == null ? network.createStateEntry(config) : currentState;
				final List<NetworkConfig.ColorRecord> pendingLinks = network.getPendingLinks(getUniId());
				if(state != null && state.supportedGroups >= 0 && state.supportedGroups == pendingLinks.size()) {
					statusCallback.onStatus(ErrorCodes.CommonCodes.ok, "Not needed");
					st.recordSuccess();
					return;
				}
			}

			final ProcCodes.StatusCallback cb = statusCallback;
			// The query runs as a handler on the host's serial queue, so syncs for devices behind
			// one host do not overlap. Scene command 3 queries timers and 19 devices, both sent
			// with session command 18.
			if(enqueueTo(getSession(), new AbstractHandler("SyncGroups", "waiting...") {
				@Override
				public boolean isReady() {
					BaseProt.SceneProt sceneFrame = new BaseProt.SceneProt();
					sceneFrame.cmd = (byte)(isTimer ? 3 : 19);
					sceneFrame.body = new BaseProt.SceneProt.QueryProt();
					boolean result = sendAsync(sceneFrame, 18, (frame, code, buffer, errorCode) -> {
						if(!isSuccess(frame, code, errorCode)) {
							boolean hasReply = (frame != null && code != null && buffer != null);
							// Here a complete but failing reply maps to REPLY_ERROR and a partial
							// one to PROTOCOL_ERROR.
							finish(hasReply ? ErrorCodes.DeviceCodes.deviceNoResponse : ErrorCodes.DeviceCodes.deviceError, "Protocol failed.");
							return;
						}

						BaseProt.SceneProt.GroupList groupData = new BaseProt.SceneProt.GroupList();
						buffer.readTag(groupData);

						// Timer mode stores the group slots (setSlotCount) and falls back to setDeviceFlag through
						// the short-circuit OR; device mode only calls setDeviceFlag.
						boolean saved = (isTimer && network.setSlotCount(getUniId(), groupData.list) || network.setDeviceFlag(getUniId(), groupData.list));
						if(!saved) {
							finish(ErrorCodes.StorageCodes.saveFailed, "Update to network failed.");
							return;
						}

						finish(ErrorCodes.CommonCodes.ok, "Done.");
					});
					if(!result) {
						finish(ErrorCodes.CommunicationCodes.deviceCommFailed, "AsyncSess failed.");
					}
					// Returns true even when the send was refused, because finish has already
					// reported the failure.
					return true;
				}

				@Override
				protected void finish(int status, String desc) {
					super.finish(status, desc);
					if(status == ErrorCodes.CommonCodes.ok) {
						st.recordSuccess();
					} else {
						st.recordFailure();
					}
					cb.onStatus(status, desc);
				}

			})) {
				return;
			}
			// Reached when no queue exists for the route or the queue refused the handler.
			st.recordFailure();
			statusCallback.onStatus(ProcCodes.NOT_SUPPORTED, "Sync start failed.");
		}
		else {
			statusCallback.onStatus(ErrorCodes.CommonCodes.ok, "Sync not needed.");
		}
	}

	/**
	 * 判断是否是奇数命令
	 * @param value
	 * @return
	 */
	protected static boolean isOddCommand(int value) {
		// Reply commands are the odd values 0..0x3e; for example 7 passes and 0x3f is out of
		// range.
		return  (value >= 0 && value <= 0x3e && (value & 0x1) == 1);
	}

	/**
	 * 判断是否是偶数命令
	 * @param value
	 * @return
	 */
	protected static boolean isEvenCommand(int value) {
		// Request commands are the even values 0..0x3e; wrapFrame refuses anything else.
		return  (value >= 0 && value <= 0x3e && (value & 0x1) == 0);
	}

	/**
	 * 控制断开
	 */
	protected void onDisconnect() {
		// Zeroing lastRecvTime makes the next received frame run the heartbeat at once. Due stamps
		// are reset, and the busy flag is cleared so that new sends are not blocked.
		lastRecvTime = 0;
		for(SyncStamps st: syncStamps) {
			st.resetIfDue();
		}
		clearBusy();
	}

	/**
	 * Stamps are built before the null check so the array exists in any instance; a null config
	 * throws.
	 */
	protected BaseDevice(NetworkConfig.DeviceBaseConfig config, GlobalNetwork network) {
		// timers that are created but never kept
		new Util.ElapsedTimer(30000L);
		new Util.ElapsedTimer(16000L);
		initSyncStamps();

		if(config == null)
			throw new IllegalArgumentException("Please new BaseDevice with a non-null conf.");

		setConfig(config);
		this.network = network;
	}

	/**
	 * 初始化
	 */
	private void initSyncStamps() {
		// Every slot 0..10 is filled, index 6 last, so loops over the array never see null.
		syncStamps = new SyncStamps[11];
		syncStamps[0 ] = new SyncStamps();  syncStamps[0 ].syncType = 0;
		syncStamps[1 ] = new SyncStamps();  syncStamps[1 ].syncType = 3;
		syncStamps[2 ] = new SyncStamps();  syncStamps[2 ].syncType = 5;
		syncStamps[3 ] = new SyncStamps();  syncStamps[3 ].syncType = 0;
		syncStamps[4 ] = new SyncStamps();  syncStamps[4 ].syncType = 0;
		syncStamps[5 ] = new SyncStamps();  syncStamps[5 ].syncType = 0;
		syncStamps[7 ] = new SyncStamps();  syncStamps[7 ].syncType = 3;
		syncStamps[8 ] = new SyncStamps();  syncStamps[8 ].syncType = 0;
		syncStamps[9 ] = new SyncStamps();  syncStamps[9 ].syncType = 1;
		syncStamps[10] = new SyncStamps();  syncStamps[10].syncType = 1;
		syncStamps[6 ] = new SyncStamps();  syncStamps[6 ].syncType = 0;
	}

	/**
	 * 是否长时间没有回复
	 * @return boolean
	 */
	public final boolean isStale() {
		// Needs at least one send, more than 40 s since the first activity, and a last reply at
		// least 85 s older than the last send. For example, a reply at 0 s and a send at 90 s
		// gives 85000 ≤ 90000, which is stale.
		return (lastSendTime > 0 && System.currentTimeMillis() - firstActivityTime > 40000 && (lastRecvTime + 80000 + 5000) <= lastSendTime);
	}

	/**
	 * 获取上一级装置
	 * @return BaseDevice
	 */
	public final BaseDevice getParentDevice() {
		// Only sub-devices have a parent; a missing parent id or an unknown device gives null.
		if(config.isSubDevice()) {
			UniId parentId = config.getParentId();
			if(parentId == null) return null;

			return network.getDeviceOf(parentId);
		}

		return null;
	}

	/**
	 * 获取设备的子类型
	 * @return int
	 */
	public final int getSubType() {
		return config.idProtVer;
	}

	protected void onLinkReady() {
		// DONOTHING:
	}

	/**
	 * 获取路由结果
	 * @return RouteResult
	 */
	protected NetworkRouter.RouteResult fetchSession() {
		return CoreData.getInstance().route(this.config);
	}

	/**
	 * 获取设备的协议类型
	 * @return int
	 */
	public final int getProtocolType() {
		return config.role;
	}

	/**
	 * 获取设备的ShortID
	 * @return int
	 */
	public final int getShortId() {
		return config.shortId;
	}

	/**
	 * 返回linkState(连接状态)是否为1
	 * @return boolean
	 */
	public boolean isConnected() {
		// While linkState is still -1, getSession is called so the route loader can set it.
		if(linkState < 0) getSession();

		return linkState == 1;
	}

	/**
	 * 发送轮询命令
	 */
	public void startPolling() {
		// Command 2 goes out only when pollLatency is set; command 1 always follows 618 ms later
		// on the serial pool.
		if(SysConfig.pollLatency) sendCommand(2);
		TaskPool.getSerialPool().schedule(() -> {
			sendCommand(1);
		}, 618L);
	}

	/**
	 * 更新状态
	 */
	public void refreshState() {
		// Groups and sub-devices are skipped; others refresh their timer group sync.
		if(!isGroup() && !config.isSubDevice()) {
			syncGroupsOnly((ProcCodes.StatusCallback)  null);
		}
	}

	/**
	 * 获取路由中的终端的设备类型
	 * @return int
	 */
	public int getClassId() {
		// Prefers the endpoint reported by the route info and falls back to the configured type.
		LinkStatus route = this.getRouteInfo();
		return route != null ? route.getType() : config.getType();
	}

	/**
	 * 清除发送中标记
	 */
	protected void clearBusy() {
		this.sending.set(false);
	}

	/**
	 * 获取连接状态
	 * @return 整型
	 */
	public int getConnectState() {
		return this.connectState;
	}

	/**
	 * 获取上一次的接收数据时间
	 * @return long
	 */
	public long getLastRecvTime() {
		return this.lastRecvTime;
	}

	/**
	 * 更新连接状态
	 */
	public int updateConnectState() {
		// Stores and returns the freshly computed state; computeConnectState calls it on parents
		// and bridges, so their caches refresh too.
		return this.connectState = computeConnectState();
	}

	/**
	 * 进行是否继续发送的判断
	 * @return boolean
	 */
	public boolean isSendBusy() {
		// Busy while the send flag is held or the 3 s limiter is not ready; sendAsync refuses to
		// send in that case.
		return (sending.get() || !sendLimiter.isReady());
	}

	/**
	 * 设置发送最新时间标志
	 */
	public void markActivity() {
		// Feeds computeSyncState and isStale; firstActivityTime is fixed at the first call.
		lastSendTime = System.currentTimeMillis();
		if(firstActivityTime <= 0) {
			firstActivityTime = lastSendTime;
		}
	}

	/**
	 * 输出结果的帧协议的包
	 * @param sendToGateway 是否发送给网关
	 * @param command 协议的指令
	 * @return BaseProt
	 */
	public BaseProt.CmdBaseProt newFrame(boolean sendToGateway, int command) {
		// Uses the device's direct address.
		return newFrame(sendToGateway, command, true);
	}

	/**
	 * 生成发往终端的帧
	 * @param sendToGateway 是否发送给网关
	 * @param command 协议的指令
	 * @param useDestAddr 是否使用直连地址
	 * @return BaseProt
	 */
	public BaseProt.CmdBaseProt newFrame(boolean sendToGateway, int command, boolean useDestAddr) {
		// 获取地址
		final CommAddr addr = useDestAddr ? getDeviceAddr() : getGatewayAddr();

		BaseProt.CmdBaseProt frame = BaseDevice.newProtocolFor(sendToGateway, addr, this.network);
		if(frame != null) {
			// 设置Payload的本地id和目标id
			frame.setIds(network.getLocalId(), this.getUniId(), this.getShortId(), coreRegistry().getUniId(), coreRegistry().getShortId());

			if(frame instanceof BaseProt.UdpPackageProt) {
				final NetworkRouter.RouteResult route;
				BaseProt.UdpPackageProt upp = (BaseProt.UdpPackageProt) frame;
				upp.setNetworkId(this.network.getLocalId());
				upp.setLGroupKey(this.network.getSessionKey());

				// A direct route sets the mask (true, false), a hub route (true, true); other
				// routes keep the header's defaults.
				route = this.getSession();
				if(route != null) {
					if(route.isDeliverable()) {
						upp.setMask(true, false);
					} else if(route.isRelayed()) {
						upp.setMask(true, true);
					}
				}
			}
		}

		return frame;
	}

	/**
	 * 通过类型，索引，key 发送IR数据包
	 * @param type 设备的type
	 * @param index 设备的位置
	 * @param key RemoteKeyMaps.RemoteKey
	 * @return ErrorCode(返回码)
	 */
	public RemoteKeyMaps.ErrorCode sendIrKey(int type, int index, RemoteKeyMaps.RemoteKey key) {
		// Sub-devices forward to their parent, recursively, and report ParentNotFound when the
		// parent id or device is missing.
		GlobalNetwork network = CoreData.getInstance().getCurrentNetwork();
		if(network == null) return RemoteKeyMaps.ErrorCode.NetNUll;

		if(config.isSubDevice()) {
			UniId parentId = config.getParentId();
			if(parentId == null) return RemoteKeyMaps.ErrorCode.ParentNotFound;

			BaseDevice parentDevice = network.getDeviceOf(parentId);
			if(parentDevice == null) return RemoteKeyMaps.ErrorCode.ParentNotFound;

			return parentDevice.sendIrKey(type, index, key);
		}

		if(!RemoteKeyMaps.NetworkKeyMapper.isModeKey(type)) return RemoteKeyMaps.ErrorCode.TypeNotSupport;

		byte[][] data = RemoteKeyMaps.codeProvider.getCodeTable(type);
		if(index < 0 || index >= data.length) return RemoteKeyMaps.ErrorCode.IndexOutOfBounds;

		byte[] codebytes = data[index];

		int keyPos = getKeyCode(type, key);

		if(keyPos == -1) return RemoteKeyMaps.ErrorCode.KeyNotSupport;

		// Requires keyPos ≥ 1 and 2·keyPos+5 ≤ length, so the two key bytes always lie before the
		// four trailing bytes. For example, a 13-byte code with keyPos 4 uses bytes 7 and 8 and
		// then 9..12.
		if(keyPos < 1 || (keyPos * 2 + 5) > codebytes.length) return RemoteKeyMaps.ErrorCode.KeyOutOfBounds;

		byte[] keyBytes = new byte[7];
		// 获取开头的code
		keyBytes[0] = codebytes[0];
		// 设置mode的关键字
		keyBytes[1] = codebytes[keyPos * 2 - 1];
		keyBytes[2] = codebytes[keyPos * 2    ];
		// 设置结尾
		keyBytes[3] = codebytes[codebytes.length - 4];
		keyBytes[4] = codebytes[codebytes.length - 3];
		keyBytes[5] = codebytes[codebytes.length - 2];
		keyBytes[6] = codebytes[codebytes.length - 1];

		// Sent as IrKeyProt opcode 5; Success is returned whether or not sendAsync accepted the
		// frame.
		sendText(new BaseProt.IrKeyProt((byte) 5, true, false, keyBytes), "remote key");

		return RemoteKeyMaps.ErrorCode.Success;
	}

	/**
	 * 发送IR核心code
	 * @param type 设备类型
	 * @param payload 数据包
	 * @return ErrorCode(返回码)
	 */
	public RemoteKeyMaps.ErrorCode sendIrCode(int type, byte[] payload) {
		// Sub-devices forward to their parent. The payload must be exactly 7 bytes, and a shorter
		// payload is also reported as TooLarge.
		GlobalNetwork network = CoreData.getInstance().getCurrentNetwork();
		if(network == null) return RemoteKeyMaps.ErrorCode.NetNUll;

		if(config.isSubDevice()) {
			UniId parentId = config.getParentId();
			if(parentId == null) return RemoteKeyMaps.ErrorCode.ParentNotFound;

			BaseDevice parentDevice = network.getDeviceOf(parentId);
			if(parentDevice == null) return RemoteKeyMaps.ErrorCode.ParentNotFound;

			return parentDevice.sendIrCode(type, payload);
		}

		if(payload.length != 7) return RemoteKeyMaps.ErrorCode.TooLarge;

		// Codes are taken from table 0, indexed by type; byte 0 of each entry is the length n of
		// the code bytes that follow.
		byte[][] data = RemoteKeyMaps.codeProvider.getCodeTable(0);
		if(type < 0 || type >= data.length) {
			return RemoteKeyMaps.ErrorCode.IndexOutOfBounds;
		}
		// get code by index
		byte[] codeBytes = data[type];

		// The buffer is laid out as: type high and low bytes, the 7 payload bytes, 1+n, the n code
		// bytes, then 0xFF. For n=3 it is 14 bytes long, with byte 9 = 4, bytes 10..12 holding the
		// code and byte 13 = 0xFF.
		byte[] cmdPayload = new byte[codeBytes[0] + 10 + 1];

		cmdPayload[0] = (byte) (type >> 8);
		cmdPayload[1] = (byte) type;

		System.arraycopy(payload, 0, cmdPayload, 2, payload.length);

		cmdPayload[9] = (byte) (1 + codeBytes[0]);

		System.arraycopy(codeBytes, 1, cmdPayload, 10, codeBytes[0]);

		cmdPayload[10 + codeBytes[0]] = (byte) 0xFF;

		BaseProt.ModeProt keyProt = new BaseProt.ModeProt();
		BaseProt.ModeProt.IrCodeProt p = new BaseProt.ModeProt.IrCodeProt();
		p.data = cmdPayload;
		keyProt.body = p;
		keyProt.cmd = 5;

		// No callback is passed, so this goes out as SEND_NO_ACK and the result is not checked.
		sendAsync(keyProt, 6, null);

		return RemoteKeyMaps.ErrorCode.Success;
	}

	/**
	 * 获取网络的配置
	 * @param fetch 获取
	 * @param timersOnly 强制刷新
	 * @return ProtocolMessage
	 */
	public final NetworkConfig.ProtocolMessage getConfig(boolean fetch, boolean timersOnly) {
		// onLinkReady fires only when a session exists, either timersOnly is set or more than 9180
		// ms have passed since the last query, and either fetch is set or ackTimer has expired;
		// queryTimer is restarted first.
		if(this.getSession() != null && (timersOnly || queryTimer.elapsed() > 9180L) && (fetch || ackTimer.isExpired())) {
			this.queryTimer.restart();
			this.onLinkReady();
		}

		// Falls back to local config through the network; with no config at all an empty holder is
		// returned.
		NetworkConfig.DeviceBaseConfig config = network.getConfigOrLocal(this.getUniId());
		if(config == null) return new NetworkConfig.ProtocolMessage();
		else return config.getTlvs();
	}

	/**
	 * 发送一个指令
	 * @param command 命令
	 */
	protected void sendCommand(int command) {
		byte[] payload = BaseProt.CommandPayload.build(null, command, false);
		// Sent with SEND_SILENT: one transmission, no ack and a negative timeout, so SendTask
		// delivers it once and does not wait.
		sendAsync(new BaseProt.IrKeyProt((byte) 13, true, false, payload), 6, null, SendOptions.SEND_SILENT);
	}

	/**
	 * 发送遥控器按键
	 * @param mode irType
	 * @param key （byte值）
	 */
	public void sendRemoteKey(int mode, byte key) {
		NetworkConfig.DeviceBaseConfig config = this.config;
		// Only an IR gateway, or a device whose resolved type is 30720, accepts the key, and only
		// in a known mode. Anything else reports 2 to rawListener.
		if(config != null &&
				((config.getResolvedType() == NetworkConfig.DeviceTypes.DeviceTypeIds.infraRemote) || (this.config.getResolvedType() == 30720))
				&& RemoteKeyMaps.NetworkKeyMapper.isKnownMode(mode)) {
			BaseProt.ModeProt frame = new BaseProt.ModeProt();
			// Mode 0 sends first payload byte 1 and any other mode byte 2, followed by the key
			// byte.
			boolean isDown = (mode == 0);
			frame.body = new BaseProt.ByteProt() {
				byte[] payload = { (byte)(isDown ? 1 : 2), key };

				@Override
				public BaseProt readFields(BufProcessor buffer) {
					super.readFields(buffer);
					buffer.readBytes(payload);
					return this;
				}

				@Override
				public BaseProt writeFields(BufProcessor buffer) {
					// The opcode value is assigned inside writeFields, so it is in place whenever the
					// frame is serialised.
					value = (byte)-0x6F;
					super.writeFields(buffer);
					buffer.writeBytes(payload);
					return this;
				}
			};
			frame.cmd = 5;
			// The reply status, not a parsed result, is what rawListener receives.
			sendAsync(frame, 6, (frame_, result__, buffer, status_) -> {
				rawListener.onValue(status_);
			});
			return;
		}
		rawListener.onValue(2);
	}

	/**
	 * 发送目标的定时器
	 * @param mode 类型
	 * @param pos 位置
	 * @param idx 目标
	 */
	public void sendTimer(int mode, int pos, int idx) {
		// Wrapped in ModeProt cmd 5 with no callback, so no reply is awaited.
		sendFrame(new BaseProt.ModeProt.TimerSetProt(mode, pos, idx), null);
	}

	/**
	 * 发送设置帧（不是组）
	 * @param target int(命令编号)
	 * @param value int(目标)
	 * @param callback 状态返回的回调方法
	 */
	public void sendSetting(int target, int value, MessageProcessor.ActResult callback) {
		sendSettingFrame(false, target, value, null, callback);
	}

	/**
	 * 为设置帧参数
	 * @param code 编号
	 * @param target 目的地址
	 * @param frame BaseProt修饰类
	 * @param result ActResult
	 */
	public void sendSettingFrame(int code, int target, BaseProt frame, MessageProcessor.ActResult result) {
		sendSettingFrame(true, code, target, frame, result);
	}

	/**
	 * 延时写入一个定时器
	 * @param pos 位置
	 * @param timer EasyTimerProt
	 * @param callback StatusCallback
	 */
	public void setTimer(int pos, BaseProt.ModeProt.EasyTimerProt timer, ProcCodes.StatusCallback callback) {
		// Polling starts first and the write follows 1618 ms later, which gives the poll commands
		// time to go out. A refused send reports "AsyncSess failed"; a null callback is tolerated
		// throughout.
		startPolling();
		TaskPool.getSerialPool().schedule(() -> {
			if(!sendAsync(new BaseProt.IrKeyProt((byte) 8, true, true, timer), 6, (frame, result, buffer, status) -> {
				if(isSuccess(frame, result, status)) {
					if(callback == null) return;
					callback.onStatus(ProcCodes.SUCC, "Done!");
				} else {
					if(callback == null) return;
					callback.onStatus(ProcCodes.NOT_SUPPORTED, "Protocol failed!");
				}
			}) && callback != null) {
				callback.onStatus(ProcCodes.NOT_SUPPORTED, "AsyncSess failed");
			}
		}, 1618L);
	}

	/**
	 * 发送BaseProt的PROTOCOL key, skipReplyEncoder = true， skipReplyDecoder = true
	 * @param command key
	 * @param frame BaseProt
	 * @param callback StatusCallback
	 */
	public void sendFrame(int command, BaseProt frame, ProcCodes.StatusCallback callback) {
		// Both skip flags are set, and any reply failure maps to NOT_SUPPORTED.
		sendFrame(command, frame, true, true, (_frame, _result, _buffer, _status)->{
			if(isSuccess(_frame, _result, _status)) {
				if(callback == null) return;
				callback.onStatus(ProcCodes.SUCC, "done");
			}
			else {
				if(callback == null) return;
				callback.onStatus(ProcCodes.NOT_SUPPORTED, "Protocol failed.");
			}
		});
	}

	/**
	 * 查询指定位置的定时器
	 */
	public void queryTimer(int target, ProcCodes.ResultCallback<BaseProt.ModeProt.EasyTimerProt> callback) {
		// A null callback sends nothing, and a negative position throws.
		if(callback == null) return;

		if(target < 0) {
			throw new IllegalArgumentException("Cannot get local timer with pos negative: " + target);
		}

		BaseProt.ModeProt.EasyTimerProt timer = new BaseProt.ModeProt.EasyTimerProt();

		timer.setIndex(target);

		boolean result = sendAsync(new BaseProt.IrKeyProt((byte) 8, false, true, timer),
				6,
				(frame, result_, buffer, errorCode) -> {
					BaseProt.ModeProt.EasyTimerProt result_timer = null;
					final int status;

					// 获取返回参数
					if(isSuccess(frame, result_, errorCode)) {
						result_timer = new BaseProt.ModeProt.EasyTimerProt();
						buffer.readTag(result_timer);
						// A reply for a different position is treated as a failure and passes a
						// null timer.
						if(result_timer.getIndex() == target) {
							status = ProcCodes.SUCC;
						}else {
							status = ProcCodes.NOT_SUPPORTED;
							result_timer = null;
						}
					} else {
						status = ProcCodes.NOT_SUPPORTED;
						result_timer = null;
					}

					// 执行回调
					callback.onResult(status, (status == ProcCodes.SUCC) ? "done" : "Protocol failed.", result_timer);
				});

		if(!result) {
			callback.onResult(ProcCodes.NOT_SUPPORTED, "AsyncSess failed.", null);
		}
	}

	/**
	 * 发送一个短整型的命令值
	 * @param command 命令
	 * @param replyCallback 返回的回调
	 */
	public void sendShort(int command, ReplyCallback replyCallback) {
		// Writes the command as a 16-bit value under IrKeyProt opcode 1; the reply decoder is
		// skipped only when a callback is present, and reading the body consumes nothing.
		sendFrame(1, new BaseProt() {
			@Override
			public BaseProt readFields(BufProcessor buffer) {
				return this;
			}

			@Override
			public BaseProt writeFields(BufProcessor buffer) {
				buffer.writeShort((short) command);
				return this;
			}
		}, true, (replyCallback != null), replyCallback);
	}

	/**
	 * 包装一个BaseProt帧给一个操作，检查结果帧参数使用参数
	 * @param command 使用的命令
	 * @param frame 帧
	 * @param skipReplyEncoder 跳过encoder
	 * @param skipReplyDecoder 跳过decoder
	 * @param replyCallback 返回的回调
	 */
	public void sendFrame(int command, BaseProt frame, final boolean skipReplyEncoder, final boolean skipReplyDecoder, ReplyCallback replyCallback) {
		// A refused send reports status 3 with null parts, synchronously, to the caller's
		// callback.
		BaseProt.IrKeyProt key = new BaseProt.IrKeyProt((byte) command, skipReplyEncoder, skipReplyDecoder, frame);

		boolean result = sendAsync(key, 6, replyCallback);

		if(!result && replyCallback != null) {
			replyCallback.onReply(null, null, null, 3);
		}
	}

	/**
	 * 发送推送
	 * @param packet 数据包
	 */
	@Override
	public void deliver(DataPacket packet) {
		// prepare always returns true, but it may schedule a state refresh as a side effect.
		if(prepare()) {
			coreSender().deliver(packet);
		}
	}

	/** 没有返回的返回通讯 */
	public void onAck(BaseProt.AckProt.AckListener listener) {
	}

	/**
	 * 请求通讯
	 * @param tag OnOffProt
	 * @param callback InfoCallback(回调)
	 */
	public void requestInfo(BaseProt.ModeProt.OnOffProt tag, InfoCallback callback) {
		// generate frame
		if(!sendAsync(new BaseProt.IrKeyProt((byte) 9, true, true, tag), 6, (__frame, __result, __buffer, __status) -> {
			BaseProt.ModeProt.OnOffProt timerTag = null;
			// parse protocol result
			if(isSuccess(__frame, __result, __status)) {
				timerTag = new BaseProt.ModeProt.OnOffProt();
				__buffer.readTag(timerTag);
				if(callback == null) return;
			} else {
				if(callback == null) return;
			}

			callback.onResponse(__status, timerTag);
		})) {
			// callback on error
			if(callback != null)
				callback.onResponse(3, null);
		}
	}

	/**
	 * 发送IR控制包，不关心返回
	 * @param request IrKeyProt
	 * @param respFormat string
	 */
	public void sendText(BaseProt.IrKeyProt request, String respFormat) {
		// The reply is checked and then discarded; passing a callback still makes the send
		// SEND_RELIABLE.
		sendAsync(request, 6, (frame, result, buffer, status) -> {
			isSuccess(frame, result, status);
		});
	}

	/**
	 * 发送一个ModeProt包装的帧
	 * @param frame BaseProt
	 * @param replyCallback 消息返回回调
	 */
	public void sendFrame(BaseProt frame, ReplyCallback replyCallback) {
		// Wraps the body in ModeProt cmd 5 and sends it with session command 6.
		BaseProt.ModeProt protocol = new BaseProt.ModeProt();
		protocol.body = frame;
		protocol.cmd = 5;
		sendAsync(protocol, 6, replyCallback);
	}

	/**
	 * 发送标签
	 * @param map 标签
	 * @param replyCallback 消息返回回调
	 */
	public void sendProtocol(ExtTag map, ReplyCallback replyCallback) {
		// ModeProt cmd 1 carries the tag map.
		BaseProt.ModeProt protocol = new BaseProt.ModeProt();
		protocol.cmd = 1;
		protocol.body = map;
		sendAsync(protocol, 6, replyCallback);
	}

	/** 发送Wrapper */
	public void sendWrapper(TlvMap tlv, ReplyCallback replyCallback) {
	}

	/**
	 * 查询flags
	 * @param callback Pair2
	 */
	public void queryFlags(ProcCodes.ResultCallback<Pair2<Integer, byte[]>> callback) {
		// A null callback sends nothing. The reply must start with a byte read as -1, followed by
		// an unsigned profile byte and 6 flag bytes.
		if(callback == null) return;

		BaseProt.ModeProt.EasyTimerProt timer = new BaseProt.ModeProt.EasyTimerProt();
		timer.clearIndex();

		boolean result = sendAsync(new BaseProt.IrKeyProt((byte) 8, false, true, timer),
				6,
				(frame, result_, buffer, errorCode) -> {

					if(isSuccess(frame, result_, errorCode)) {
						final byte[] flags = new byte[6];
						final int[] profile = new int[1];
						try {
							// read rfLength
							if(buffer.readByte((byte) 0) != -1) {
								callback.onResult(ProcCodes.NOT_SUPPORTED, "Protocol returns invalid.", null);
								return;
							}

							// read profile
							profile[0] = buffer.readByte((byte) 0) & 0xFF;

							// read flags
							buffer.readBytes(flags);

							// pass the result
							callback.onResult(ProcCodes.SUCC, "done", new Pair2<> (profile[0], flags));
							return;

						} catch (Exception ex) {
							// return error(s)
						}
					}
					// When the reply itself succeeded but parsing failed, the message reads
					// "AsyncSess failed".
					callback.onResult(ProcCodes.NOT_SUPPORTED, isSuccess(frame, result_, errorCode) ? "AsyncSess failed" : "Protocol failed.", null);
				});

		if(!result) {
			callback.onResult(ProcCodes.NOT_SUPPORTED, "AsyncSess failed", null);
		}
	}

	/**
	 * 查询定时器的状态
	 * @param flagsCallback ResultCallback<Pair2></>
	 * @param timerCallback ResultCallback<EasyTimerProt>
	 */
	public void queryWithTimer(ProcCodes.ResultCallback<Pair2<Integer, byte[]>> flagsCallback,
							   ProcCodes.ResultCallback<BaseProt.ModeProt.EasyTimerProt> timerCallback) {
		// Both callbacks are required. The flags are reported first, then each set bit is queried
		// in turn, with a budget of set bits plus 3; for example, 4 set bits allow 7 attempts.
		if(timerCallback == null || flagsCallback == null) return;

		queryFlags((status, errorMessage, profileFlags) -> {
			if(status != ProcCodes.SUCC) {
				flagsCallback.onResult(status, errorMessage, null);
				return;
			}

			flagsCallback.onResult(ProcCodes.SUCC, "Done", profileFlags);

			byte[] flags = profileFlags.second;
			int count = countSetBits(flags);
			int max = count + 3;

			// Starting at -1 lets sendBits' first increment land on bit 0.
			AtomicInteger bitIndex = new AtomicInteger(-1);
			AtomicInteger tryCount = new AtomicInteger(0);

			sendBits(bitIndex, flags, new RetryCallback(this, tryCount, max, bitIndex, timerCallback, flags), false);
		});
	}

	/**
	 * 设置新的DeviceBaseConfig配置
	 * @param config DeviceBaseConfig
	 */
	public synchronized void setConfig(NetworkConfig.DeviceBaseConfig config) {
		// Ignores null and the same instance; synchronized together with currentConfig.
		if(config != null && config != this.config) {
			this.config = config;
		}
	}

	/**
	 * 设置新的原始监听
	 * @param listener 原始监听
	 */
	public void setRawListener(RawListener listener) {
		// Null is replaced by a no-op so that callers never need a null check.
		this.rawListener = (listener == null) ? new RawListener() {
			@Override
			public void onValue(int value) {
				// DONOTHING:
			}
			@Override
			public void onBytes(byte[] frame) {
				// DONOTHING:
			}
		} : listener;
	}

	/**
	 * 已弃用，设置新的状态监听
	 * @param statusListener 状态监听
	 */
	@Deprecated
	public void setStatusListener(FrameListener statusListener) {
		this.statusListener = statusListener;
	}

	/**
	 * 请求数据信息
	 * @param callback InfoCallback
	 */
	public void requestDeviceInfo(InfoCallback callback) {
		// send async
		final boolean ok = sendAsync(new BaseProt.IrKeyProt((byte) 9, false, true, new byte[] { 0 }), 6, (__frame, __result, __buffer, __status) -> {
			if(isSuccess(__frame, __result, __status)) {
				BaseProt.IrKeyProt resp = new BaseProt.IrKeyProt();
				BaseProt.ModeProt.OnOffProt tag = new BaseProt.ModeProt.OnOffProt();
				resp.codec = tag;
				__buffer.readTag(resp);
				if(callback != null) {
					callback.onResponse(__status, tag);
				}
			} else {
				if(callback != null) {
					callback.onResponse(__status, null);
				}
			}
		});

		// status error
		if(!ok && callback != null) {
			callback.onResponse(3, null);
		}
	}

	/**
	 * 读取版本
	 * @param callback ReplyCallback
	 */
	public void requestVersion(ReplyCallback callback) {
		// ModeProt cmd 1 with an empty tag.
		BaseProt.ModeProt protocol = new BaseProt.ModeProt();
		protocol.cmd = 1;
		protocol.body = new EmptyTag();
		sendAsync(protocol, 6, callback);
	}

	/**
	 * 设置单字节回复的监听
	 * @param listener
	 */
	public void setByteListener(ValueCallback<Integer> listener) {
		// Null is replaced by a no-op.
		this.byteListener = listener == null ? (v)->{} : listener;
	}

	/**
	 * 探测设备并在收到回复后重置同步状态
	 * @param direct 收到回复即结束，不做轮询
	 * @param callback StatusCallback(状态回调)
	 */
	public void connect(boolean direct, ProcCodes.StatusCallback callback) {
		// Sub-devices report OK at once after resetting their stamps, without sending anything.
		if(config.isSubDevice()) {
			clearSyncStamps();
			if(callback != null) {
				callback.onStatus(ErrorCodes.CommonCodes.ok, "[OK]: succ.");
			}
			return;
		}

		BaseProt.DiscoverProt probe = new BaseProt.DiscoverProt();
		probe.mode = -1;
		probe.count = 1;
		probe.target = getUniId().toBytes();
		// Clearing the probe time ensures that only a checkTimeout call after startTime counts as
		// a reply.
		lastProbeTime = 0;
		final long startTime = System.currentTimeMillis();
		// first: 成功, second: 有回复
		final Pair2<Boolean, Boolean> state = new Pair2<>(false, false);
		// Reports at most once thanks to the synchronized done flag: OK and a stamp reset on
		// success, REPLY_ERROR when a reply came but failed, and PROTOCOL_ERROR otherwise.
		final Runnable finish = new Runnable() {
			private boolean done = false;

			@Override
			public synchronized void run() {
				if(done) return;
				done = true;
				if(state.first) {
					clearSyncStamps();
				}
				if(callback != null) {
					callback.onStatus(state.first ? ErrorCodes.CommonCodes.ok
							: state.second ? ErrorCodes.DeviceCodes.deviceNoResponse : ErrorCodes.DeviceCodes.deviceError, "");
				}
			}
		};

		// Sent with session command 12 and SEND_RELIABLE. In direct mode the first reply finishes
		// regardless of its outcome; otherwise only a successful reply finishes early.
		boolean sent = sendAsync(probe, 12, (frame, result, buffer, status) -> {
			if(!isSuccess(frame, result, status)) {
				state.second = frame != null && result != null && buffer != null;
			} else {
				state.first = true;
				state.second = true;
			}
			if(state.first || direct) {
				finish.run();
			}
		}, SendOptions.SEND_RELIABLE);

		// The discovery scan starts after 1 s. The poll runs every 1 s after 2 s; it succeeds once
		// lastProbeTime passes startTime and gives up on the first tick at or beyond 7 s (for
		// example at t+7 s).
		if(!direct) {
			TaskPool.getSerialPool().schedule(() -> CoreData.getInstance().comms.getCommConfig().startDetect(), 1000L);
			TaskPool.getParallelPool().scheduleRepeating(new Runnable() {
				@Override
				public void run() {
					if(state.first) return;
					if(!state.first && lastProbeTime > startTime) {
						state.first = true;
					} else if(System.currentTimeMillis() - startTime < 7000L) {
						return;
					}
					TaskPool.getParallelPool().cancel(this);
					finish.run();
				}
			}, 1000L, 2000L);
		}

		// The non-direct polling is scheduled whether or not this send was accepted, and reports the outcome itself.
		if(callback != null && !sent && direct) {
			callback.onStatus(ErrorCodes.CommunicationCodes.deviceCommFailed, "AsyncSess failed.");
		}
	}

	/**
	 * 查询状态，回调解析对应flag的StatusProt
	 * @param flag boolean
	 * @param callback ValueCallback<StatusProt> 回调
	 */
	public void queryStatus(boolean flag, ValueCallback<BaseProt.ModeProt.StatusProt> callback) {
		// generate frame
		BaseProt.ModeProt protocol = new BaseProt.ModeProt();
		// ModeProt cmd 5 with the flag; the reply is parsed as a StatusProt built with the same
		// flag, and the callback gets null on failure.
		protocol.body = new BaseProt.ModeProt.FlagProt(flag);
		protocol.cmd = 5;

		// send async
		sendAsync(protocol, 6, (frame, result, buffer, status) -> {
			// parse protocol result
			if(isSuccess(frame, result, status)) {
				BaseProt.ModeProt.StatusProt statusProt = new BaseProt.ModeProt.StatusProt(flag);
				statusProt.readFields(buffer);
				if(callback != null) {
					callback.onValue(statusProt);
				}
			} else {
				if(callback != null) {
					callback.onValue(null);
				}
			}
		});
	}

	/**
	 * 发送原始报文(pass through)
	 * @param payload 数据包
	 * @param callback StatusCallback(状态回调)
	 */
	public void sendRaw(byte[] payload, ProcCodes.StatusCallback callback) {
		// The prefix byte puts the payload length in the high nibble and 0xF in the low nibble; a
		// 3-byte payload gives 0x3F. The frame is sent under opcode 15.
		int extraLength = payload.length;
		byte[] underlying = new byte[payload.length + 1];
		underlying[0] = (byte)((extraLength << 4) | 0xF);
		byte[] parameter = underlying;
		System.arraycopy(payload, 0, parameter, 1, payload.length);

		// send
		sendFrame(15, new BaseProt() {
				byte[] payload = parameter;
				@Override
			public BaseProt readFields(BufProcessor buffer) {
					buffer.readBytes(payload);
					return this;
				}
				@Override
			public BaseProt writeFields(BufProcessor buffer) {
					buffer.writeBytes(payload);
					return this;
				}
		}, callback);
	}

	/**
	 * 记录探测回复的时间
	 * @return boolean
	 */
	public boolean checkTimeout() {
		// Records now as the latest probe reply time, which connect's poll compares with its
		// startTime; the result is true only when the clock reads ≤ 0.
		lastProbeTime = System.currentTimeMillis();
		return lastProbeTime <= 0;
	}

	/**
	 * 按发送选项发送一个数据包
	 * @param packet DataPacket
	 * @param id 等待回复的id
	 * @param callback 回复的数据包
	 * @param listener StateListener 状态的监听
	 * @param options SendOptions(发送选项)
	 */
	public boolean sendFrameWith(DataPacket packet, int id, DataPacket callback, Comm.StateListener listener, SendOptions options) {
		// Forwards with no transport listener.
		return sendWithRetry(packet, null, id, callback, listener, options);
	}

	/**
	 * 直接发送一个数据包
	 * @param p DataPacket
	 * @param s StateListener
	 * @return 成功失败
	 */
	@Override
	public boolean send(DataPacket p, Comm.StateListener s) {
		// Runs prepare first so that a refresh may be scheduled.
		return prepare() && coreSender().send(p, s);
	}

	/**
	 * 发送并等待回复
	 * @param packet DataPacket(数据包)
	 * @param callback 回调
	 * @param commandId 命令id
	 */
	public boolean sendAndWait(DataPacket packet, Comm.StateListener callback, int commandId) {
		// A nonzero id registers a PendingRequest; if handleFrame has not removed it after 3 s,
		// the callback gets status 1. Since both paths remove the entry under the lock, only one
		// of them fires.
		if(commandId != 0) {
			// add pending request & handle timeout
			PendingRequest pr = new PendingRequest(commandId, packet, callback);
			synchronized (pendingRequests) {
				pendingRequests.put(commandId, pr);
			}
			final int commandId_ = commandId;
			TaskPool.getSerialPool().schedule(() -> {
				synchronized (pendingRequests) {
					final PendingRequest pr_ = pendingRequests.remove(commandId_, pr) ? pr : null;
					if (pr_ != null && pr_.callback != null) {
						pr_.callback.onSent(pr_.frame, 1);
					}
				}
			}, 3000L);
			return coreSender().sendRead(packet, sendListener);
		} else {
			// Id 0 has no way to match a sequence, so the callback waits in pendingSends for the
			// next unmatched packet.
			synchronized (pendingSends) {
				if(callback != null) {
					pendingSends.addLast(callback);
				}
				return coreSender().sendRead(packet, sendListener);
			}
		}
	}

	/**
	 * 按发送选项重试发送
	 * @param packet 发送的数据包
	 * @param listener 发送状态的监听
	 * @param waitId 等待回复的id
	 * @param replyPacket 回复的数据包
	 * @param callback 回复的监听
	 * @param options SendOptions(发送选项)
	 */
	public boolean sendWithRetry(DataPacket packet, Comm.StateListener listener, int waitId, DataPacket replyPacket, Comm.StateListener callback, SendOptions options) {
		// Both the packet and a reply container are required. Null options fall back to SEND_ONCE.
		Comm.StateListener replyListener = callback;
		SendOptions sendOptions = options;
		if(packet != null && replyPacket != null) {
			if(callback != null && options != null && options.ackRequired) {
				markActivity();
			}
			if(options == null) {
				sendOptions = SendOptions.SEND_ONCE;
			}
			AtomicInteger attempts = new AtomicInteger(sendOptions.retries);
			// With a negative timeout the caller's listener is used as is; otherwise a wrapper
			// sets attempts to -1 on any reply, which stops the repeating SendTask.
			Comm.StateListener fallback = sendOptions.timeoutMs < 0 ? replyListener : new Comm.StateListener() {
				@Override
				public void onSent(DataPacket reply, int status) {
					attempts.set(-1);
					Comm.StateListener target = callback;
					if(target != null) {
						target.onSent(reply, status);
					}
				}
			};
			// Zero retries send nothing. For silent options the busy flag must be acquired, and it
			// is released again if scheduling fails.
			if(attempts.intValue() > 0) {
				if(sendOptions.silent && !tryAcquireSend()) {
					return false;
				}
				AtomicBoolean done = new AtomicBoolean(false);
				AtomicBoolean finished = new AtomicBoolean(false);
				SendTask task = new SendTask(this, attempts, sendOptions, packet, listener, fallback, replyPacket, done, finished, waitId);
				if(!TaskPool.getParallelPool().scheduleRepeating(task, 1500L, 0L)) {
					if(sendOptions.silent) {
						clearBusy();
					}
					return false;
				}
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * 进行设备帧协议的发送
	 * @param frame 底层"payload"格式的帧
	 * @param command 值
	 * @param replyCallback 回调
	 * @return boolean(true - 成功 false - 失败)
	 */
	public boolean sendAsync(BaseProt frame, int command, ReplyCallback replyCallback) {
		// A callback selects SEND_RELIABLE, and no callback selects SEND_NO_ACK.
		return sendAsync(frame, command, replyCallback, (replyCallback != null) ? SendOptions.SEND_RELIABLE : SendOptions.SEND_NO_ACK);
	}

	/**
	 * 执行异步操作
	 * @param frame 帧
	 * @param command 指令
	 * @param replyCallback 回调
	 * @param options 选项
	 * @return 是否成功
	 */
	public boolean sendAsync(BaseProt frame, int command, ReplyCallback replyCallback, SendOptions options) {
		// check not busy
		if(isSendBusy()) return false;

		// generate packet
		DataPacket packet = new DataPacket(getDeviceAddr());
		// Empty container that the reply is read into.
		DataPacket input = new DataPacket(getDeviceAddr());
		BufProcessor buffer = packet.buffer();
		if(buffer == null) return false;

		coreRegistry();
		int requestId;

		BaseProt.SessionProt frame_ = wrapFrame(frame, command);
		// Keyed frames use their own sequence as the request id, acked frames the unsigned
		// sequence, and everything else id 1.
		boolean isRecv = frame_.keyed;
		if(isRecv) requestId = frame_.seq;
		else if(options.ackRequired) requestId = UnsignedConversions.toUnsigned(frame_.seq);
		else requestId = 1;

		// The keyed flag is passed as sendToGateway, which picks the receive flavour of the header
		// in newProtocolFor.
		BaseProt.CmdBaseProt framePayload = newFrame(frame_.keyed, frame_.seq);
		if(framePayload == null) return false;

		// write params in to buffer
		framePayload.session = frame_;
		buffer.writeTag(framePayload);

		// deliver body packet
		packet.length = buffer.getWritePos();

		// Keyed ids are folded into 0x40..0x4F, inside the 16..79 range that parseFrame accepts;
		// for example seq 0x2A becomes 0x4A.
		if(isRecv) requestId = 0x40 | (requestId & 0xF);

		final int expectedId = requestId;
		// build reply listener
		Comm.StateListener replyListener = (replyCallback == null) ? null : new Comm.StateListener() {
			@Override
			public void onSent(DataPacket reply, int status) {
				if(status == 0) {
					// parse frame
					BufProcessor d = reply.readBuffer(isRecv);
					BaseProt.SessionProt recv = BaseDevice.this.parseFrame(d);
					BaseProt.ProcessCodeProt result = BaseDevice.this.newResult(d, isRecv);

					// A reply that cannot be parsed reports status 3 with whatever parts were
					// read.
					if(d == null || recv == null || result == null) {
						replyCallback.onReply(recv, result, d, 3);
						return;
					}

					// parse result
					if(isRecv ?
							(expectedId == recv.seq) :
							(isNextFrame(frame_, recv) && isMismatch(
									UnsignedConversions.toUnsigned(result.code),
									UnsignedConversions.toUnsigned(recv.cmd)))) {
						replyCallback.onReply(recv, result, d, 0);
						return;
					}
				}
				// Non-zero statuses, and status-0 replies that do not match, both end up here with
				// null parts.
				replyCallback.onReply(null, null, null, status);
			}
		};

		// send to gateway
		return sendFrameWith(packet, requestId, input, replyListener, options);
	}

	/**
	 * 检查并发送后续处理
	 * @param callback StatusCallback(状态回调)
	 * @return 判定内容true - 继续处理 false - 中断执行
	 */
	public boolean ensureConnected(ProcCodes.StatusCallback callback) {
		// Sub-devices delegate to their parent. A gateway with link type 1 delegates to the first
		// existing bridge device of conn types 2 or 3, and reports UNEXPECTED_ERROR when none
		// exists.
		BaseDevice parent = getParentDevice();
		if(parent != null)	{
			return parent.ensureConnected(callback);
		}

		if(NetworkConfig.DeviceTypes.DeviceTypeIds.isGateway(getClassId()) && config.linkType == 1) {
			ArrayList<Integer> types = new ArrayList<>();
			types.add(2);
			types.add(3);
			List<NetworkConfig.DeviceBaseConfig> connects = network.getConnConfigsByTypes(this.getUniId(), types);
			if(connects != null && !connects.isEmpty()) {
				BaseDevice device = null;
				for(NetworkConfig.DeviceBaseConfig deviceConfig: connects) {
					device = network.getDeviceOf(deviceConfig.devId);
					if(device != null) break;
				}
				if(device == null) {
					if(callback != null)
						callback.onStatus(ProcCodes.UNEXPECTED_ERROR, "Bridge device does not exist");
				}

				return device != null && device.ensureConnected(callback);
			}
		}

		// synced means a ready session exists; linked additionally requires the device not to be
		// stale. Without a callback, only linked is returned.
		final boolean synced, linked;
		synced = (this.getReadySession() != null);
		linked = (synced && !this.isStale());
		if(callback == null) return linked;

		// no peer
		if(!synced) {
			callback.onStatus(ProcCodes.NOT_SUPPORTED, "Not connected.");
			return false;
		}

		// retry
		TaskPool.getParallelPool().scheduleRepeating(new Runnable() {
			private int tries = 0;
			@Override
			public void run() {
				if(isRecentlyActive()) {
					TaskPool.getParallelPool().cancel(this);
					callback.onStatus(ProcCodes.SUCC, "OK");
					return;
				}
				if(++ tries > 3) {
					// timeout
					TaskPool.getParallelPool().cancel(this);
					callback.onStatus(ProcCodes.NOT_SUPPORTED, "FAIL for 3 times");
					return;
				}
				// request connect
				if(NetworkConfig.DeviceTypes.DeviceTypeIds.isGateway(getClassId()) && config.linkType != 1) {
					syncStatus(true);
					return;
				}
				onLinkReady();
			}
		}, 618L, 382L);

		return linked;
	}

	/**
	 * 确认在已经ready之后才能发送
	 * @param sync boolean
	 * @return boolean
	 */
	public final boolean ensureReady(boolean sync) {
		// onLinkReady fires when more than 9180 ms have passed since the last retry, a session
		// exists, and either sync is set or retryTimer has expired; the result is the network's
		// linked flag.
		if(retryTimer.elapsed() > 9180L && this.getSession() != null && (sync || retryTimer.isExpired())) {
			this.retryTimer.restart();
			this.onLinkReady();
		}

		return this.hasLinkFlag();
	}

	/**
	 * 请求一个新的config类型
	 * @param fetch 是否抓取
	 * @return 网络连接
	 */
	public final NetworkConfig.ProtocolMessage getNetworkConfig(boolean fetch) {
		return getConfig(fetch, false);
	}

	/**
	 * 延时刷新状态
	 */
	public void scheduleRefresh() {
		// A refresh is scheduled 3 s later only when pingTimer has expired.
		if(this.pingTimer.isExpired()) {
			TaskPool.getSerialPool().schedule(this::refreshState, 3000L);
		}
	}

	/**
	 * 探测设备，并轮询结果
	 * @param callback StatusCallback
	 */
	public void connectLazy(ProcCodes.StatusCallback callback) {
		connect(false, callback);
	}

	/**
	 * 清除目前存储的会话
	 */
	public void clearSession() {
		// The next getSession binds again once stateTimer has expired.
		Comm old = session;
		if(old != null) old.removeListener(commListener);
		session = null;
	}

	/**
	 * 删除会话: drops the bound session and the cached route, then reports ok.
	 * @param callback StatusCallback(状态回调)
	 */
	public void deleteSession(ProcCodes.StatusCallback callback) {
		clearSession();
		stopConnector();
		if(callback != null) {
			callback.onStatus(ErrorCodes.CommonCodes.ok, "Session deleted.");
		}
	}

	/**
	 * 发送延时属性
	 * @param delay int
	 */
	public void sendDelay(int delay) {
		sendFrame(new BaseProt.ModeProt.DelayProt(delay), null);
	}

	/**
	 * 只同步组的操作
	 * @param callback StatusCallback
	 */
	public void syncGroupsOnly(ProcCodes.StatusCallback callback) {
		syncGroups(true, callback);
	}

	/**
	 * Null or empty packets are refused here, whereas handleFrame would still hand them to
	 * pendingSends.
	 */
	public boolean handleFrameSafe(DataPacket frame) {
		if(frame != null && frame.length > 0) {
			return handleFrame(frame);
		}
		return false;
	}

	/**
	 * 清除缓存的路由结果
	 */
	public void stopConnector() {
		// The next access runs the route loader again, which also drops the bound Peer.
		connector.invalidate();
	}

	/**
	 * 立即刷新
	 * @param maintain boolean
	 */
	public void syncStatus(boolean maintain) {
		// 群组不刷新
		if(isGroup()) return;

		// Gateways with link type 1 hand off to their first child; otherwise the send runs when
		// maintain is set, or when stamp 5 is due and checkReady passes, because && binds before
		// ||.
		if(NetworkConfig.DeviceTypes.DeviceTypeIds.isGateway(getClassId()) && this.config.linkType == 1) {
			syncChildren(maintain);
		} else if(maintain || (syncStamps[5].isSyncDue())
				&& checkReady()
		) {
			BaseProt.UniIdPairProt data = new BaseProt.UniIdPairProt();
			data.myId = coreRegistry().getUniId();
			data.role = (byte) coreRegistry().getProtocolType();
			// Sends the local endpoint's id and role with session command 0. A reply with a
			// nonzero id overwrites this config's devId (cloned), role and protocol version.
			boolean result = sendAsync(data, 0, (frame, result_, buffer, status) -> {
				if(isSuccess(frame, result_, status)) {
					BaseProt.DeviceAddrProt da = new BaseProt.DeviceAddrProt();
					da.readFields(buffer);
					if(da.myId.isNonZero()) {
						config.devId = da.myId.clone();
						config.role = UnsignedConversions.toUnsigned(da.thisRole);
						config.idProtVer = UnsignedConversions.toUnsigned(da.protVer);
						syncStamps[5].recordSuccess();
						return;
					}
				}
				syncStamps[5].recordFailure();
			}, SendOptions.SEND_RELIABLE);
			if(!result) {
				syncStamps[5].recordFailure();
			}
		}
	}

	/** 同步子设备的组 */
	public void syncDevices(ProcCodes.StatusCallback callback) {
		syncGroups(false, callback);
	}

	/**
	 * 刷新子节点
	 * @param maintain 保留
	 */
	public void syncChildren(boolean maintain) {
		// Only the first type-2 child is synced.
		List<NetworkConfig.DeviceBaseConfig> children = network.getConfigsByType(this.getUniId(), 2);
		if(children == null || children.isEmpty()) return;
		NetworkConfig.DeviceBaseConfig config = children.get(0);
		if(config != null) {
			BaseDevice device = network.getDeviceOf(config.devId);
			if(device != null)
				device.syncStatus(maintain);
		}
	}

	/**
	 * 获取当前的config
	 * @return DeviceBaseConfig
	 */
	public final synchronized NetworkConfig.DeviceBaseConfig currentConfig() {
		return this.config;
	}


	// ---------------------- 分割线 ----------------------


	@Override
	public boolean equals(Object o) {
		// Equality and hashCode both use the config's devId, so two instances built for the same
		// id are interchangeable as map keys.
		return (o == this) || (o instanceof BaseDevice && ((BaseDevice)o).config.devId.equals(this.config.devId));
	}

	/**
	 * 获取终端连接信息
	 * @return LinkStatus
	 */
	public final LinkStatus getRouteInfo() {
		return network.getConnWrapper(this.config);
	}

	/**
	 * 获取网关地址
	 * @return CommAddr
	 */
	public CommAddr getGatewayAddr() {
		// The route's destination address, whereas getDeviceAddr returns its direct address.
		final NetworkRouter.RouteResult route = this.getSession();
		return route != null ? route.destAddr : null;
	}

	/**
	 * 获取终端时间
	 * @return long
	 */
	public final long getDeviceTime() {
		// Reads tag 82 when present and tag 34 otherwise; -1 when the holder, its protocol or the
		// tag is missing.
		final NetworkConfig.ProtocolMessage tlv = network.getDeviceInfo(this.getUniId());
		long value = -1;
		if(tlv != null && tlv.protocol != null) {
			value = tlv.protocol.containsTag(82) ? tlv.readLong(82, -1L) : tlv.readLong(34, -1L);
		}
		return value;
	}

	@Override
	public int hashCode() {
		return config.devId.hashCode();
	}

	/**
	 * 判断处于isLinked(是否链接)
	 * @return boolean
	 */
	public final boolean isLinked() {
		return this.ensureReady(false);
	}

	/**
	 * 判断处在hasLinkFlag(是否有Flag链接)
	 * @return boolean
	 */
	public final boolean hasLinkFlag() {
		// The device's on/off state, as the network's session config for this devId holds it from
		// the device's reports and the actions sent to it (the pages show it as on).
		final NetworkConfig.NetworkSessionConfig sess = network.getSessionConfig(this.config.devId);
		return sess != null && sess.onOff;
	}

	/**
	 * 获取倒计时
	 * @return long
	 */
	public final long getRemainTime() {
		final NetworkConfig.ProtocolMessage proto = network.getDeviceInfo(getUniId());
		// Tag 40, or -1 when the holder or the tag is missing.
		return proto == null ? -1 : proto.readLong(40, -1L);
	}

	/**
	 * 获取不同步的配置
	 * @return ProtocolMessage
	 */
	public final NetworkConfig.ProtocolMessage getConfigWithoutSync() {
		return getNetworkConfig(false);
	}

	/**
	 * 获取可用的路由结果
	 */
	public final NetworkRouter.RouteResult getReadySession() {
		final NetworkRouter.RouteResult route = this.getSession();
		// Routes through a hub count as ready only while the network allows hubs.
		return (route != null && (!route.isRelayed() || network.getSchedule().hasGateway())) ? route : null;
	}

	/**
	 * 获取设备的名字
	 * @return String
	 */
	public final String getDeviceName() {
		return config.getKeyString();
	}

	/**
	 * 获取UniId(唯一标识)
	 * @return UniId
	 */
	public final UniId getUniId() {
		return this.config.devId;
	}

	/**
	 * 判断是否是组
	 * @return boolean
	 */
	public boolean isGroup() {
		// Short ids 0..0x7FFF denote groups; negative ids and larger ids do not.
		final int _shortId=this.config.shortId;
		return ((_shortId>=0)&&(_shortId<=0x7FFF));
	}

	/**
	 * 判断是否有连接
	 * @return boolean
	 */
	public final boolean hasSession() {
		return this.getSession() != null;
	}

	/**
	 * 判断链接是否准备完毕
	 * @return boolean
	 */
	public boolean checkReady() {
		return ensureConnected((ProcCodes.StatusCallback)null);
	}

	/**
	 * 判断最近是否有回复
	 * @return  boolean
	 */
	public final boolean isRecentlyActive() {
		// With lastRecvTime 0 this is false for any real clock.
		return (System.currentTimeMillis() - lastRecvTime) <= 40000 ;
	}

	/**
	 * 判断是否是层级的设备
	 * @return  boolean
	 */
	public final boolean isSubDevice() {
		return config.isSubDevice();
	}

	/**
	 * 获取存储此类的string格式变量
	 * @return String
	 */
	@Override
	public String toString() {
		NetworkConfig.DeviceBaseConfig config = this.config;
		return config == null ? "" : config.toString();
	}

	/**
	 * 设置发送状态
	 * @return boolean
	 */
	protected boolean tryAcquireSend() {
		// Takes the flag when it was clear, or overrides a held flag once the limiter has expired;
		// either way the 3 s window restarts.
		if(sending.compareAndSet(false, true) || sendLimiter.isExpired()) {
			sendLimiter.restart();
			return true;
		}

		return false;
	}

	/**
	 * 获取发送包数据的地址
	 * @return CommAddr
	 */
	public CommAddr getDeviceAddr() {
		// The route's direct address, which is null when there is no route.
		final NetworkRouter.RouteResult route = this.getSession();
		return route != null ? route.directAddr : null;
	}

	/**
	 * 获取路由结果，必要时绑定会话
	 * @return RouteResult
	 */
	public final NetworkRouter.RouteResult getSession() {
		// Binding is posted to the serial pool, so this call can return a route while session is
		// still null; the route's peer is made at once, so a send made with the route finds it.
		// Binding is attempted only after stateTimer has expired.
		final NetworkRouter.RouteResult route = connector.get();
		if(this.session == null && route != null
				&& stateTimer.isExpired()) {
			if(CoreData.getInstance().comms.findComm(route.directAddr) == null) {
				CoreData.getInstance().comms.getComm(route.directAddr);
			}
			TaskPool.getSerialPool().post(()->{
				bindSession(route.directAddr);
			});
		}
		return route;
	}

	/**
	 * 判断设备是否是支持发送的
	 * @return boolean
	 */
	public boolean supportsSend() {
		return true;
	}

	/**
	 * 读取发送
	 * @param p DataPacket
	 * @param s StateListener
	 * @return boolean
	 */
	@Override
	public boolean sendRead(DataPacket p, Comm.StateListener s) {
		// Fails without sending when supportsSend is false.
		return supportsSend() && coreSender().sendRead(p, s);
	}


	// ---------------------- 分割线 ----------------------


	/**
	 * 处理收到的数据包
	 * @param packet DataPacket
	 * @return boolean
	 */
	public boolean handleFrame(DataPacket packet) {
		// Any non-empty packet counts as activity. The first frame after a zero lastRecvTime runs
		// the heartbeat at once, and later frames only postpone it.
		if(packet != null && packet.length > 0) {
			long prevRecvTime = lastRecvTime;
			lastRecvTime = System.currentTimeMillis();
			Util.PeriodicTask timer = heartbeatTimer;
			if(prevRecvTime == 0) {
				timer.runNow();
			} else {
				timer.postpone();
			}

			FrameListener listener = this.statusListener;
			if(listener != null) {
				// Each listener receives its own clone, since this packet's buffer is read below.
				listener.onFrame(this, packet.clone());
			}
			TaskPool.getSerialPool().post(() -> dataListeners.dispatch(l -> {
				l.onFrame(this, packet.clone());
			}));

			// The channel header is read first, using the same flavour as outgoing frames; a read
			// failure stops processing with false.
			BaseProt header = newProtocolFor(false, packet.addr, network);
			if(header != null) {
				header.setProtVer(getSubType());
			}
			BufProcessor buffer = packet.buffer();
			try {
				buffer.readTag(header);
			} catch (Throwable ex) {
				return false;
			}

			BaseProt.SessionProt sp = new BaseProt.SessionProt();
			sp.setProtVer(getSubType());
			buffer.readTag(sp);
			// In a longer body with cmd 6 whose payload starts 5, -109, byte 4 is a length; for
			// example a value of 3 forwards bytes 5..7 to rawListener.
			if(sp.length > 5) {
				byte[] bs = Arrays.copyOfRange(buffer.getBuffer(), buffer.getReadPos(), buffer.getBuffer().length);
				if(bs.length >= 5 && sp.cmd == 6 && bs[0] == 5 && bs[1] == -109) {
					int end = (bs[4] & 0xff) + 5;
					if(end <= bs.length) {
						rawListener.onBytes(Arrays.copyOfRange(bs, 5, end));
					}
				}
			} else {
				// In a short body with cmd 6 whose payload starts 5, -93, byte 2 is passed
				// unsigned to byteListener.
				byte[] bs = Arrays.copyOfRange(buffer.getBuffer(), buffer.getReadPos(), buffer.getBuffer().length);
				if(bs.length >= 3 && sp.cmd == 6 && bs[0] == 5 && bs[1] == -93) {
					byteListener.onValue(bs[2] & 0xff);
				}
			}

			// A matching PendingRequest gets this packet as its frame and status 0, and processing
			// ends there.
			int seqId = UnsignedConversions.toUnsigned(sp.seq);
			PendingRequest r;
			synchronized (pendingRequests) {
				r = pendingRequests.remove(seqId);
			}
			if(r != null) {
				r.frame = packet;
				if(r.callback != null) {
					r.callback.onSent(r.frame, 0);
				}
				return true;
			}
		}

		// Unmatched or empty packets go to the oldest pending send, and only when none exists to
		// the weak PacketListener.
		Comm.StateListener pending = null;
		synchronized (pendingSends) {
			if(pendingSends.size() > 0) {
				pending = pendingSends.removeFirst();
			}
		}
		if(pending != null) {
			pending.onSent(packet, 0);
			return true;
		}

		PacketListener packetListener = listenerRef.get();
		if(packetListener != null && packet != null && packet.length > 0) {
			packetListener.onPacket(packet, packet.readBuffer(false), 0);
		}

		return false;
	}

	/**
	 * Always returns true, but may schedule a state refresh on the way.
	 */
	public boolean prepare() {
		this.scheduleRefresh();
		return true;
	}

	/**
	 * 返回设备的型号
	 * @return String
	 */
	public final String getModel() {
		return config.getProp("model", "");
	}

	// ---------------------- 分割线 ----------------------

	/**
	 * 发送配置
	 */
	public static class SendOptions implements Cloneable {
		/** 发送选项 */
		public static final SendOptions SEND_ONCE = new SendOptions();
		/** 可靠 */
		public static final SendOptions SEND_RELIABLE = new SendOptions();
		/** 轻量级 */
		public static final SendOptions SEND_LIGHT = new SendOptions();
		/** 不需要 */
		public static final SendOptions SEND_NO_ACK = new SendOptions();
		/** 加速 */
		public static final SendOptions SEND_FAST = new SendOptions();
		/** 保持沉默 */
		public static final SendOptions SEND_SILENT = new SendOptions();
		/**
		 * Only SEND_SILENT changes it, to -1.
		 */
		public int interval;
		/**
		 * A negative value makes SendTask deliver once and report at once without waiting for an
		 * acknowledgement.
		 */
		public int timeoutMs = 3000;
		/**
		 * Number of SendTask runs that transmit; the run after the last one reports a timeout if
		 * nothing was acknowledged.
		 */
		public int retries = 2;
		/**
		 * When set, an acknowledged transmission is followed by sendAndWait for the reply;
		 * otherwise it finishes with status 2.
		 */
		public boolean ackRequired = true;
		public boolean silent = false;

		static {
			// The presets end up as: ONCE 1 retry with ack; RELIABLE 3 with ack; LIGHT 1 with ack;
			// NO_ACK 2 without ack; FAST 1 without ack; SILENT 1 without ack and with negative
			// interval and timeout.
			SEND_SILENT.retries = 1;
			SEND_FAST.retries = 1;
			SEND_LIGHT.retries = 1;

			// disable ACK for these
			SEND_SILENT.ackRequired = false;
			SEND_FAST.ackRequired = false;
			SEND_NO_ACK.ackRequired = false;

			SEND_SILENT.interval = -1;
			SEND_SILENT.timeoutMs = -1;
			SEND_ONCE.retries = 1;
			SEND_RELIABLE.retries = 3;
		}

		@Override
		public SendOptions clone()  {
			try	{
				return (SendOptions) super.clone();
			}
			catch (CloneNotSupportedException ex)	{
				ex.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * 回调接口类型
	 */
	public interface ReplyCallback {
		/**
		 * 状态回调
		 * @param recv 标识
		 * @param result BaseProt.ProcessCodeProt
		 * @param buffer 字节处理
		 * @param status 状态码
		 */
		void onReply(BaseProt.SessionProt recv, BaseProt.ProcessCodeProt result, BufProcessor buffer, int status);
	}

	/**
	 * 原始监听
	 */
	public interface RawListener {
		/**
		 * 获取返回的状态信息
		 * @param status 状态
		 */
		void onValue(int status);
		/**
		 * Receives the length-delimited payload extracted by handleFrame.
		 */
		void onBytes(byte[] frame);
	}

	/**
	 * 状态的监听
	 */
	public interface FrameListener {
		/**
		 * The packet is a clone made by handleFrame.
		 */
		void onFrame(BaseDevice device, DataPacket packet);
	}

	/**
	 * 自动包的监听
	 */
	public interface PacketListener {
		/**
		 * 回调包的接收
		 * @param p 接收后的对象
		 * @param result BufProcessor 结果
		 * @param status 状态
		 */
		void onPacket(DataPacket p, BufProcessor result, int status);
	}

	/**
	 * 发起请求
	 */
	public static class PendingRequest {
		/** 请求主体 */
		private DataPacket frame;
		/** 回调 */
		private Comm.StateListener callback;

		/**
		 * commandId is not stored, since the pendingRequests map key carries it; handleFrame
		 * replaces frame with the reply before calling back.
		 */
		public PendingRequest(int commandId, DataPacket frame, Comm.StateListener callback) {
			this.frame = frame;
			this.callback = callback;
		}
	}

	/**
	 * 装置信息回调
	 */
	public interface InfoCallback {
		/**
		 * 装置信息回调
		 * @param status 回调结果
		 * @param tag 返回的帧
		 */
		void onResponse(int status, BaseProt tag);
	}
}
