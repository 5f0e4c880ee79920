/*
 * Runs a network session over one UDP socket bound to a free local port. Each peer is a
 * TimeoutComm in nodes, keyed by CommAddr: one for the session's own address, and one for the API
 * host when that address is valid. A ReadLoop thread receives datagrams and hands them to the
 * matching peer's channel state or to the manager's commListener. The same ReadLoop sends outgoing
 * packets through the socket. Socket failures close it and either reopen it directly or post a
 * manager restart. HeartBeatKeeper probes timed-out peers.
 */
package com.ws.up.base.comm;

import com.ws.up.base.protocol.BaseProt;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.TaskPool;
import com.ws.utils.Util;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class WanNet<INC extends BaseNetDetector> extends NetLanBase
{
	/**
	 * Set to null in stop, so later restarts and relays of incoming packets are skipped.
	 */
	private NetManager				manager		= null;
	private CommAddr				localAddr	= null;
	private DatagramSocket			socket		= null;
	private ReadLoop				readLoop	= new ReadLoop();
	private HashMap<CommAddr, TimeoutComm>	nodes =new HashMap<CommAddr, TimeoutComm>();
	private HeartBeatKeeper<INC>	heartBeat	= new HeartBeatKeeper<INC>(this);
	/**
	 * Used by checkReady to space out reopen attempts by 5000 ms.
	 */
	private Util.IdleTimer	        reconnectTimer = new Util.IdleTimer(5000L);
	
	/**
	 * @param config	Lan的配置参数
	 * @param manager	用于从新启动的manager的定义
	 * @param ip		ip参数
	 */
	public WanNet(NetworkConfig.DeviceEntry config, NetManager manager, CommAddr.IpAddr ip)
	{
		super(config);
		// The config must carry an INetLanConfig and the manager must be non-null. The address set
		// here is replaced once openSocket binds a socket.
		if (!(config.getExtendConfig() instanceof NetworkConfig.DeviceEventSet))	{throw new IllegalArgumentException("INetWan must init with a NetworkConfig.DeviceEventSet.");}
		if (manager == null)		throw new IllegalArgumentException("INetWan must init with a non-null INetManager.");
		this.manager		= manager;	//用于重新启动
		lanListeners.add(this.manager.lanListener);
		localIp		= ip;
		addr		= new CommAddr(localIp, localIp.getIpVersion()==0?0:1);
		addr.setIds(uniId, getUniId());
		setState3(1);
		openSocket();
	}
	

	/** 将地址转换成INetLan的地址 */
	public CommAddr createLocalAddr(InetAddress addr, int port)
	{
		// Builds a kind-2 address from the port and the raw address bytes.
		CommAddr.IpAddr ip	= new CommAddr.IpAddr(port, addr.getAddress());
		return new CommAddr(ip, 2);
	}
	/**
	 * Sets state 6 and closes the socket. Peers are moved out under the nodes lock and destroyed
	 * on the serial pool. Only createSocket true goes on to post manager.restart with 300 as its
	 * time argument.
	 */
	private void closeSocket(boolean createSocket)
	{
		setState3(6);
		if (socket != null)
		{
			if (socket.isConnected())
				socket.disconnect();
			socket.close();
			socket	= null;
			final Collection<TimeoutComm> comms	= new ArrayList<TimeoutComm>();
			synchronized (nodes)
			{
				comms.addAll(nodes.values());
				nodes.clear();
			}
			TaskPool.getSerialPool().post(() ->
			{
				for (final TimeoutComm c : comms)
					c.destroy();
			});
		}
		if (!createSocket) return;
		TaskPool.getSerialPool().post(() ->
		{
			final NetManager m = manager;
			if (m != null) m.restart(300);
		});
	}
	/**
	 * Closes any current socket without a restart, then binds a new one to any free port and
	 * derives addr and localIp from it. The self peer connects after 1300 ms. The socket field is
	 * set before the read loop starts. Any failure leaves state 1, which lets checkReady retry
	 * later.
	 */
	private synchronized boolean openSocket()
	{
		DatagramSocket n = null;
		boolean back;
		try
		{
			closeSocket(false);
			setState3(2);
			n = new DatagramSocket();
			addr			= createLocalAddr(n.getLocalAddress(), n.getLocalPort());
			addr.setIds(uniId, getUniId());
			localIp	= addr.getIpAddr();
			// Create self-comm first
			final TimeoutComm entry = (TimeoutComm) createComm(addr);
			TaskPool.getSerialPool().postDelayed(() ->
			{
				if (entry != null)
				{
					entry.isConnectable();
				}
			}, 1300);
			socket	= n;
			back = readLoop.start();		// Start reading thread.
			if (back)
			{
				// Create API-Com
				synchronized (nodes)
				{
					final CommAddr.IpAddr ip = new CommAddr.IpAddr(SysConfig.apiHost, 28108);
					if (ip.isValid())
					{
						localAddr	= new CommAddr(ip, 2);
						localAddr.setShortIdAndIds(0x8e00, UniId.EMPTY_ID, getUniId());
						final TimeoutComm apiCom = (TimeoutComm) createComm(localAddr);
						TaskPool.getSerialPool().postDelayed(() ->{if (apiCom != null){apiCom.isConnectable();}}, 1300);
					}
				}
			}
			else
			{
				setState3(6);
				socket	= null;
				n.close();
				back = false;
			}
		}
		catch (SocketException e)
		{
			back = false;
			if (n != null)
				n.close();
			// An open failure also closes with createSocket true, so the manager restarts.
			closeSocket(true);
			e.printStackTrace();
		}
		if (!back)
			setState3(1);
		return back;
	}
	@Override
	public INC createComm(CommAddr addr)
	{
		// Adds a peer only when the address is new, so repeated calls return the same TimeoutComm.
		synchronized (nodes)
		{
			if (addr != null && !nodes.containsKey(addr))
				nodes.put(addr, new TimeoutComm(addr, readLoop));
		}
		return getPeer(addr);
	}
	@Override
	public boolean scheduleTimeout(long lastTick)
	{
		synchronized (nodes)
		{
			if (nodes.size() != 2)
				nodes.size();
		}
		// Returns false once stopped. Otherwise it has the heartbeat probe the timed-out peers,
		// sends every current peer to commEvents listeners as a NetDeviceLowInfo with role 1 and
		// kind 3, and returns true.
		final NetManager m = manager;
		if (m == null)
			return false;
		heartBeat.schedule();
		ArrayList<Comm> logins;
		synchronized (nodes)
		{
			logins = new ArrayList<Comm>(nodes.values());
		}
		for (final Comm w : logins)
		{
			BaseProt.DeviceAddrProt dev=new BaseProt.DeviceAddrProt();
			dev.thisRole=1;
			BaseProt.DeviceInfoProt devInfo=new BaseProt.DeviceInfoProt();
			NetDeviceLowInfo d = new NetDeviceLowInfo(this, dev, devInfo, 3, w.addr);
			m.commEvents.dispatch(c -> {
				c.onDeviceChanged(d);
			});
		}
		return true;
	}
	@Override
	public INC getPeer(CommAddr addr)
	{ return (INC) nodes.get(addr);}
	@Override
	public void stop()
	{
		// Already in state 7 means stopped, so a second call does nothing. manager is cleared
		// before closeSocket so no restart is posted.
		if (getStateObj().value == 7)
			return;
		manager		= null;
		readLoop.close();
		closeSocket(false);
		super.stop();
	}

	@Override
	protected void setState3(int state)
	{
		// Runs only on a real change. Any new state other than 3 first sets every peer's status to
		// 6.
		if (state != getStateObj().value)
		{
			if (state != 3)
				for (final Comm w : new ArrayList<Comm>(nodes.values()))
					w.setStatus(6);
			setState(state);
		}
	}
	@Override
	public boolean cancelTimeout()
	{ return true;}

	//reconnect检查读线程状态
	protected boolean checkReady()
	{
		// State 3 means ready. In state 1, once the 5000 ms timer has elapsed, the socket is
		// reopened and the method reports whether state 3 was reached.
		final int ac = getStateObj().value;
		if (ac == 3)
			return true;
		if (getStateObj().value == 1 && reconnectTimer.isElapsed())
			openSocket();
		return getStateObj().value == 3;
	}


	public class ReadLoop extends IoStateMachine.IoHandler
	{
		private boolean									running		= true;
		private Runnable								loop		= ()
								-> {
		// Loops until stop clears running. With no socket, it tries openSocket and sleeps one
		// second before checking again.
		while (running)
		{
			final DatagramSocket s = socket;
			if (s == null)
			{
				try
				{
					openSocket();
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				continue;
			}
			// Marks the session ready before each blocking receive; setState3 ignores the repeats.
			setState3(3);
			try
			{
				// 384-byte buffer; a longer datagram is cut to this size by receive.
				final byte[] b = new byte[0x180];
				final DatagramPacket d = new DatagramPacket(b, b.length);
				try{	s.receive(d);}
				catch (IOException e){
					e.printStackTrace();
					TaskPool.getSerialPool().postDelayed(() ->
					{
						if (getStateObj().value == 7)
							return;
						openSocket();
					}, 3000);
					return;
				}
				final InetSocketAddress i	= (InetSocketAddress) d.getSocketAddress();
				// Uses kind 2, like the peer addresses built elsewhere, so it can be looked up in
				// nodes.
				final CommAddr a		= new CommAddr(i.getPort(), i.getAddress().getAddress(), 2);
				a.setIds(null, getUniId());
				if (i.isUnresolved())	continue;
				final DataPacket p	= new DataPacket(a, b);
				p.length	= d.getLength();
				final TimeoutComm w;
				synchronized (nodes)
				{ w = nodes.get(a);}
				// A known peer with more than one queued item gets the packet through its channel
				// state. That packet also reaches the manager only when the peer's host id
				// resolves to EMPTY_ID. Unknown peers, or peers with shorter queues, go straight
				// to the manager.
				if (w != null && w.getQueueSize() > 1)
				{
					w.markActive();	
					w.getChannelState().deliverInput(0, w, p);
					if (!UniId.EMPTY_ID.equals(w.getAddr().resolveHostId((UniId) null)))
						continue;
					if (manager==null)
						continue;
					manager.commListener.onSendResult(a, p);
				}
				else{
					if (manager==null)
						continue;
					manager.commListener.onSendResult(a, p);
				}
			}
			catch (Throwable e){CoreData.handleException(e);}
		}
		// Reached only after stop clears running.
		setState3(6);
	};
	private Thread									thread		= new Thread(loop, "INet's read loop thread.");
		@Override
		public boolean isEnabled()
		{
			return getStateObj().value == 3;
		}
		/**
		 * Tells the peer's channel state 0 when ready, or 3 otherwise, with its current status and
		 * 4. requestClose does the same with 6.
		 */
		public boolean requestRead(CommAddr addr)
		{
			final QueuedComm entry = (QueuedComm) nodes.get(addr);
			if (entry != null)
				entry.getChannelState().handleEvent(checkReady() ? 0: 3, entry, 4, entry.getStatus());
			return true;
		}
		@Override
		public boolean onConnect(Comm entry)
		{ return entry != null && requestRead(entry.addr); }
		@Override
		public boolean onReceive(Comm entry, DataPacket packet)
		{ return true; }
		@Override
		public boolean onReceiveTimed(Comm entry, DataPacket packet, long timeout)
		{ return checkReady(); }
		public void close(){stop();	}
		public boolean requestClose(CommAddr addr)
		{
			final QueuedComm w	= (QueuedComm) nodes.get(addr);
			if (w != null)
				w.getChannelState().handleEvent(checkReady() ? 0 : 3, w, 6, w.getStatus());
			return true;
		}
		@Override
		public boolean onDisconnect(Comm c)
		{ return c != null && requestClose(c.addr); }
		@Override
		public boolean onSend(Comm w, DataPacket p)
		{ return true; }
		@Override
		public boolean onSendTimed(final Comm w, final DataPacket p, long timeout)
		{
			// Sends only when the peer and packet data are present and checkReady passes; the
			// timeout is ignored. Success reports 0 and a caught failure reports 2, both on the
			// serial pool.
			if (w != null && p != null && p.data != null && checkReady())
			{
				final DatagramSocket s = socket;// don't sync
				if (s == null)
					return false;
				try
				{
					final InetSocketAddress ip = NetLan.toSocketAddress((CommAddr.IpAddr) p.addr.addr);
					final DatagramPacket d = new DatagramPacket(p.data, p.length, ip);
					s.send(d);
					TaskPool.getSerialPool().post(() ->
					{	w.getChannelState().deliverOutput(0, w, p);});
					return true;
				}
				catch (SocketException e){ e.printStackTrace();}
				catch (IOException e){e.printStackTrace();}
				catch (Throwable e){	e.printStackTrace();}
				TaskPool.getSerialPool().post(()-> {w.getChannelState().deliverOutput(2, w, p);});
			}
			return false;
		}
		public boolean start()
		{
			try
			{
				running	= true;
				// A thread that has already finished is replaced by a new one; an
				// IllegalThreadStateException from Thread.start is reported as false below.
				if (thread.getState() == Thread.State.TERMINATED)
					thread = new Thread(loop, "INet's read loop thread.");
				if (!thread.isAlive())	thread.start();
				return true;
			}
			catch (IllegalThreadStateException e){ e.printStackTrace(); return false;}
		}
		public boolean stop()
		{
			// Only clears the flag. A receive that is blocked returns only when a datagram arrives
			// or the socket is closed.
			running	= false;
			return true;
		}
	};

	private static class HeartBeatKeeper<INC extends BaseNetDetector>
	{
		/**
		 * Held weakly, so the keeper does not keep its WanNet reachable.
		 */
		WeakReference<WanNet<INC>>	owner	= new WeakReference<WanNet<INC>>(null);
		HeartBeatKeeper(WanNet<INC> owner)
		{
			if (owner == null)
				throw new IllegalArgumentException("Please init HeartBeatKeeper with non-null INetWan: "+owner);
			this.owner	= new WeakReference<WanNet<INC>>(owner);
		}
		Runnable task	= new Runnable()
		{
			@Override
			public void run()
			{
				final WanNet<INC> o = owner.get();
				if (o != null)
				{
					Map<CommAddr, TimeoutComm> copy;
					synchronized (o.nodes)
					{ copy = new HashMap<CommAddr, TimeoutComm>(o.nodes);}
					// The session's own address is never probed; addresses whose host id resolves
					// to MAC_ID are skipped as well.
					copy.remove(o.addr);
					for (final CommAddr a : new ArrayList<CommAddr>(copy.keySet()))
					{
						if (UniId.MAC_ID.equals(a.resolveHostId(UniId.MAC_ID)))
							continue;
						final TimeoutComm w = copy.get(a);
						if (w != null && w.isTimedOut())
						{
							// A timed-out peer gets a one-byte read probe with a 1000 ms limit.
							// Result 0 marks it active again; any other result calls onError.
							final DataPacket p = new DataPacket(a);
							p.length = 1;
							w.sendRead(p, new Comm.StateListener()
							{
								@Override
								public void onFailed(DataPacket old, int state)
								{
									if (state == 0)
										w.markActive2();
									else
									{
										w.onError();
									}
								}
							}, 1000);
						}
					}
				}
				else
					schedule();
			}
		};

		/**
		 * Submits one pass of task to the parallel pool per call.
		 */
		void schedule()
		{ TaskPool.getParallelPool().submit(task); }
	};
};
