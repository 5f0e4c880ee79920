/*
 * Runs a LAN on top of a Bluetooth mesh service, turning link events into state codes, peer
 * connections and device-association results for a MeshHost host. MeshLan holds the association
 * queue and the peer table. Its inner IoPort keeps timed sends and receives as pending entries
 * keyed by peer short id. It splits outgoing packets into 10-byte frames through BlockSender and
 * rebuilds incoming frames per source device in Reassembler. ServicePort is one process-wide
 * instance that binds MeshService, applies the network passphrase and routes service messages
 * through ServiceHandler back to whichever MeshLan last attached. Calls into the service go
 * through TimedCall's 3.5 s watchdog.
 */
package com.ws.up.base.comm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Pair;


import com.calterex.csrmesh2.DataModelApi;
import com.calterex.csrmesh2.MeshService;
import com.ws.up.base.protocol.BaseProt;
import com.ws.up.base.protocol.Codec;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.HexCodec;
import com.ws.utils.LruCache2;
import com.ws.utils.TaskExecutor;
import com.ws.utils.TaskPool;
import com.ws.utils.Util;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 基于CSR Mesh的局域网实现.
 */
public class MeshLan extends CommLan {
	/**
	 * Weak so the LAN never keeps its host alive. stop() replaces it with an empty reference,
	 * after which isUnavailable() returns true and every host callback in this file becomes a
	 * no-op.
	 */
	private WeakReference<MeshHost> hostRef = new WeakReference<>(null);

	/**
	 * 本机所使用的设备Id
	 */
	private int localDeviceId = 32768;

	/**
	 * Set by start() and cleared by stopLink(). restartKeepAlive only schedules a new association
	 * attempt while it is true.
	 */
	private final AtomicBoolean started = new AtomicBoolean(false);

	/**
	 * 本网络中已创建的连接
	 */
	private MeshLan.PeerTable peers = new MeshLan.PeerTable();
	/**
	 * Runs during field initialization, after super(cfg) has set config but while hostRef is still
	 * empty. If attach finds bridges already connected, its startAssociation call returns false
	 * here, and only the state change to 3 takes effect.
	 */
	public final ServicePort servicePort = ServicePort.attach(this);
	/**
	 * Must be declared after servicePort: the IoPort constructor passes servicePort to
	 * BlockSender, which throws on null.
	 */
	public final IoPort ioPort = new IoPort();
	/**
	 * 680 ms idle timer that limits how often scan updates can restart association.
	 */
	private Util.IdleTimer throttle;
	/**
	 * Association requests paired with their enqueue time. sendRequest only adds when the list is
	 * empty, so it holds at most one entry, and onPacket matches against the head.
	 */
	private final List<Pair<CommDeviceLowInfo, Long>> pendingQueue;
	/**
	 * Same requests keyed by "short id:31-bit uuid hash" in 8-digit hex, the pair that message 102
	 * reports.
	 */
	private final Map<String, CommDeviceLowInfo> pendingByKey;
	/**
	 * True while the discovery filter is enabled. Flipped only by compareAndSet, so concurrent
	 * startScan/stopScan calls enable or disable it once.
	 */
	private AtomicBoolean scanning;
	/**
	 * Recently tracked device ids with the time they were added, guarded by synchronizing on the
	 * list itself.
	 */
	private final List<Pair<Integer, Long>> recentIds;
	/**
	 * Device ids of the scanned bridges by Bluetooth address, filled by onScanUpdate, so
	 * getBridges can give the connected bridge its id.
	 */
	private final LruCache2<String, UniId> bridgeIds = new LruCache2<>(2048);

	public MeshLan(MeshHost host, NetworkConfig.DeviceEntry cfg) {
		super(cfg);
		ioPort.setOwner(this);
		throttle = new Util.IdleTimer(680L);
		pendingQueue = new LinkedList<>();
		pendingByKey = new HashMap<>();
		scanning = new AtomicBoolean(false);
		recentIds = new LinkedList<>();

		// getPassPhraseKey later casts the extend config to DeviceEventIndex, so any other config
		// is rejected here.
		if (!(cfg.getExtendConfig() instanceof NetworkConfig.DeviceEventIndex)) {
			throw new IllegalArgumentException("Please init MeshLan with a valid LanConfig: " + cfg);
		}

		this.hostRef = new WeakReference<>(host);
		// The LAN's listener set is attached to the host's listeners, so LAN events reach the same
		// listeners as the host's.
		this.lanListeners.add(this.hostRef.get().lanListener); // 同Host的监听器相同
		setState2(1);
		// Either starts binding the service or, when the link is already usable, begins
		// association.
		start();

		final WeakReference<MeshLan> lanRef = new WeakReference<>(this);
		// Every second after a 15 s delay, keeps the host's IO awake while this LAN's state code
		// is not 3 but the core data state is 3. The task holds only a weak reference and cancels
		// itself once the LAN has been collected.
		TaskPool.getParallelPool().schedule(hostKeepAliveTask(lanRef), 15000L, 1000L);
	}

	private static Runnable hostKeepAliveTask(final WeakReference<MeshLan> lanRef) {
		return new Runnable() {
			@Override
			public void run() {
				MeshLan lan = lanRef.get();
				if (lan != null && lan.getStateObj().getValue() != 3 && CoreData.getInstance().getState() == 3) {
					lan.keepHostAlive();
				}
				if (lan == null) {
					TaskPool.getParallelPool().cancel(this);
				}
			}
		};
	}

	/**
	 * 底层报告设备关联完成时, 通知对应的待处理请求.
	 * @param data
	 * @param srcDevId
	 * @param uuidHash - 设备UUID的31位Hash.
	 */
	static void forwardPacket(MeshLan lan, byte[] data, int srcDevId, int uuidHash) {
		// Entry point for ServiceHandler message 102. The data array is passed along but onPacket
		// does not read it.
		lan.onPacket(data, srcDevId, uuidHash);
	}

	static void flushPending(MeshLan lan) {
		// Used by ServiceHandler messages 103 and 223 and by associateDevice failures to fail the
		// request at the head of the queue.
		lan.sendNextPending();
	}

	/**
	 * Completes an association reported by the service. A report is accepted only when the queue
	 * head's short id equals srcDevId. For example, if the head has short id 0x8001 and the report
	 * is for 0x8002, the method returns and leaves both the queue and the map untouched. On a
	 * match the head is removed, the short id is set on the device's detail address with type 4,
	 * and every host device listener gets onAssociated(true) on the calling thread.
	 */
	private void onPacket(byte[] data, int srcDevId, int uuidHash) {
		MeshHost host = hostRef.get();
		if (host == null) {
			return;
		}
		servicePort.stopLeScan();
		CommDeviceLowInfo di;
		synchronized (pendingQueue) {
			// Built with the same format string as in sendRequest, so both sides produce identical
			// keys for the same short id and hash.
			String key = String.format(Locale.getDefault(), "%08X:%08X", srcDevId, uuidHash);
			if (!pendingQueue.isEmpty()) {
				di = pendingQueue.get(0).first;
				if (di.roleInfo.shortId != srcDevId) {
					return;
				}
				pendingQueue.remove(0);
			} else {
				di = null;
			}
			CommDeviceLowInfo byKey = pendingByKey.remove(key);
			if (di == null) {
				di = byKey;
			}
		}
		if (di == null) {
			return;
		}
		di.lowInfo.addr = new CommAddr(4, null, 1, di.roleInfo.shortId);
		di.lowInfo.addr.setIds(((MeshDeviceLowInfo) di.lowInfo).uniId, getUniId());
		final CommDeviceLowInfo result = di;
		host.commEvents.forEach(listener -> listener.onLowInfoUpdate(result, true));
	}

	/**
	 * 移除超时(15秒)仍未完成的首个待处理请求.
	 */
	private void expirePending() {
		// Size is checked without the lock as a cheap early exit, then re-read under it. For
		// example, a request enqueued at t=1000 is dropped by a call at t=16000, because 15000 ≥
		// 15000. Dropping this way notifies no listener.
		if (pendingQueue.size() > 0) {
			synchronized (pendingQueue) {
				final Pair<CommDeviceLowInfo, Long> pending = pendingQueue.get(0);
				if (System.currentTimeMillis() - pending.second >= 15000L) {
					pendingQueue.remove(pending);
					servicePort.setLeScan(false);
				}
			}
		}
	}

	/**
	 * 放弃当前待处理的请求并通知失败.
	 */
	private void sendNextPending() {
		// Expiry runs first, so a head older than 15 s is dropped silently. Only a younger head is
		// removed here and reported as onAssociated(false), posted to the serial pool rather than
		// run on the caller's thread.
		expirePending();
		synchronized (pendingQueue) {
			if (pendingQueue.isEmpty()) {
				return;
			}
			final Pair<CommDeviceLowInfo, Long> pending = pendingQueue.get(0);
			servicePort.stopLeScan();
			pendingQueue.remove(pending);
			final MeshHost host = hostRef.get();
			if (host != null) {
				TaskPool.getSerialPool().post(() ->
						host.commEvents.forEach(listener -> listener.onLowInfoUpdate(pending.first, false)));
			}
		}
	}

	/**
	 * 底层网络已经断开, 此时需要重新连接;
	 */
	private void restartKeepAlive() {
		// Keeps the host awake for 12 s and retries association 13 s later, but only while
		// started. The state becomes 6 in either case.
		if (started.get()) {
			MeshHost host = hostRef.get();
			if (host != null) {
				host.commIo.tickDetect(12000L);
			}
			TaskPool.getSerialPool().schedule(() -> startAssociation(), 13000L);
		}
		setState2(6);
	}

	private void keepHostAlive() {
		MeshHost host = hostRef.get();
		if (host != null) {
			host.commIo.tickDetect(12000L);
		}
	}

	@Override
	public Comm createComm(CommAddr commAddr) {
		final MeshHost z = hostRef.get();
		if (z == null || isUnavailable()) {
			return null;
		}
		synchronized (peers) {
			MeshPeer peer = new MeshPeer(this, commAddr);
			peer.addListener(z.commListener);
			peers.put(peer);
			return peer;
		}
	}

	/**
	 * 本地设备地址, 发送数据需要使用此值;
	 */
	@Override
	public synchronized CommAddr getAddr() {
		// Built once from localDeviceId and the LAN's ids. Synchronized so concurrent first calls
		// cannot create two addresses.
		if (this.addr == null) {
			this.addr = new CommAddr(4, null, 1, localDeviceId);
			this.addr.setShortIdAndIds(localDeviceId, this.uniId, getUniId());
		}
		return this.addr;
	}

	public MeshPeer findPeerById(int deviceId) {
		return peers.findById(deviceId);
	}

	protected synchronized void setState2(int value) {
		// Does nothing without a config, and does nothing when the code is unchanged, so repeated
		// calls neither re-notify listeners nor resend probes.
		if (config == null) {
			return;
		}
		if (value != getStateObj().getValue()) { // 新状态
			int prev = getStateObj().getValue();
			setState(value);
			final MeshHost z = this.hostRef.get();
			if (z != null) { // 状态变更通知
				// Each listener is posted separately to the serial pool. getStateObj().getValue() is read when
				// the task runs, so a listener can receive a newer code than the value set here,
				// while prev is captured now.
				z.listeners.forEach(listener ->
						TaskPool.getSerialPool().post(() -> listener.onLanChanged(this, getStateObj().getValue(), prev)));
			}
			// On entering state 3, sends the encoded one-byte 0x50 payload to device 0 after 2 s.
			// When SysConfig.extendedProbe is set, the extended encoding of that byte follows at 3
			// s.
			if (value == 3) { // 连接后发送测试包
				if (SysConfig.extendedProbe) {
					TaskPool.getSerialPool().schedule(() -> {
						byte[] data = BaseProt.TimeSyncWrapperProt.encodeMode2(new byte[] { 0x50 });
						servicePort.sendData(0, data, false);
					}, 3000L);
				}
				TaskPool.getSerialPool().schedule(() -> {
					byte[] data = BaseProt.TimeSyncWrapperProt.encodeMode1(new byte[] { 0x50 });
					servicePort.sendData(0, data, false);
				}, 2000L);
			}
		}
	}

	@Override
	public void onStart() {
		// Destroys every peer connection. The values are copied before the table is cleared, so
		// destroy runs over a snapshot while the table is already empty. Called from stop() and
		// from the error recovery for message 226.
		servicePort.onIdle();
		List<Comm> cconns = new ArrayList<>(peers.values());
		peers.clear();
		for (Comm w : cconns) {
			w.destroy();
		}
		super.onStart();
	}

	public void onScanUpdate(Bridge newBrige) {
		// Remembers the bridge's id under its address. Restarts association only while the state
		// is not 3, and only as often as the 680 ms throttle allows.
		bridgeIds.put(newBrige.device.getAddress(), newBrige.uniId);
		if (getStateObj().getValue() != 3 && throttle.expired()) {
			startAssociation();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void onLeScan2(BleManager.BleScanResult ds) {
		// Feeds scan results from BleManager into the service's scan callback, which runs
		// processMeshAdvert under TimedCall. Any throwable is dropped so that scan delivery
		// continues.
		try {
			if (servicePort != null && servicePort.meshService != null) {
				servicePort.getScanCallback().onLeScan(ds.device.device, (int) ds.rssi, ds.scanBytes);
			}
		} catch (Throwable occ) {
			// ignored
		}
	}

	/**
	 * 开启设备发现过滤, 超时(最长60秒)后自动关闭.
	 */
	public boolean startScan(long timeout) {
		// Works only in state 3 with a ready link. It returns true even when a scan is already
		// running, and that call does not extend the running scan. Duration example: 0 or 90000
		// becomes 60000, while 5000 stays 5000. stopScan is scheduled for the end.
		if (getStateObj().getValue() == 3 && servicePort.isLinkReady()) {
			if (scanning.compareAndSet(false, true)) {
				long duration = timeout <= 0L || timeout >= 60000L ? 60000L : timeout;
				servicePort.enableDiscoveryFilter();
				TaskPool.getSerialPool().schedule(this::stopScan, duration);
			}
			return true;
		}
		return false;
	}

	public boolean sendRequest(CommDeviceLowInfo di) {
		if (di == null) {
			return false;
		}
		// isLinkReady may bind the service or repair the host link as a side effect. When it
		// returns false, nothing is queued and the method returns false.
		if (servicePort.isLinkReady()) {
			expirePending();
			// A request already pending means this one is not queued at all, yet the method still
			// returns true.
			if (pendingQueue.size() == 0) {
				synchronized (pendingQueue) {
					long curtime = System.currentTimeMillis();
					pendingQueue.add(new Pair<>(di, curtime));
					// The 31-bit hash of the device UUID forms the second half of the key. This is
					// the value message 102 later reports as UUIDHASH31.
					int objCode = MeshService.getDeviceHash31FromUuid(((MeshDeviceLowInfo) di.lowInfo).uniId.toJavaUuid());
					pendingByKey.put(
							String.format(Locale.getDefault(), "%08X:%08X", di.roleInfo.shortId, objCode),
							di
					);
					servicePort.associateDevice(((MeshDeviceLowInfo) di.lowInfo).uniId, di.roleInfo.shortId);
				}
				// 超时未完成则通知失败
				TaskPool.getSerialPool().schedule(() -> {
					// Fails the request after 45 s only if this same request object is still at
					// the head. expirePending can remove it silently after 15 s, in which case
					// this task finds another head or an empty queue and does nothing.
					MeshHost host = hostRef.get();
					if (host == null || pendingQueue.isEmpty()) {
						return;
					}
					Pair<CommDeviceLowInfo, Long> pending = null;
					synchronized (pendingQueue) {
						Pair<CommDeviceLowInfo, Long> first = pendingQueue.get(0);
						if (first.first == di) {
							pending = first;
							pendingQueue.remove(pending);
							servicePort.stopLeScan();
						}
					}
					if (pending != null) {
						final Pair<CommDeviceLowInfo, Long> pending2 = pending;
						host.commEvents.forEach(listener -> listener.onLowInfoUpdate(pending2.first, false));
					}
				}, 45000L);
			}
			return true;
		}
		return false;
	}

	/**
	 * 判断当前网桥中是否包含指定设备Id
	 */
	public boolean containsBridge(UniId id) {
		// Compares the id with each bridge from getBridges(), skipping null entries. A null id
		// returns false at once.
		if (id == null) {
			return false;
		}
		for (Bridge br : getBridges()) {
			if (br == null) {
				continue;
			}
			if (id.equals(br.uniId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 记录请求的设备Id并发送保活包.
	 * @param deviceId - 本地可访问的设备Id.
	 * @param ccid
	 */
	public boolean trackRecentId(UniId ccid, int deviceId, boolean requestType) {
		// Sends the keep-alive to deviceId before touching the list, and returns true whenever the
		// link is ready.
		if (servicePort.isLinkReady()) {
			synchronized (recentIds) {
				servicePort.sendKeepAlive(deviceId);
				long tm = System.currentTimeMillis();
				int i = 0;
				// After each removal, i is stepped back so the element that shifted into slot i is
				// examined as well.
				for (;i < recentIds.size();i++) {
					Pair<Integer, Long> it = recentIds.get(i);
					if (tm - it.second >= 10000L || it.first == deviceId) {
						recentIds.remove(it);
						i--;
					}
				}
				recentIds.add(new Pair<>(deviceId, tm));
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks up by full address; findPeerById resolves a short id through the table's second map.
	 */
	public MeshPeer findPeer(CommAddr ccAddr) {
		return peers.findByAddr(ccAddr);
	}

	@Override
	public void stop() {
		// The host reference is cleared first, so callbacks that fire during teardown see no host
		// and return early.
		hostRef = new WeakReference<>(null);
		this.stopLink();
		this.onStart();

		ioPort.detach();
		// Clears ServicePort's owner only if this LAN is still the attached one; a newer LAN that
		// has attached since is left alone.
		ServicePort.detach(this);
		pendingQueue.clear();
		pendingByKey.clear();
		recentIds.clear();

		super.stop();
	}

	/**
	 * 请求指定ID的设备在关联前进入Attention状态
	 * @param uniId 设备ID
	 * @return true for success.
	 */
	public boolean isAssociated(UniId uniId) {
		// Returns false when the link is not ready; otherwise asks the service to put the device
		// with this UUID hash into attention for 3000.
		ServicePort port = this.servicePort;
		return port != null && port.requestAttention(uniId);
	}

	public void onReady() {
	}

	/**
	 * Always returns true and marks the LAN started, whether it bound the service or began
	 * association.
	 */
	public boolean start() {
		if (!servicePort.isLinkReady()) {
			servicePort.ensureBound();
		} else {
			startAssociation();
		}
		started.set(true);
		return true;
	}

	public boolean stopLink() {
		servicePort.onStarted();
		started.set(false);
		return true;
	}

	public boolean isUnavailable() {
		// State 7 or a collected host both make createComm return null and startAssociation return
		// false.
		return this.getStateObj().getValue() == 7 || hostRef.get() == null;
	}

	/**
	 * With no ready link, moves to state 6 and returns false. Otherwise applies the hex-encoded
	 * config password; setPassPhrase skips the service call when that passphrase was already
	 * applied.
	 */
	public boolean startAssociation() {
		if (hostRef.get() == null) {
			return false;
		}
		if (isUnavailable()) {
			return false;
		}
		if (!servicePort.isLinkReady()) { // 链接还未就绪
			setState2(6);
			NetworkConfig.DeviceEntry cfg = this.config;
			return false;
		}
		final String networkKey = getPassPhraseKey();
		servicePort.setPassPhrase(null, networkKey);
		return true;
	}

	public boolean stopScan() {
		if (scanning.compareAndSet(true, false)) {
			servicePort.disableDiscoveryFilter();
		}
		return true;
	}

	/**
	 * @return 当前连接的网桥
	 */
	public List<Bridge> getBridges(){
		// Always a one-element list, built from the service port's current bridgeAddress (null
		// when none is recorded) with rssi -1.0 and the id scanned at that address, if any.
		return new ArrayList<Bridge>() {{
			String address = servicePort.bridgeAddress;
			this.add(new Bridge(BleManager.getInstance().getDevice(servicePort.bridgeAddress), -1.0, 2));
			get(0).uniId = address != null ? bridgeIds.get(address) : null;
		}};
	}

	/**
	 * 从配置文件中获取网络密码并将其转换成字符串
	 */
	public String getPassPhraseKey(){
		// Relies on the constructor's check that the extend config is a DeviceEventIndex.
		return HexCodec.encode(((NetworkConfig.DeviceEventIndex) (this.config.getExtendConfig())).password);
	}

	/**
	 * Glues MeshPeer traffic to the service. onReceiveTimed fills pendingSends with receives
	 * waiting for data, and onSendTimed fills pendingAcks with outgoing packets. Both are keyed by
	 * peer short id, so each peer has at most one entry of each kind.
	 */
	public class IoPort extends IoStateMachine.IoHandler {
		private MeshLan owner = null;
		private boolean hasTimer = false;
		private Util.IdleTimer keepAliveTimer = null;

		private final HashMap<Integer, MeshLan.PendingSend> pendingSends = new HashMap<>();
		private final HashMap<Integer, MeshLan.PendingSend> pendingAcks = new HashMap<>();
		private Map<Integer, Reassembler> reassemblers = new HashMap<>();

		/**
		 * 清理掉比较长时间没有活动的发送报文池
		 */
		Runnable sweepTask = new Runnable() {
			final WeakReference<IoPort> ioRef = new WeakReference<>(IoPort.this);
			@Override
			public void run() {
				if (ioRef.get() == null) {
					TaskPool.getParallelPool().cancel(this);
					return;
				}
				synchronized (pendingAcks) {
					Set<Integer> keys = pendingAcks.keySet();
					List<Integer> l = new ArrayList<>(keys);
					for (int i = 0;i < l.size();i++) {
						if (!pendingAcks.get(l.get(i)).isAlive()) {
							pendingAcks.remove(l.get(i));
						}
					}
					l.clear();
				}
				synchronized (pendingSends) {
					Set<Integer> keys = pendingSends.keySet();
					List<Integer> l = new ArrayList<>(keys);
					for (int i = 0;i < l.size();i++) {
						if (!pendingSends.get(l.get(i)).isAlive()) {
							pendingSends.remove(l.get(i));
						}
					}
					l.clear();
				}
			}
		};

		private BlockSender blockSender;
		Util.PeriodicTask retryTimer;
		private Util.IdleTimer idleTimer;

		public IoPort() {
			// hasTimer is set only when the parallel pool accepts the periodic sweep;
			// keepAliveTimer paces manual sweeps otherwise.
			if (TaskPool.getParallelPool().schedule(sweepTask, 180000L, 180000L)) {
				hasTimer = true;
			}
			keepAliveTimer = new Util.IdleTimer(180000L);
			blockSender = new BlockSender(this, servicePort);

			// Periodic task whose action turns off continuous LE scanning. onReceiveTimed triggers
			// it after turning scanning on.
			retryTimer = new Util.PeriodicTask(-1L, 0L, 1200L, () -> servicePort.setContinuousLeScan(false));
			// Ten-second timer that limits how often isEnabled may call start() while the state is
			// 6.
			idleTimer = new Util.IdleTimer(10000L);
		}

		public void detach() {
			TaskPool.getParallelPool().cancel(sweepTask);
			this.owner = null;
			blockSender = null;
			retryTimer = null;
		}

		/**
		 * 按源设备重组分包数据
		 */
		public class Reassembler {
			/**
			 * Holds up to 16 frames of 9 payload bytes at offset index*9. received and expected
			 * are bitmasks over frame indexes, and maxAge is the largest gap in milliseconds
			 * allowed between frames of one message.
			 */
			byte[] buffer = new byte[256];
			long received = 0;
			long expected = 0;
			long lastTime = 0;
			int id = 0;
			int last = 0;
			int maxAge = 1000;

			public Reassembler(int id) {
				this.id = id;
			}

			public void reset() {
			}

			public synchronized void accept(byte[] data) {
				// Every frame must be the full 10 bytes (header plus 9 payload), or it is ignored.
				if (data == null || data.length < 10) {
					return;
				}
				int bid = (0b1111 & data[0]);
				if (bid > 16) { // 不正确的Id, 16*9=144
					return;
				}
				long tm = System.currentTimeMillis();
				// A gap of more than 1000 ms since the previous frame discards any partial message
				// before this frame is stored.
				if ((tm - lastTime) > maxAge) {
					expected = 0;
					received = 0;
					for (int j = 0; j < buffer.length; j++) {
						buffer[j] = 0;
					}
				}
				lastTime = tm;
				received |= (1L << bid);
				System.arraycopy(data, 1, buffer, bid * 9, 9);
				// A clear bit 7 in the header marks the final frame, matching BlockSender's 0x50
				// and 0xD0 headers.
				final boolean isLast = ((0b1111_0000 & data[0]) & 0b1000_0000) == 0;
				if (!isLast) {
					if (bid == 0) {
						long bits = received;
						int order = bits < 1L ? -1 : bits == 1L ? 0 : 1;
					}
				} else {
					// The final frame sets the expected bits 0 through its index, so frames may
					// arrive in any order. Example: headers 0xD0, 0xD1 and 0x52 produce received
					// 0b111 and expected 0b111, so a 27-byte body is completed.
					for (int i = 0; i <= bid; i++) {
						expected |= (1L << i);
					}
					last = bid;
				}
				if (expected == received) {
					// The body length is always a multiple of 9, so any zero padding in the last
					// frame stays in the body.
					int len = 9 * (last + 1);
					byte[] body = new byte[len];
					System.arraycopy(buffer, 0, body, 0, len);
					expected = 0;
					received = 0;
					if (body.length > 9) {
						int dlen = 4 + (body[3] & 0xff);
						if (dlen < body.length) {
							if (body[dlen] != 0) {
								// A short frame (sequence below 256) has no length byte, so only a
								// long frame's digest can be checked.
								if (body[0] != 0 && body[dlen] != Codec.digest(body, 0, dlen)) {
									return;
								}
							}
						}
					}
					completePending(body, id, 0, body.length);
				}
			}
		}

		/**
		 * Runs under the pendingSends lock. A receive waiting for srcDevId gets the data copied
		 * into its packet with result 0, or result 3 when the packet is missing or too small; one
		 * whose request has timed out is dropped. Without a live waiter, data goes to the matching
		 * peer connection, or else to the host's packetReceiver under a fresh address that carries
		 * this LAN's id.
		 */
		private void completePending(byte[] data, int srcDevId, int offset, int size) {
			synchronized (pendingSends) {
				PendingSend pending = pendingSends.remove(srcDevId);
				if (pending != null && pending.isAlive()) {
					DataPacket packet = pending.packet;
					int rc = 0;
					if (packet != null && packet.capacity() >= data.length) {
						System.arraycopy(data, offset, packet.data, 0, size);
						packet.length = size;
					} else {
						rc = 3;
					}
					pending.peer.getChannelState().deliverInput(rc, pending.peer, packet);
					return;
				}
				if (this.owner != null) {
					MeshPeer c = this.owner.findPeerById(srcDevId);
					if (c != null) {
						final DataPacket pack = new DataPacket(c.getAddr(), data, size);
						TaskPool.getSerialPool().post(() -> c.deliver(pack));
					} else {
						CommAddr xaddr = new CommAddr(srcDevId, 1);
						xaddr.lanId = owner.getUniId().clone();
						xaddr.shortId = srcDevId;
						final DataPacket pack = new DataPacket(xaddr, data, size);
						TaskPool.getSerialPool().post(() -> {
							MeshHost z = owner.hostRef.get();
							if (z != null) {
								z.commListener.onReceive(xaddr, pack);
							}
						});
					}
				}
			}
		}

		/**
		 * Creates one Reassembler per source device on first use. Only data reaches accept: id,
		 * offset and size are not used, so onFrame and onFrameAll both feed the raw frame with its
		 * header.
		 */
		private void reassemble(byte[] data, int id,
								int srcDevId, int offset, int size) {
			Reassembler r;
			synchronized (reassemblers) {
				r = reassemblers.get(srcDevId);
				if (r == null) {
					r = new Reassembler(srcDevId);
					reassemblers.put(srcDevId, r);
				}
			}
			r.accept(data);
		}

		/**
		 * Sends one pending packet, chosen by HashMap iteration order. The node id's low bits
		 * address the send, and the short id travels as objCode back into onSendResult. If
		 * blockSender is busy, the entry stays and a later call retries it.
		 */
		private void sendNextAck() {
			synchronized (pendingAcks) {
				Set<Integer> keys = pendingAcks.keySet();
				if (keys.isEmpty()) {
					return;
				}
				int key = keys.iterator().next();
				PendingSend pending = pendingAcks.get(key);
				if (pending != null && blockSender != null) {
					System.currentTimeMillis();
					blockSender.send(pending.packet.data, pending.packet.length,
							(int) pending.peer.getAddr().getShortIdAddr().getShortId(), pending.peer.getAddr().shortId);
					System.currentTimeMillis();
				}
			}
		}

		/**
		 * 重置指定源设备的分包重组器
		 */
		void resetReassembler(int srcDeviceId) {
			Reassembler r = reassemblers.get(srcDeviceId);
			if (r != null) {
				r.reset();
			}
		}

		/**
		 * Completes the entry for deviceId with 0 on success or 2 on failure, but only if it has
		 * not timed out. It then posts sendNextAck, which drains the remaining queued sends one at
		 * a time.
		 */
		public void onSendResult(int deviceId, boolean success) {
			PendingSend ps;
			synchronized (pendingAcks) {
				ps = pendingAcks.get(deviceId);
				if (ps != null) {
					pendingAcks.remove(deviceId);
				}
			}
			if (ps != null && ps.isAlive()) {
				ps.peer.getChannelState().deliverOutput(success ? 0 : 2, ps.peer, ps.packet);
			}
			final IoPort io = this;
			TaskPool.getSerialPool().post(() -> io.sendNextAck());
		}

		public void setOwner(MeshLan lan) {
			this.owner = lan;
		}

		/**
		 * 单个分包数据, 首字节低4位为分包序号
		 */
		void onFrame(byte[] data, int srcDevId, int dstDevId) {
			// Header low 4 bits are extracted here, but Reassembler.accept reads the frame index
			// from data[0] itself.
			reassemble(data, 0b1111 & data[0], srcDevId, 1, data.length - 1);
		}

		@Override
		public boolean isEnabled() {
			// In state 6, once the idle timer has expired, returns start(), which restarts the
			// link and always yields true. Otherwise only state 3 counts as enabled.
			boolean ready = servicePort.isLinkReady();
			boolean result = false;
			if (ready) {
				if (MeshLan.this.getStateObj().getValue() == 6 && idleTimer.expired()) {
					return MeshLan.this.start();
				}
				if (MeshLan.this.getStateObj().getValue() == 3) {
					result = true;
				}
			}
			return result;
		}

		@Override
		public boolean onConnect(Comm peer) {
			// In state 3, reports state 4 to the peer's channel. In state 6 it restarts the link
			// instead.
			if (servicePort.isLinkReady()) {
				if (MeshLan.this.getStateObj().getValue() == 6) {
					return MeshLan.this.start();
				}
				if (MeshLan.this.getStateObj().getValue() == 3) {
					peer.getChannelState().handleEvent(0, peer, 4, peer.getStatus());
				}
				return true;
			}
			return false;
		}

		@Override
		public boolean onReceive(Comm peer, DataPacket frame) {
			servicePort.setContinuousLeScan(false);
			return true;
		}

		@Override
		public boolean onReceiveTimed(Comm peer, DataPacket frame, long timeout) {
			boolean sendOk = false;
			if (servicePort.isLinkReady()) {
				synchronized (pendingSends) {
					PendingSend pending = pendingSends.get(peer.getAddr().shortId);
					if (pending == null || !pending.isAlive()) {
						if (pending != null) {
							pendingSends.remove(peer.getAddr().shortId);
						}
						pendingSends.put(peer.getAddr().shortId,
								new PendingSend(frame, (MeshPeer) peer, timeout));
						sendOk = true;
					}
				}
				servicePort.setContinuousLeScan(true);
				this.retryTimer.trigger();
				if (!hasTimer && keepAliveTimer.expired()) {
					TaskPool.getSerialPool().post(sweepTask);
				}
			}
			if (!sendOk) {
				peer.getChannelState().deliverInput(3, peer, frame);
			}
			return true;
		}

		/**
		 * 完整数据帧
		 */
		void onFrameAll(byte[] data, int id, int srcDevId) {
			reassemble(data, id, srcDevId, 0, data.length);
		}

		@Override
		public boolean onDisconnect(Comm peer) {
			peer.getChannelState().handleEvent(0, peer, 6, peer.getStatus());
			return true;
		}

		@Override
		public boolean onSend(Comm peer, DataPacket frame) {
			return true;
		}

		@Override
		public boolean onSendTimed(Comm peer, DataPacket frame, long timeout) {
			boolean sendOk = false;
			if (servicePort.isLinkReady()) {
				synchronized (pendingAcks) {
					PendingSend pending = pendingAcks.get(peer.getAddr().shortId);
					if (pending == null || !pending.isAlive()) {
						if (pending != null) {
							pendingAcks.remove(peer.getAddr().shortId);
						}
						pendingAcks.put(peer.getAddr().shortId,
								new PendingSend(frame, (MeshPeer) peer, timeout));
						sendOk = true;
					}
				}
				if (!hasTimer && keepAliveTimer.expired()) {
					TaskPool.getSerialPool().post(sweepTask);
				}
			}
			if (sendOk) {
				sendNextAck();
			} else {
				peer.getChannelState().deliverOutput(3, peer, frame);
			}
			return true;
		}
	}

	/**
	 * 将报文按9字节分帧依次发送
	 */
	private static class BlockSender {
		/**
		 * Copy of the packet being sent; null means idle. The frame array is reused for every
		 * outgoing frame.
		 */
		byte[] buffer = null;
		int length = 0;
		int did = 0;
		int objCode = 0;
		byte[] frame = new byte[10];
		int frameCount = 0;
		int frameIndex = 0;
		boolean resend = false;
		// 两帧之间的发送间隔
		long timeout = 90;
		IoPort ioPort = null;
		ServicePort servicePort = null;
		long lastSend = System.currentTimeMillis();

		BlockSender(IoPort io, ServicePort svcPort) {
			if (io == null || svcPort == null) {
				throw new IllegalArgumentException("BlockSender must init with none-null ioPort & svcPort.");
			}
			this.ioPort = io;
			this.servicePort = svcPort;
		}

		/**
		 * Spaces frames at least timeout ms apart. Example: with timeout 120, last send at 1000
		 * and now 1050, the frame is scheduled 70 ms later. If the pool refuses, the thread sleeps
		 * for that delay plus 10 ms and sends inline.
		 */
		private synchronized void sendNextFrame() {
			if (frameIndex < frameCount) {
				byte[] wholeFrame = this.buffer;
				Runnable xs = new Runnable() {
					@Override
					public void run() {
						lastSend = System.currentTimeMillis();
						int deviceId = did;
						if (!resend) {
							// Example: a 20-byte packet gives frameCount 3. Frames 0 and 1 carry 9
							// bytes each with headers 0xD0 and 0xD1, and frame 2 carries 2 bytes
							// zero-padded with header 0x52.
							int sz = length - frameIndex * 9;
							if (sz > 9) {
								sz = 9;
							} else if (sz < 0) {
								return;
							}
							for (int i = 0;i < frame.length;i++) {
								frame[i] = 0;
							}
							System.arraycopy(wholeFrame, frameIndex * 9, frame, 1, sz);
							// 最后一帧为0x50, 其余为0xD0, 低4位为帧序号
							frame[0] = (byte) ((frameIndex == frameCount - 1 ? 0x50 : 0xD0) | frameIndex);
							frameIndex++;
							servicePort.sendData(deviceId, frame, false);
						} else {
							frameIndex++;
							servicePort.sendData(deviceId, wholeFrame, false);
						}
						// Each send schedules advance 10 ms later, which loops back here until
						// frameIndex reaches frameCount.
						TaskPool.getSerialPool().schedule(BlockSender.this::advance, 10L);
					}
				};
				if (timeout > 0) {
					long curtime = System.currentTimeMillis();
					if (curtime - lastSend <= timeout + 5) {
						if (TaskPool.getParallelPool().schedule(xs, lastSend + timeout - curtime)) {
							return;
						}
						try {
							Thread.sleep(lastSend + timeout + 10 - curtime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				xs.run();
			} else {
				advance();
			}
		}

		/**
		 * After the last frame, clears buffer and reports success for objCode at once, so the sent
		 * entry leaves pendingAcks as the sender goes idle. When buffer is already null, the result
		 * is not reported twice.
		 */
		synchronized void advance() {
			if (frameIndex < frameCount) {
				sendNextFrame();
			} else if (buffer != null) {
				buffer = null;
				ioPort.onSendResult(objCode, true);
			}
		}

		/**
		 * 若上一个报文还在发送中且未超过1618毫秒, 则直接返回false, 否则取消上一个报文.
		 */
		synchronized boolean send(byte[] frame, int length,
								  int deviceId, int objCode) {
			// A send still in progress that last transmitted under 1618 ms ago makes this call
			// return false. An older one is cancelled, which reports failure, and this packet
			// replaces it.
			if (this.buffer != null) {
				if (System.currentTimeMillis() - lastSend < 1618L) {
					return false;
				}
				this.cancel();
			}
			this.length = length;
			boolean crc = this.length > 9;
			this.buffer = new byte[crc ? this.length + 1 : this.length];
			System.arraycopy(frame, 0, this.buffer, 0, this.length);
			if (crc) {
				this.buffer[this.buffer.length - 1] = Codec.digest(this.buffer, 0, this.buffer.length - 1);
			}
			this.did = deviceId;
			this.objCode = objCode;

			this.resend = false;
			// resend was just set to false, so timeout is always 120 ms and frameCount is always
			// ceil(length/9).
			this.timeout = (resend ? 40 : 120);
			this.frameCount = (this.length + 9 - 1) / 9;
			if (this.resend) {
				this.frameCount = 1;
			}
			this.frameIndex = 0;
			this.sendNextFrame();
			return true;
		}

		synchronized void cancel() {
			this.buffer = null;
			TaskPool.getSerialPool().schedule(() -> ioPort.onSendResult(objCode, false), 20L);
		}
	}

	/**
	 * 等待结果的发送/接收条目
	 */
	private static class PendingSend {
		/**
		 * Creation time; isAlive measures the timeout from here.
		 */
		long timestamp = System.currentTimeMillis();
		DataPacket packet;
		MeshPeer peer;
		long timeoutMs;

		PendingSend(DataPacket packet, MeshPeer peer, long timeout) {
			this.packet = packet;
			this.peer = peer;
			timeoutMs = timeout;
		}

		public boolean isAlive() {
			// A timeout of 0 means never expiring. Example: timeout 5000 created at 10000 is alive
			// at 15000 and dead at 15001.
			return timeoutMs == 0 || System.currentTimeMillis() - timestamp <= timeoutMs;
		}
	}

	/**
	 * One instance shared by every MeshLan. It owns the service binding, the passphrase last
	 * applied, the bridge address and the scan reference count, and owner names the LAN that
	 * receives events. Most service calls are posted to the main looper through postSafe, which
	 * swallows their exceptions.
	 */
	public static class ServicePort {
		/**
		 * 单实例
		 */
		private static ServicePort INSTANCE = new ServicePort();

		private Handler handler;

		/**
		 * 服务连接时间
		 */
		public long connectedAt;

		private MeshLan owner = null;

		/**
		 * 消息Handler
		 */
		private ServiceHandler ioHandler = new ServiceHandler(Looper.getMainLooper(), owner, this);

		private String bridgeAddress = null;
		private String lastPassPhrase = null;
		private String passPhrase = null;
		private ServiceConnection serviceConnection = null;

		/**
		 * MESH服务
		 */
		private MeshService meshService = null;
		private final AtomicBoolean handlerReady = new AtomicBoolean(false);
		private Thread handlerThread = null;
		private Looper looper = null;
		private AtomicBoolean connecting = new AtomicBoolean(false);
		private long lastBindTime = 0;
		private Runnable scanKick = new Runnable() {
			@Override
			public void run() {
				BleManager.getInstance().scanFor(15000L);
			}
		};
		private final AtomicLong lastReset = new AtomicLong(0);
		private BluetoothAdapter.LeScanCallback scanCallback;
		private AtomicInteger scanRefs;
		private Handler mainHandler;

		private ServicePort() {
			new Counter();
			scanCallback = null;
			serviceConnection = new ServiceConnection() {
				@Override
				@SuppressLint("HandlerLeak")
				public void onServiceConnected(ComponentName className, IBinder service) {
					if (!(service instanceof MeshService.LocalBinder)) {
						return;
					}
					// Created once on the thread that delivers onServiceConnected, and reused on
					// rebinds. It calls the current ioHandler's handleMessage directly, so service
					// messages are processed on this handler's thread, not on ioHandler's own
					// looper.
					handler = handler != null ? handler : new Handler() {
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							ServiceHandler target = ioHandler;
							if (target != null) {
								target.handleMessage(msg);
							}
						}
					};
					meshService = ((MeshService.LocalBinder) service).getService();
					connecting.set(false);
					if (meshService != null) {
						connectedAt = System.currentTimeMillis();
						try {
							meshService.setHandler(handler);
							// Uses the stored passPhrase, or a fixed default when none has been
							// set yet.
							String networkKey = passPhrase == null ? "123" : passPhrase;
							meshService.setNetworkPassPhrase(networkKey);
							startLinkSetup();
						} catch (IllegalThreadStateException itse) {
							unbind();
						} catch (Throwable occ) {
							resetPassPhrase();
						}

						// Moves the owner to state 6 at once, then starts association 1382 ms
						// later. Association calls setPassPhrase, which finally sets state 3 or 2.
						if (owner != null) {
							TaskPool.getSerialPool().post(() -> {
								if (owner != null) {
									owner.setState2(6);
								}
							});
							TaskPool.getSerialPool().schedule(() -> {
								if (owner != null) {
									owner.startAssociation();
								}
							}, 1382L);
						} else {
							resetPassPhrase();
						}
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName componentName) {
					try {
						if (meshService != null) {
							meshService = null;
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			};
			scanRefs = new AtomicInteger(0);
			synchronized (handlerReady) {
				if (!handlerReady.get()) {
					handlerThread = new HandlerThread("MeshServicePort's handle thread") {
						@Override
						protected void onLooperPrepared() {
							super.onLooperPrepared();
							looper = getLooper();
							// Replaces the main-looper handler created in the field initializer
							// once the dedicated thread's looper is ready. Its owner is whatever
							// owner is at that moment, and attach updates it later.
							ioHandler = new ServiceHandler(looper, owner, ServicePort.this);
						}
					};
					handlerThread.setPriority(Thread.MAX_PRIORITY);
					handlerThread.start();

					mainHandler = new Handler(Looper.getMainLooper());
					handlerReady.set(true);
				}
			}
		}

		/**
		 * Replaces the owner unconditionally. When bridges are already connected, it begins
		 * association and sets the new owner to state 3 right away.
		 */
		public static synchronized ServicePort attach(MeshLan lan) {
			INSTANCE.owner = lan;
			ServiceHandler target = INSTANCE.ioHandler;
			if (target != null) {
				target.setOwner(lan);
			}
			if (INSTANCE.hasBridges() && lan != null) {
				lan.startAssociation();
				lan.setState2(3);
			}
			return INSTANCE;
		}

		private void postDelayedSafe(Runnable r, long ms) {
			mainHandler.postDelayed(() -> {
				try {
					r.run();
				} catch (Throwable e) {
					// ignored
				}
			}, ms);
		}

		/**
		 * 关闭匹配的消息Port
		 */
		public static synchronized void detach(MeshLan lan) {
			// Ignores a LAN that is no longer the owner, so a stale LAN's stop cannot close a
			// newer LAN's session.
			if (INSTANCE == null) return;
			if (INSTANCE.owner != lan) return;
			INSTANCE.close();
			ServiceHandler target = INSTANCE.ioHandler;
			if (target != null) {
				target.setOwner((MeshLan) null);
			}
			INSTANCE.owner = null;
		}

		private void postSafe(Runnable r) {
			mainHandler.post(() -> {
				try {
					r.run();
				} catch (Throwable e) {
					// ignored
				}
			});
		}

		/**
		 * Runs on the main looper: zeroes the scan count, forgets the applied passphrase and
		 * clears the owner.
		 */
		private void resetService() {
			final MeshLan closing = owner;
			postSafe(() -> {
				scanRefs.set(0);
				try {
					resetPassPhrase();
					if (owner == closing) {
						owner = null;
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			});
		}

		private void unbind() {
			ServiceConnection connection = serviceConnection;
			if (connection != null) {
				try {
					CoreData.appContext.unbindService(connection);
				} catch (Throwable e) {
					// ignored
				}
			}
			// Clearing meshService makes the next ensureBound or isLinkReady bind again.
			lastBindTime = 0;
			meshService = null;
		}

		private void resetPassPhrase() {
			lastPassPhrase = null;
		}

		/**
		 * 调用超时时恢复链路并请求重新扫描
		 */
		private void recoverLink() {
			// Runs as TimedCall's stuck handler. It clears the passphrase at most once per 3 s and
			// not during a bind, so the next association reapplies it, and it asks the host to
			// rescan on every call.
			if (System.currentTimeMillis() - lastReset.get() > 3000 && !connecting.get()) {
				lastReset.set(System.currentTimeMillis());
				resetPassPhrase();
			}
			MeshLan current = owner;
			MeshHost host = current != null ? current.hostRef.get() : null;
			if (host != null) {
				host.requestRescan();
			}
		}

		private BluetoothAdapter.LeScanCallback getScanCallback() {
			// Built once under a lock on the service object, re-checked inside the lock. Each
			// advert is passed to the current service under TimedCall, yielding -1 when no service
			// is bound or the call fails.
			if (scanCallback == null) {
				MeshService service = meshService;
				if (service != null) {
					synchronized (service) {
						if (scanCallback == null) {
							scanCallback = (device, rssi, scanRecord) -> TimedCall.call(() -> {
								MeshService current = meshService;
								return current == null ? (Serializable) Integer.valueOf(-1)
										: (Serializable) Boolean.valueOf(current.processMeshAdvert(device, scanRecord, rssi));
							}, (Serializable) Integer.valueOf(-1), "CSRMesh's processMeshAdvert", this::recoverLink);
						}
					}
				}
			}
			return scanCallback;
		}

		/**
		 * Runs on every setPassPhrase and on service messages, so it must tolerate repetition. It
		 * sets up bearers, runs a 6 s BLE scan, and starts auto-connect only when it is off and no
		 * bridge is connected.
		 */
		private synchronized void startLinkSetup() {
			configureBearers();
			MeshService service = meshService;
			BleManager.getInstance().scanFor(6000L);
			// 已连接网桥时不需要自动连接
			if (service != null && !service.isAutoConnectEnabled() && !hasBridges()) {
				try {
					service.startAutoConnect(1);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		private void configureBearers() {
			// Skipped when the Bluetooth bearer is already active. Lollipop and later use the
			// bearer call with argument 2.
			if (meshService.getActiveBearer() != MeshService.Bearer.BLUETOOTH) {
				meshService.setLeScanCallback(getScanCallback());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					meshService.setBluetoothBearerEnabled(2);
				} else {
					meshService.setBluetoothBearerEnabled();
				}
				meshService.setMeshListeningMode(true, false);
			}
		}

		private synchronized void stopAutoConnect() {
			if (meshService != null && meshService.isAutoConnectEnabled()) {
				meshService.stopAutoConnect();
			}
		}

		int sendData(int deviceId, byte[] value, boolean ackRequested) {
			if (value == null) {
				return -1;
			}
			// Returns -1 for null input, on an exception, or as the watchdog fallback; otherwise
			// returns the library's result.
			return TimedCall.call(() -> DataModelApi.sendData(deviceId, value, ackRequested),
					-1, "CSRMesh's SendData", this::recoverLink);
		}

		void onIdle() {
		}

		void sendKeepAlive(int deviceId) {
			sendData(deviceId, new byte[]{0x50, 24, 24, 12, 3, -1, -1, 0}, false);
		}

		/**
		 * Link setup runs even when the passphrase is unchanged. Only a new passphrase is applied,
		 * together with localDeviceId as controller address, followed by state 3 if bridges are
		 * connected, else 2. An unchanged one still gives state 3 to an owner that attached since
		 * (another network with the same keys) while bridges are connected.
		 */
		void setPassPhrase(BleManager.BleDevice devi, String pass) {
			startLinkSetup();
			if (pass.equals(lastPassPhrase)) {
				if (hasBridges()) TaskPool.getSerialPool().post(() -> owner.setState2(3));
				return;
			}
			postSafe(() -> {
				passPhrase = pass;
				lastPassPhrase = pass;
				meshService.setNetworkPassPhrase(pass);
				meshService.setControllerAddress(owner.localDeviceId);
				TaskPool.getSerialPool().post(() -> owner.setState2(hasBridges() ? 3 : 2));
			});
		}

		/**
		 * Sends the association request for the device; no checks are made on the responses.
		 *
		 * @param uuid     UUID of the device to associate with
		 * @param deviceId deviceId of the device to associate with.
		 */
		void associateDevice(UniId uuid, int deviceId) {
			// The hash is taken on the caller's thread. Any failure in the posted call fails the
			// pending request through flushPending.
			int deviceHash = MeshService.getDeviceHash31FromUuid(uuid.toJavaUuid());

			postSafe(() -> {
				try {
					setLeScan(true);
					try {
						meshService.associateDevice(deviceHash, 0L, false, deviceId);
					} catch (Throwable occ) {
						occ.printStackTrace();
						TaskPool.getSerialPool().post(() -> {
							MeshLan current = owner;
							if (current != null) {
								MeshLan.flushPending(current);
							}
						});
					}
				} catch (Throwable e) {
					TaskPool.getSerialPool().post(() -> {
						MeshLan current = owner;
						if (current != null) {
							MeshLan.flushPending(current);
						}
					});
					e.printStackTrace();
				}
			});
		}

		void setLeScan(final boolean enable) {
			postSafe(() -> {
			});
		}

		/**
		 * Returns true once the request has been handed to a bound service; the response is not
		 * awaited.
		 */
		boolean requestAttention(UniId devId) {
			if (isLinkReady()) {
				MeshService service = meshService;
				if (service != null) {
					service.setAttentionPreAssociation(MeshService.getDeviceHash31FromUuid(devId.toJavaUuid()), true, 3000);
					return true;
				}
			}
			return false;
		}

		public synchronized void close() {
			if (meshService != null) {
				onIdle();
			}
			// Auto-connect is stopped only when the stored passphrase is the one last applied.
			if (passPhrase != null && passPhrase.equals(lastPassPhrase)) {
				stopAutoConnect();
			}
			resetService();
		}

		/**
		 * Starts or stops the continuous LE scan of the service.
		 *
		 * @param start true to start scan, false to stop.
		 */
		void setContinuousLeScan(final boolean start) {
			postSafe(() -> {
				try {
					// At most one start is counted. Example: start at refs 0 enables scanning and
					// makes refs 1; another start is ignored; stop makes refs 0 and disables; a
					// stop at 0 still calls disable.
					if (meshService != null && (!start || scanRefs.get() == 0)) {
						if (start) {
							scanRefs.incrementAndGet();
						} else if (scanRefs.get() > 0) {
							scanRefs.decrementAndGet();
						}
						meshService.setContinuousLeScanEnabled(start);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			});
		}

		/**
		 * Has side effects: it may start binding and may ask the host to repair its link. It
		 * reports ready only with an owner, a bound service, a live host and a host link error of
		 * 0 after that repair.
		 */
		boolean isLinkReady() {
			if (owner == null) {
				return false;
			}
			if (meshService == null) {
				this.ensureBound();
			}
			boolean result = false;
			if (meshService != null) {
				MeshLan current = owner;
				if (current != null) {
					MeshHost host = current.hostRef.get();
					if (host != null) {
						if (host.getState() != 0) {
							host.isEnabled();
						}
						if (host.getState() == 0) {
							result = true;
						}
					}
				}
			}
			return result;
		}

		public void ensureBound() {
			// Binds only when no service, an owner present, no bind in progress, and BleManager
			// state 3.
			if (meshService == null && owner != null && !connecting.get()) {
				if (BleManager.getInstance().getState() != 3) {
					return;
				}
				bindMeshService();
			}
		}

		void enableDiscoveryFilter() {
			postSafe(() -> {
				setLeScan(true);
				try {
					if (meshService != null) {
						meshService.setDeviceDiscoveryFilterEnabled(true);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			});
		}

		void disableDiscoveryFilter() {
			try {
				if (meshService != null) {
					meshService.setDeviceDiscoveryFilterEnabled(false);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			setLeScan(false);
		}

		void stopLeScan() {
			setLeScan(false);
		}

		public void bindMeshService() {
			postSafe(() -> {
				// The connecting flag admits one bind at a time, and binds within 618 ms of
				// lastBindTime are skipped.
				if (!connecting.compareAndSet(false, true)) {
					return;
				}
				if (meshService != null) {
					connecting.set(false);
					return;
				}
				long curtime = System.currentTimeMillis();
				long lastBind = this.lastBindTime;
				if (lastBind > 0 && curtime - lastBind < 618L) {
					connecting.set(false);
					return;
				}
				this.lastBindTime = curtime;
				// 绑定未完成时, 2秒后允许再次绑定
				postDelayedSafe(() -> {
					if (connecting.get()) {
						connecting.set(false);
					}
				}, 2000L);

				Intent iRes = new Intent(CoreData.appContext, MeshService.class);
				// The flag value 1 is Context.BIND_AUTO_CREATE, so binding also creates the
				// service.
				CoreData.appContext.bindService(iRes, serviceConnection, 1);
			});
		}

		public void onStarted() {
		}

		public boolean hasBridges() {
			MeshService service = meshService;
			// Counts bridges only when the Bluetooth bearer is active; any other bearer, or no
			// service, reports none.
			List<String> bridges = service != null && service.getActiveBearer() == MeshService.Bearer.BLUETOOTH ?
					service.getConnectedBridges() : null;
			return bridges != null && bridges.size() > 0;
		}

		/**
		 * Handling Message from {@link #handler}.
		 */
		private static final class ServiceHandler extends Handler {
			/**
			 * Consecutive message 226 counts; every other message resets it.
			 */
			private AtomicInteger errorCount = new AtomicInteger(0);
			// 无网桥时解绑后重新绑定服务
			private Runnable pollTask = () -> {
				// If bridges are connected, moves the owner to state 3. Otherwise unbinds and
				// rebinds 500 ms later. Cases 2, 3 and 6 schedule it; case 1 cancels it.
				ServicePort port = this.port.get();
				if (port == null) {
					return;
				}
				if (port.hasBridges()) {
					WeakReference<MeshLan> ownerRef = this.owner;
					if (ownerRef != null) {
						MeshLan c = ownerRef.get();
						if (c != null) {
							c.setState2(3);
						}
					}
					return;
				}
				port.unbind();
				this.postDelayed(() -> {
					ServicePort port2 = this.port.get();
					if (port2 != null) {
						port2.bindMeshService();
					}
				}, 500L);
			};
			WeakReference<MeshLan> owner;
			WeakReference<ServicePort> port;

			public ServiceHandler(Looper looper, MeshLan lan, ServicePort port) {
				super(looper);
				this.owner = new WeakReference<>(lan);
				this.port = new WeakReference<>(port);
			}

			private void readExpected(Message msg) {
				msg.getData().getInt("_EXPECTEDMESSAGE");
			}

			public void setOwner(MeshLan lan) {
				this.owner = new WeakReference<>(lan);
			}

			@Override
			public void handleMessage(Message msg) {
				try {
					MeshLan lan = this.owner.get();
					synchronized (this) {
						// Without a configured owner, only message 6 is handled, and that case
						// touches only the port, never lan.
						if (msg.what != 6 && (lan == null || lan.config == null)) {
							return;
						}
					}
					// 除错误消息外, 其它消息都重置错误计数
					if (msg.what != 226) {
						errorCount.set(0);
					}
					switch (msg.what) {
						case 1: {
							// Records the reported address as bridgeAddress, cancels the pending
							// poll and scan kick, and sets state 3.
							removeCallbacks(this.pollTask);
							msg.getData().getInt("_Number bridges connected");
							final String addr = msg.getData().getString("_ Device Address");
							errorCount.set(0);
							ServicePort port = this.port.get();
							if (port != null) {
								port.bridgeAddress = addr;
							}
							lan.setState2(3);
							if (port != null) {
								TaskPool.getSerialPool().cancel(port.scanKick);
							}
							break;
						}
						case 2:
						case 3: {
							int num = msg.getData().getInt("_Number bridges connected");
							final String addr = msg.getData().getString("_ Device Address");
							// A count of zero or less starts the 12 s keep-awake and a delayed
							// re-association. When the service lists no bridges, the scan kick and
							// link setup run, and the poll is pushed back to 20 s.
							if (num <= 0) {
								lan.restartKeepAlive();
							}
							ServicePort port = this.port.get();
							if (port != null) {
								if (addr != null && addr.equals(port.bridgeAddress)) {
									port.bridgeAddress = null;
								}
								MeshService service = port.meshService;
								if (service != null) {
									List<String> bridges = service.getConnectedBridges();
									if (bridges == null || bridges.isEmpty()) {
										TaskPool.getSerialPool().schedule(port.scanKick, 15000L, 100L);
										port.startLinkSetup();
										removeCallbacks(this.pollTask);
										this.postDelayed(this.pollTask, 20000L);
									}
								}
							}
							break;
						}
						case 4:
							break;
						case 5:
							msg.getData().getInt("_Number bridges connected");
							break;
						case 6: {
							ServicePort port = this.port.get();
							if (port != null) {
								TaskPool.getSerialPool().schedule(port.scanKick, 15000L, 100L);
								port.startLinkSetup();
							}
							removeCallbacks(this.pollTask);
							this.postDelayed(this.pollTask, 15000L);
							break;
						}
						case 101: {
							UUID discoveredDeviceUuid = ((ParcelUuid) msg.getData().getParcelable("UUID")).getUuid();
							msg.getData().getInt("UUIDHASH31");
							int rssi = msg.getData().getInt("RSSI");
							TaskPool.getSerialPool().post(() -> {
								MeshHost z = lan.hostRef.get();
								if (z != null) {
									UniId uniId = new UniId(discoveredDeviceUuid.getMostSignificantBits(),
											discoveredDeviceUuid.getLeastSignificantBits());
									double rssiValue = rssi;
									final MeshDeviceLowInfo di = new MeshDeviceLowInfo(lan, uniId, rssiValue);
									// An rssi of 0 or above, or at or below -127, is replaced by
									// the host's recorded value for this device when one exists.
									if (rssi >= 0 || rssiValue <= -127.0) {
										// 使用历史RSSI
										Double hRssi = z.getRssi(di.uniId);
										if (hRssi != null) {
											di.rssi = hRssi;
										}
									}
									z.commEvents.forEach(listener -> listener.onDeviceChanged(di));
								}
							});
							break;
						}
						case 102: {
							// The reset-key bytes travel as the data argument; matching uses only
							// the source id and hash.
							int src = msg.getData().getInt("DeviceIdSrc");
							int uuidHash = msg.getData().getInt("UUIDHASH31");
							byte[] resetKey = msg.getData().getByteArray("EXTRA_RESET_KEY");
							TaskPool.getSerialPool().post(() -> MeshLan.forwardPacket(lan, resetKey, src, uuidHash));
							break;
						}
						case 103:
							MeshLan.flushPending(lan);
							break;
						case 106:
						case 216:
							msg.getData().getInt("_ Association progress");
							msg.getData().getString("_ Association progress message");
							break;
						case 201:
							readExpected(msg);
							break;
						case 202:
						case 207:
						case 209:
						case 211:
							break;
						case 203:
							msg.getData().getByte("Model");
							msg.getData().getByte("NumGroups");
							break;
						case 204:
							msg.getData().getByte("Model");
							msg.getData().getByte("GroupIndex");
							msg.getData().getInt("GroupID");
							break;
						case 205:
							msg.getData().getInt("BearerRelayActive");
							msg.getData().getInt("BearerEnabled");
							msg.getData().getBoolean("BearerPromiscuous");
							break;
						case 206:
							msg.getData().getInt("Major");
							msg.getData().getInt("Minor");
							break;
						case 208:
							msg.getData().getInt("DeviceIdSrc");
							msg.getData().getByte("Power");
							break;
						case 210: {
							// Only the RSSI is applied, to the peer whose short id matches the
							// source.
							int deviceIdIn = msg.getData().getInt("DeviceIdSrc");
							msg.getData().getInt("ArbitaryData");
							msg.getData().getByte("TTLAtRx");
							byte rssiAtRx = msg.getData().getByte("RSSIAtRx");
							Comm w = lan.findPeerById(deviceIdIn);
							if (w != null) {
								w.setRssi((double) rssiAtRx);
							}
							break;
						}
						case 212:
							msg.getData().getInt("DeviceIdSrc");
							break;
						case 213: {
							int src = msg.getData().getInt("DeviceIdSrc");
							// Whole datagram (213) and single frame (214) both go through the same
							// per-source reassembly.
							byte[] xdata = msg.getData().getByteArray("DatagramOctets");
							int frameBase = msg.getData().getInt("StreamSN");
							lan.ioPort.onFrameAll(xdata, frameBase, src);
							break;
						}
						case 214: {
							int src = msg.getData().getInt("DeviceIdSrc");
							int dest = msg.getData().getInt("DESTDEVICEID", -1);
							byte[] data = msg.getData().getByteArray("DatagramOctets");
							lan.ioPort.onFrame(data, src, dest);
							break;
						}
						case 215: {
							int src = msg.getData().getInt("DeviceIdSrc");
							lan.ioPort.resetReassembler(src);
							break;
						}
						case 223:
							MeshLan.flushPending(lan);
							break;
						case 226:
							// 连续出错时重置连接
							if (errorCount.incrementAndGet() >= 10) {
								errorCount.set(0);
								TaskPool.getSerialPool().post(() -> {
									lan.onStart();
									MeshHost host = lan.hostRef.get();
									if (host != null) {
										host.commIo.tickDetect(3000L);
									}
									lan.startAssociation();
								});
							}
							break;
						default:
							break;
					}
				} catch (Throwable occ) {
					occ.printStackTrace();
				}
			}
		}

		/**
		 * 带超时监控的调用, 超时时中断调用线程
		 */
		private static final class TimedCall {
			/**
			 * Static and unsynchronized, and shared by every watched call.
			 */
			private static int failures;

			/**
			 * Schedules a 3.5 s watchdog that interrupts the calling thread and runs ifStuck.
			 * Since failures is reset right after being incremented, ifStuck runs on every
			 * timeout. A completed call cancels the watchdog in finally, and an exception returns
			 * defRet.
			 */
			public static <R> R call(ResultTask<R> task, R defRet, String tag, Runnable ifStuck) {
				Thread thisThread = Thread.currentThread();
				Runnable dogKic = () -> {
					thisThread.interrupt();
					failures++;
					if (failures > 0) {
						failures = 0;
						if (ifStuck != null) {
							ifStuck.run();
						}
					}
				};
				TaskExecutor exe = TaskExecutor.watchdog;
				exe.schedule(dogKic, 3500L);
				try {
					R r = task.run();
					failures = 0;
					return r;
				} catch (Throwable occ) {
					occ.printStackTrace();
				} finally {
					exe.cancel(dogKic);
				}
				return defRet;
			}

			public interface ResultTask<R> {
				R run();
			}
		}

		private static final class Counter {
			private Counter() {
				new AtomicLong(0L);
			}
		}
	}

	/**
	 * Mesh网桥
	 */
	public static class Bridge {
		/**
		 * Not set by either constructor.
		 */
		public UniId uniId;
		public double rssi = -10000.0;
		public BleManager.BleDevice device;

		public Bridge(BleManager.BleDevice dev, double rssi, int _state) {
			this(dev, rssi, _state, System.currentTimeMillis());
		}

		/**
		 * The state and time arguments are accepted but not stored.
		 */
		public Bridge(BleManager.BleDevice dev, double r, int _state, long tm) {
			device = dev;
			rssi = r;
		}

		@Override
		public boolean equals(Object obj) {
			// Equality and hash depend only on device, so device must be non-null for equals on
			// this object, hashCode and toString.
			return obj == this || obj instanceof Bridge && this.device.equals(((Bridge) obj).device);
		}

		@Override
		public int hashCode() {
			return device.hashCode();
		}

		@Override
		public String toString() {
			return "MeshBridge:[" + device.toString() + "/" + rssi + "]";
		}
	}

	private static class PeerTable {
		/**
		 * Two-step index: the short id maps to an address, and the address maps to a connection.
		 */
		private Map<CommAddr, MeshPeer> peersByAddr = new HashMap<>();
		private Map<Integer, CommAddr> addrById = new HashMap<>();

		/**
		 * Returns null when either lookup misses, including for an id whose address was cleared.
		 */
		public MeshPeer findById(int did) {
			return peersByAddr.get(addrById.get(did));
		}

		public MeshPeer findByAddr(CommAddr ccAddr) {
			return peersByAddr.get(ccAddr);
		}

		/**
		 * A peer with an equal address replaces the old one, which is returned. Its short id is
		 * re-pointed to the new address.
		 */
		public MeshPeer put(MeshPeer peer) {
			CommAddr addr = peer.getAddr();
			MeshPeer c = peersByAddr.put(addr, peer);
			addrById.put(addr.getShortId(), addr);
			return c;
		}

		/**
		 * Only the address map is emptied, so the id map keeps stale addresses until they are
		 * overwritten.
		 */
		public void clear() {
			peersByAddr.clear();
		}

		public Collection<MeshPeer> values() {
			return peersByAddr.values();
		}
	}
}
