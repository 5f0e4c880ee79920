/*
 * Keeps a map of network sessions keyed by lan id, plus one WAN session built from the global
 * internet config. Detector and scanner events drop WifiInfo2 records into pendingConfigs and pass
 * each new one once to commEvents listeners. getLanByConfig later turns a pending record into a
 * NetLan session. Network monitor callbacks post ticks, session clearing and WAN session rebuilds
 * to the serial task pool. The sessions map is the lock for adding and removing sessions. Bulk
 * operations copy it under that lock, then call stop, scheduleTimeout or setState3 outside it.
 */
package com.ws.up.base.comm;

import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.Pair2;
import com.ws.utils.TaskPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NetManager extends CommManager
{
	private int						port		= -1;

	/**
	 * Holds both LAN sessions and the WAN session; the WAN entry is stored under config.lanId.
	 */
	private final Map<UniId,   Pair2<NetworkConfig.DeviceEntry,     NetLanBase>> sessions = new HashMap<UniId,  Pair2<NetworkConfig.DeviceEntry, NetLanBase>>();
	private Map<UniId, CommLan.WifiInfo2> pendingConfigs = new HashMap<UniId, CommLan.WifiInfo2>();	// Received configs, keyed by uniId. Only contains Wifi-Type infos.

	private NetworkConfig.DeviceEntry	config;

	private NetworkMonitor			configStore	= new NetworkMonitor();
	private ManagerNetDetector		eventHub	= new ManagerNetDetector(this);
	private LanScanner.WifiLanScanner	timerTasks	= new LanScanner.WifiLanScanner();
	private WanNet							wanSession	= null;
	private CommLan.WifiInfo2			wanSessionRecord = null;
	
	public NetManager(int port)
	{
		eventHub.listeners.add(connListener);
		configStore.listeners.add(netStateListener);
		timerTasks.listeners.add(connListener);
		// The config is shared and changed by createWanSession, so linkType set there stays on it
		// for later sessions.
		config			= NetworkConfig.DeviceEntry.createGlobalInternet();
		wanSession		= null;
		wanSessionRecord = null;
		
		// Only ports 1025 to 65534 pass; 1024 and 65535 are rejected. The listeners above are
		// already registered when this throws.
		if (port <= 1024 || port >= 65535)	throw new IllegalArgumentException("INetManager cannot be inited with port: "+port);
		this.port	= port;
		// Runs later on the serial pool, so the constructor returns before the first state and
		// network callbacks fire.
		TaskPool.getSerialPool().post(()->startNetwork(this.port));
	}

	/**
	 * Fills wanSessionRecord as a connected, level-1 record that carries the config's lan id. It
	 * stores a new session under config.lanId, then reports the record to commEvents listeners
	 * outside the lock. Callers close any earlier WAN session first, because put here replaces the
	 * map entry without stopping it.
	 */
	private WanNet createWanSession(CommAddr.IpAddr ip, boolean wifiOrNetwork)
	{
		final CommLan.WifiInfo2 record;
		final WanNet session;
		synchronized (sessions)
		{
			wanSessionRecord 	= new CommLan.WifiInfo2();
			wanSessionRecord.bssid 			= new CommAddr.MacAddr(new byte[]{0,0,0,0,0,0});
			wanSessionRecord.hostAddr 			= new CommAddr(ip, 2);
			wanSessionRecord.hostAddr.setIds(UniId.MAC_ID, config.lanId.clone());
			wanSessionRecord.uniId 			= config.lanId.clone();
			wanSessionRecord.svrReachable = true;
			wanSessionRecord.state 			= config.lanType;
			wanSessionRecord.rssi 			= 1;
			
			// wifiOrNetwork true gives linkType 2; false gives 4.
			config.linkType			= wifiOrNetwork? 2 : 4;
			wanSession				= new WifiComm(config, this, ip);
			sessions.put(config.lanId, new Pair2<>(config, wanSession));
			record	= wanSessionRecord;
			session	= wanSession;
		}
		commEvents.dispatch(c ->
		{
			c.onRecvEvent(record);
		});
		return session;
	}

	private void startNetwork(final int port)
	{
		// Sets state 0, so isEnabled is true. It then replays the current monitor readings through
		// netStateListener. With both readings false, onNetworkChanged sees no change from its
		// initial false/false and returns early.
		setState(0);
		netStateListener.onWifiChanged(configStore.isWifiConnected());
		netStateListener.onNetworkChanged(configStore.isNetworkConnected(), configStore.isNonMobileConnected());
	}

	@Override
	public BaseNetDetector getComm(CommAddr addr)
	{
		// With a known lan id the session builds the comm. A null address or unknown lan falls
		// back to findComm, which only looks up an existing peer.
		if (addr != null)
		{
			NetLanBase net;
			synchronized(sessions){net = getLan(addr.lanId);}
			if (net != null)
				return net.createComm(addr);
		}
		return findComm(addr);
	}
	
	@Override
	public NetLanBase getLan(UniId id)
	{
		// Takes no lock itself; getComm calls it while holding sessions.
		Pair2<NetworkConfig.DeviceEntry, NetLanBase> item = sessions.get(id);
		return item!=null?item.second:null;
	}
	
	@Override
	public NetLanBase getLanByConfig(NetworkConfig.DeviceEntry config)
	{
		// Builds a NetLan only for an INetLanConfig with a lan id, no existing session and a
		// pending WifiInfo2 under that id. In every other case it returns null, including when a
		// session already exists.
		if (config!=null && (config.getExtendConfig() instanceof NetworkConfig.DeviceEventSet) && config.lanId != null)
			synchronized(sessions)
			{
				if (sessions.get(config.lanId)==null)
				{
					CommLan.WifiInfo2 info	= pendingConfigs.get(config.lanId);
					if (info!=null)
					{
						Pair2<NetworkConfig.DeviceEntry, NetLanBase> item = new Pair2<>(config, new NetLan<>(config, NetManager.this, info));
						Pair2<NetworkConfig.DeviceEntry, NetLanBase> old =sessions.put(config.lanId, item);
						if (old!=null){old.second.stop(); new Throwable().printStackTrace();}
						return item.second;
					}
				}
			}
		return null;
	}

	@Override
	protected boolean isEnabled()
	{ return getState() == 0; }

	public boolean tickAll(long lastTick){
		// Iterates a copy of the keys and reads each entry without the lock, skipping ids removed
		// in between. Always returns true.
		for (final UniId id : new HashSet<UniId>(sessions.keySet()))
		{
			final Pair2<NetworkConfig.DeviceEntry, NetLanBase> p = sessions.get(id);
			if (p == null)	continue;
			p.second.scheduleTimeout(lastTick);
		}
		return true;
	}
	
	@Override
	public ManagerNetDetector getCommConfig(){
		return eventHub;
	}
	

	@Override
	public BaseNetDetector findComm(CommAddr addr)
	{
		final Pair2<NetworkConfig.DeviceEntry,NetLanBase> d = addr != null ? sessions.get(addr.lanId) : null;
		return d!=null ? d.second.getPeer(addr) : null;
	}
	
	@Override
	protected void setStateChanged(int state)
	{
		// State 0 moves every session to 3; any other state moves them to 6.
		List<Pair2<NetworkConfig.DeviceEntry, NetLanBase>> copy = new LinkedList<Pair2<NetworkConfig.DeviceEntry, NetLanBase>>();
		synchronized (sessions) {
			copy.addAll(sessions.values());	 
		}
		if (state == 0)	//变为允许
			for (final Pair2<NetworkConfig.DeviceEntry, NetLanBase> d : copy)
			{
				if (d.second!=null){
					d.second.setState3(3);						
				}
			}
		else
			for (final Pair2<NetworkConfig.DeviceEntry, NetLanBase> d : copy)
			{
				if (d.second!=null){
					d.second.setState3(6);
				}
			}
	}
	
	public void tick(final long lastTick){
		List<Pair2<NetworkConfig.DeviceEntry, NetLanBase>> copy = new LinkedList<Pair2<NetworkConfig.DeviceEntry, NetLanBase>>();
		synchronized (sessions) {
			copy.addAll(sessions.values());	 
		}
		for (final Pair2<NetworkConfig.DeviceEntry, NetLanBase> d : copy)
			d.second.scheduleTimeout(lastTick);
	}
	

	/**
	 * Despite its name, this only shuts down the session for config.lanId. A matching WAN session
	 * is closed; otherwise a LAN session is removed under the lock and stopped outside it. The
	 * result is always true.
	 */
	@Override
	public boolean enable(final NetworkConfig.DeviceEntry config)
	{
		if (config != null && config.lanId != null)
		{
			// Wan session => 关闭网络
			final CommLan current = wanSession;
			if (current!=null && config.lanId.equals(current.getUniId())){
				closeWanSession();
				return true;
			}
			
			Pair2<NetworkConfig.DeviceEntry, NetLanBase> old;
			synchronized (sessions)
			{
				old = sessions.remove(config.lanId);
			}
			if (old!=null){
				NetLanBase lan = old.second;
				lan.stop();
				return true;
			}
		}
		return true;
	}
	
	public void restart(long now){
		if (!isEnabled()) return;
		// Emptied so the next scan results pass connListener's first-seen check and are announced
		// again.
		pendingConfigs.clear();
		timerTasks.scan(now);
		// When a WAN session exists, its record is re-announced. Otherwise receivers are
		// registered again and the current state is replayed, as in startNetwork.
		if (wanSessionRecord != null) {
			commEvents.dispatch(c ->{
					c.onRecvEvent(wanSessionRecord);
			});
		}
		else{
			configStore.registerReceivers();
			netStateListener.onWifiChanged(configStore.isWifiConnected());
			netStateListener.onNetworkChanged(configStore.isNetworkConnected(), configStore.isNonMobileConnected());
		}
	}

	/** 清除并停止全部会话. */
	public void clearAll()
	{
		ArrayList<Pair2<NetworkConfig.DeviceEntry, NetLanBase>> trash;
		synchronized (sessions)
		{
			trash = new ArrayList<Pair2<NetworkConfig.DeviceEntry, NetLanBase>>(sessions.values());
			sessions.clear();
			// The WAN session lives in sessions, so it is stopped with the rest of the copied
			// entries.
			wanSessionRecord = null;
			wanSession		= null;
		}
		for (final Pair2<NetworkConfig.DeviceEntry, NetLanBase> d : trash)
			d.second.stop();
	}
	public void closeWanSession()
	{
		// Does nothing when no WAN session exists. Removal, unlinking the pair and stopping all
		// happen inside the lock.
		synchronized (sessions)
		{
			if (wanSession != null){
				Pair2<NetworkConfig.DeviceEntry, NetLanBase> p = sessions.remove(config.lanId);
				if (p!=null )	p.second = null;
				wanSession.stop();
				wanSessionRecord = null;
				wanSession		= null;
			}
		}
	}

	public void checkAllSessions()
	{
		List<Pair2<NetworkConfig.DeviceEntry, NetLanBase>> copy = new LinkedList<Pair2<NetworkConfig.DeviceEntry, NetLanBase>>();
		synchronized (sessions)
		{
			copy.addAll(sessions.values());
		}
		for (final Pair2<NetworkConfig.DeviceEntry, NetLanBase> p : copy)
		{
			p.second.cancelTimeout();
		}
	}
	
	public void reconnectStale() {
		if (!isEnabled())
			return;
		timerTasks.onStart();
		synchronized (sessions)
		{
			// Sessions still listed in pendingConfigs and the WAN session are kept. Every other
			// session gets a removal and stop posted to the serial pool.
			for (final UniId id : sessions.keySet())
				if (!pendingConfigs.containsKey(id) && !(sessions.get(id).second instanceof WanNet))
				{
					final NetworkConfig.DeviceEntry c = sessions.get(id).first;
					final Pair2<NetworkConfig.DeviceEntry, NetLanBase> p = sessions.get(id);
					TaskPool.getSerialPool().post(() ->{
						boolean listed;
						synchronized (sessions)
						{
							listed = sessions.get(id) == p;
							if (listed)	sessions.remove(id);
						}
						if (listed)	p.second.stop();
					});
				}
		}
	}

	/**
	 * Ignores device and low-info updates. Only a WifiInfo2 with an unseen uniId is stored and
	 * forwarded; repeats are dropped until restart clears the map.
	 */
	NetListener connListener = new NetListener() {
		@Override
		public void onDeviceChanged(DeviceLowInfo n){};
		@Override
		public void onLowInfoUpdate(BaseLowInfo n,boolean t){};
		@Override
		public void onRecvEvent(CommLan.LanInfo info){
			if (info instanceof CommLan.WifiInfo2) {
				final CommLan.WifiInfo2 w = (CommLan.WifiInfo2)info;
				if (!pendingConfigs.containsKey(w.uniId)) {
					pendingConfigs.put(w.uniId, w);
					commEvents.dispatch(c ->{
							c.onRecvEvent(info);
					});
				}
			}
		}};
	
	NetworkMonitor.Listener netStateListener = new NetworkMonitor.Listener () {
		// Last reported values, kept so onNetworkChanged can drop repeated reports.
		private boolean 	wifiConnected		= false;
		private boolean 	networkConnected	= false;
		private long 		changeTime			= 0L;

		@Override
		public void onWifiChanged(boolean connected)
			{
				// A connect schedules three ticks with argument 3000, at 382, 3382 and 6382 ms. A
				// disconnect clears every session on the serial pool.
				if (connected)
				{
					TaskPool.getSerialPool().postDelayed(() ->{tick(3000);}, 382);
					TaskPool.getSerialPool().postDelayed(() ->{tick(3000);}, 3382);
					TaskPool.getSerialPool().postDelayed(() ->{tick(3000);}, 6382);
				}
				else
				{
					TaskPool.getSerialPool().post(() ->{clearAll();});
				}
			}
			@Override
		public void onNetworkChanged(final boolean connected, final boolean nonMobile)
			{
				final long now = System.currentTimeMillis();
				synchronized (this)
				{
					// wifiConnected stores the connected argument and networkConnected stores
					// nonMobile. A repeat of both returns before any work.
					if (wifiConnected == connected && networkConnected == nonMobile)
						return;
					wifiConnected 		= connected;
					networkConnected 	= nonMobile;
					changeTime 			= now;
				}
				if (connected)
				{
					TaskPool.getSerialPool().post(() ->{tick(6000);});
					// If a WAN session existed, the rebuild waits 500 ms after the close;
					// otherwise it runs at once.
					final boolean inOrOut	= wanSession!=null?true:false;
					closeWanSession();
					// Only the latest change creates the wan session.
					TaskPool.getSerialPool().postDelayed(() ->
					{
						// For example, a change at t1 posts a rebuild and a second change at t2
						// arrives before it runs. changeTime is now t2, so the t1 task returns.
						if (now != changeTime)
							return;
						createWanSession(new CommAddr.IpAddr("0.0.0.0", 0), nonMobile);
					}, inOrOut?500:0);
				}
				else
				{
					TaskPool.getSerialPool().post(() ->{closeWanSession();});
				}
				// Runs at once, while the closes and rebuilds above are still queued.
				setStateChanged(connected?0:3);
			}
	};
}
