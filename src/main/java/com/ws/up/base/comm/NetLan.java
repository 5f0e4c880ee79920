/*
 * Sends and receives UDP datagrams on the local network through one MulticastSocket. The
 * constructor checks its inputs, derives the local address and the group address, and opens the
 * socket. openSocket starts the ReadLoop thread. That thread receives datagrams and passes each
 * one to KeepAlive and to the pending handshake listeners. It then creates peers and tells manager
 * listeners about completed device replies, or hands the packet to the peer's listeners. State 3
 * means the socket is usable; entering it schedules tickTask, which starts a KeepAlive period
 * every other tick and checks each peer for timeouts.
 */
package com.ws.up.base.comm;

import com.ws.up.base.comm.CommAddr.IpAddr;
import com.ws.up.base.protocol.BaseProt.DeviceAddrProt;
import com.ws.up.base.protocol.BaseProt.DeviceInfoProt;
import com.ws.up.base.protocol.BaseProt.NetInfoProt;
import com.ws.up.base.protocol.BaseProt.ProcessCodeProt;
import com.ws.up.base.protocol.BaseProt.SessionProt;
import com.ws.up.base.protocol.BaseProt.TimestampProt;
import com.ws.up.base.protocol.BaseProt.UdpPackageProt;
import com.ws.up.base.protocol.BaseProt.UniIdPairProt;
import com.ws.up.base.protocol.BaseProt.UniIdProt;
import com.ws.up.base.protocol.BufProcessor;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.Counter;
import com.ws.utils.ListenerList;
import com.ws.utils.TaskPool;
import com.ws.utils.UnsignedConversions;
import com.ws.utils.Util;


import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * INet的一个局域网实现类(LAN = Local-Area-Network)，它内部通过UDP协议收发数据包。
 */
public class NetLan<INC extends BaseNetDetector> extends NetLanBase {
    /** Current manager instance. */
    private NetManager manager = null;
    
    /**
     * Replaced by openSocket and set to null by closeSocket; the read loop copies it into a local
     * at the start of each pass.
     */
    private DatagramSocket socket = null;
    /**
     * Keyed by CommAddr; openSocket adds the group entry, and onStart removes everything else. The
     * map's own monitor guards iteration and insertion.
     */
    private HashMap<CommAddr, IpComm> peers = new HashMap<CommAddr, IpComm>();

    /**
     * Stays null when the WifiInfo2 has no group address; createComm(null) then adds no peer.
     */
    private CommAddr groupAddr = null;
    private KeepAlive keepAlive = null;

    private ReadLoop reader = new ReadLoop();
    /**
     * Limits the reopen attempts made by isActive to one per 20000 ms while the state is 1.
     */
    private Util.Throttle retryTimer = new Util.Throttle(20000L);
    /**
     * Makes sure only one scheduleTimeout period is pending at a time.
     */
    private AtomicBoolean scheduled = new AtomicBoolean(false);

    public NetLan(NetworkConfig.DeviceEntry conf_, NetManager man_, CommLan.WifiInfo2 winf) {
        super(conf_);

        // The extended config must be a DeviceEventSet, otherwise construction fails.
        if ( (!(conf_.getExtendConfig() instanceof NetworkConfig.DeviceEventSet)) ) {
            throw new IllegalArgumentException("INetLan must init with a NetworkConfig.DeviceEventSet.");
        }
        if ( (man_==null) || (winf==null) || (winf.hostAddr==null) ) {
            throw new IllegalArgumentException("INetLan must init with a non-null INetManager & hostAddr_.");
        }
        
        manager = man_;
        
        // Assign local-side addr
        localIp = winf.hostAddr.getIpAddr();
        if (localIp != null) {
            localIp.isAllZero();
        }
        
        localIp.networkAddr();
        // The second argument is 1 when the IP version is not 0 and 0 otherwise; toInetAddress
        // treats version 0 as IPv4.
        addr = new CommAddr(localIp, (localIp.getIpVersion()!=0) ? 1 : 0);
        addr.setIds(uniId, getUniId());
        
        // Assign 'groupAddr' to a correct value
        IpAddr ip_ = (winf.broadcastAddr != null) ? winf.broadcastAddr.getIpAddr() : null;
        // The settings standin.gateway.host/port point the group at a gateway on this machine.
        String gatewayHost = System.getProperty("standin.gateway.host");
        if (gatewayHost != null) ip_ = new IpAddr(gatewayHost, 0);
        if (ip_ != null) {
            // The group endpoint keeps the group's address bytes but uses port 18188 by default.
            ip_ = new IpAddr(Integer.getInteger("standin.gateway.port", 18188), ip_.getIpBytes());
            groupAddr = new CommAddr(ip_, 2);
            groupAddr.setIds(null, getUniId());
        }

        // Create the KeepAlive for the group address
        keepAlive = new KeepAlive(this, groupAddr);
        
        // Setting state 1 before opening means that if openSocket fails, the state stays 1 and
        // isActive can retry later.
        setState3(1);
        openSocket();
    }
    
    /**
     * Holds one listener per handshake peer id. Each send attempt in sendHandshake adds it, and it
     * is removed on a matching reply or after the attempt limit.
     */
    private Map<UniId, Comm.StateListener> pendingCallbacks = new HashMap<UniId, Comm.StateListener>();
    /**
     * Runs for every received datagram: it copies the listeners under the lock and calls onSent
     * with count 0 on each. Because the map is copied, a listener can remove itself from the map
     * during the call.
     */
    private boolean notifyCallbacks(DataPacket pkt, CommAddr addr) {
        // This size check happens without the lock; it is only a quick exit when no handshake is
        // pending.
        if (pendingCallbacks.size() <= 0) return false;
        
        ArrayList<Comm.StateListener> callbacks = new ArrayList<>();
        synchronized(pendingCallbacks) {
            callbacks.addAll(pendingCallbacks.values());
        }
        for (Comm.StateListener lsn : callbacks) {
            lsn.onSent(pkt, 0);
        }
        
        return false;
    }
    
    // ---------------------
    // Basic Methods
    // ---------------------
    
    public static InetAddress toInetAddress(IpAddr ip_) {
        if (ip_ == null) return null;
        try {
            // Version 0 uses the IPv4 form and any other version uses IPv6. getByAddress rejects a
            // byte array of illegal length, and in that case this returns null.
            return (ip_.getIpVersion() == 0)
                                ? Inet4Address.getByAddress(ip_.getIpBytes())
                                : Inet6Address.getByAddress(ip_.getIpBytes());
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public static InetSocketAddress toSocketAddress(IpAddr ip_) {
        if (ip_==null) return null;
        InetAddress iadr = toInetAddress(ip_);
        if (iadr == null) return null;
        return new InetSocketAddress(iadr, ip_.port);
    }
    
    /** Close current DatagramSocket instance. */
    private synchronized void closeSocket() {
        // State 6 is set even when there is no socket, so calling this always moves the network
        // out of state 3.
        setState3(6);
        if (socket != null) {
            if (socket.isConnected()) socket.disconnect();
            socket.close();
            socket = null;
        }
    }

    /**
     * Makes up to 6 attempts. Each attempt closes the previous socket, binds a MulticastSocket to
     * localIp.withZeroIp() with broadcast on, and makes sure the reader thread is running. It
     * returns false at once when addr is null, which is the case after stop.
     */
    private synchronized boolean openSocket() {
        if (addr==null) {
            setState3(1);
            return false;
        }
        
        // close last, then create new socket
        DatagramSocket sock = null;
        for (int k=0; k < 6; k++) {
            try {
                closeSocket();
                
                setState3(2);
                InetSocketAddress sa = toSocketAddress(localIp.withZeroIp());
                sock = new MulticastSocket(sa);
                
                sock.setBroadcast(true);
                
                // The socket is published to the read loop only after the reader thread is known
                // to be running. The loop then moves the state to 3 on its next pass.
                if ( reader.startThread() ) {
                    socket = sock;
                    createComm(groupAddr);    // create NetLow for group
                    keepAlive = new KeepAlive(this, groupAddr);
                    return true;
                } else {
                    sock.close();
                    sock = null;
                    setState3(6);
                }
            } catch (IOException e) {
                if (sock != null) {
                    sock.close();
                    sock = null;
                }
                closeSocket();

                e.printStackTrace();
                // Shifts the port before the next attempt. nextInt() % 100 lies between -99 and
                // 99, so port 5000 becomes something in 4901..5099; a result below 2048 is reset
                // to 4096.
                localIp.port += (new Random()).nextInt() % 100;
                if (localIp.port < 2048) localIp.port = 4096;
            } // catch (IOException)
        }//for
        
        // After all 6 attempts fail, the state returns to 1 so isActive can try again once
        // retryTimer allows it.
        setState3(1);
        return false;
    }

    @Override
    public IpComm createComm(CommAddr addr) {
        synchronized(peers) {
            if ( (addr != null) && !peers.containsKey(addr) ) {
                // Each peer uses the read loop as its IO handler, so its sends end up in
                // ReadLoop.onSendTimed.
                IpComm net = new IpComm(addr, reader);
                peers.put(addr, net);
            }
        }
        
        return getPeer(addr);
    }
    
    @Override
    public void onStart() {
        // Remove every peer except the group address.
        LinkedList<CommAddr> removeds;
        synchronized(peers) {
            removeds = new LinkedList<>();
            for (CommAddr k : peers.keySet()) {
                // Only the KeepAlive's group address survives.
                if (k.equals(keepAlive.addr)) continue;
                removeds.add(k);
            }
        }
        for (CommAddr k : removeds) {
            removePeer(k);
        }
    }

    public void sendMessage(DataPacket msg, Comm.StateListener cbk) {
        // Every message goes to the group peer. If no group peer exists, onSendTimed receives a
        // null comm and returns false.
        reader.onSendTimed(getPeer(groupAddr), msg, -1L);
    }

    @Override
    public boolean scheduleTimeout(long millis) {
        // Scheduling happens only while the socket is usable. Once past these checks it returns
        // true even if a period was already pending.
        if (getStateObj().value != 3) {
            return false;
        }
        if (keepAlive.isReady() == false) return false;
        
        final boolean act = scheduled.compareAndSet(false, true);
        if (act) {
            // Clamps the delay: 0 or less, or 10000 or more, becomes 10000. For example, 25000
            // becomes 10000 while 3000 stays 3000. The same delay is used for the KeepAlive period
            // and for the automatic cancelTimeout.
            if (millis<=0L || millis>=10000L) millis = 10000L;
            keepAlive.timer.acquire();
            TaskPool.getSerialPool().postDelayed(this::cancelTimeout, millis);
        }

        return true;
    }

    @Override
    public boolean cancelTimeout() {
        // Releases the KeepAlive timer only when a period is pending, so repeated calls release at
        // most once per scheduleTimeout.
        if (scheduled.compareAndSet(true, false)) {
            keepAlive.releaseTimer();
        }
        return true;
    }
    
    /**
     * Serialises a NetInfoProt addressed to the handshake peer into one packet, then schedules a
     * task on the parallel pool. Each run of the task counts an attempt, registers a reply listener
     * and then resends the packet. The result is reported through onLowInfoUpdate, not through the
     * return value.
     */
    public boolean sendHandshake(BaseLowInfo n) {
        if (n==null || n instanceof BinaryLowInfo == false) return false;
        BinaryLowInfo ninfo = (BinaryLowInfo) n;
        
        DataPacket pkt = new DataPacket(ninfo.lowInfo.addr);
        
        NetInfoProt netinfo = new NetInfoProt();
        netinfo.myId = ninfo.devId;
        // Null snapshots are skipped.
        for (NetworkConfig.DeviceSnapshot sn : ninfo.relays) {
            if (sn != null) netinfo.addNetKey(sn);
        }
        netinfo.setHostPort(ninfo.binaryServer, ninfo.binaryPort);
        // Registers under the device's short id.
        netinfo.shortId = (short) ninfo.roleInfo.shortId;
        netinfo.netId = ninfo.networkId;
        
        SessionProt frm = BaseDevice.wrapFrame(netinfo, 10);
        frm.seq = (short) -31098;
        
        BaseDevice host = CoreData.getInstance().getLocalDevice();
        UdpPackageProt up = new UdpPackageProt();
        up.session = frm;
        // The header carries a zero UniId, the target peer id, and the host's UniId and short id.
        up.setIds(new UniId(0,0), ninfo.devId, 0, host.getUniId(), host.getShortId());

        BufProcessor w = new BufProcessor(pkt.data, 0);
        w.writeTag(up);
        // The packet length is the number of bytes the tag writer produced.
        pkt.length = w.getWritePos();
        
        // If no peer exists for the target, nothing is sent and the method returns false.
        Comm out = getPeer(ninfo.lowInfo.addr);
        if (out != null) {
            final AtomicInteger sendCount_ = new AtomicInteger(0);
            
            boolean ret = TaskPool.getParallelPool().schedule(new Runnable() {
                @Override
                public void run() {
                    // On the 11th run the task cancels itself, drops its listener and reports
                    // failure.
                    final int count_ = sendCount_.incrementAndGet();
                    if (count_ > 20) {
                        TaskPool.getParallelPool().cancel(this);
                        return;
                    }
                    if (count_ > 10) {
                        TaskPool.getParallelPool().cancel(this);
                        synchronized(pendingCallbacks) {
                            pendingCallbacks.remove(netinfo.myId);
                        }
                        
                        manager.commEvents.dispatch(new ListenerList.Action<NetListener>() {
                            @Override
                            public void run(NetListener l) {
                                l.onLowInfoUpdate(ninfo, false);
                            }});
                        
                        return;
                    }
                    
                    // notifyCallbacks calls this listener for every incoming datagram with count
                    // 0, so it parses the header and process code of whatever arrived.
                    final Comm.StateListener cb_ = new Comm.StateListener() {

                        @Override
                        public void onSent(DataPacket pkt, int sendCount) {
                            if (sendCount == 0 && ninfo.lowInfo.addr.equals(pkt.addr)) {
                                BufProcessor r = new BufProcessor(pkt.data, 0);
                                UdpPackageProt up_ = new UdpPackageProt();
                                up_.session = new SessionProt();
                                up_.readFields(r);
                                ProcessCodeProt pcd = new ProcessCodeProt();
                                pcd.readFields(r);
                                // A session command of 11 with process code 0 counts as the reply.
                                // The attempt counter is then set past the limit of 10, and
                                // success is reported.
                                if (up_.session.cmd == 11 && pcd.code==0) {
                                    r.readTag(new UniIdProt());
                                    
                                    sendCount_.set(20);
                                    synchronized(pendingCallbacks) {
                                        pendingCallbacks.remove(netinfo.myId);
                                    }
                                    manager.commEvents.dispatch(new ListenerList.Action<NetListener>() {
                                        @Override
                                        public void run(NetListener l) {
                                            l.onLowInfoUpdate(ninfo, true);
                                        }});
                                }
                            }
                        }};
                    
                    synchronized(pendingCallbacks) {
                        // put replaces the listener from the previous attempt, so each handshake
                        // peer id keeps only its latest listener.
                        pendingCallbacks.put(netinfo.myId, cb_);
                    }
                    out.send(pkt, null);
                }}, 1500L, 0L);
            
            // This returns only whether the task was scheduled.
            return ret;
        }
        
        return false;
    }
 
    @Override
    public IpComm getPeer(CommAddr addr_) {
        // Reads the map without the peers lock.
        return peers.get(addr_);
    }

    protected boolean isActive() {
        // State 3 returns true at once. In state 1 it tries to reopen at most once per 20000 ms;
        // for example, after a failure at t=0 the next reopen can happen at t=20000.
        if (getStateObj().value == 3) return true;
        
        if (getStateObj().value == 1) {
            if (retryTimer.tryAcquire()) {
                openSocket();
            }
        }
        
        // openSocket does not set state 3 itself; the read loop does that on its next pass, so
        // right after a reopen this usually still returns false.
        return getStateObj().value == 3;
    }

    @Override
    public void stop() {
        // Closing sets state 6 and marks all peers with status 6 before the non-group peers are
        // dropped. A null addr then makes later openSocket calls give up.
        closeSocket();
        onStart();
        addr = null;
        groupAddr = null;
        keepAlive = new KeepAlive(this, null);
        pendingCallbacks.clear();
        super.stop();
    }

    @Override
    protected synchronized void setState3(int state) {
        // Setting the same state again does nothing, and state 7 accepts no further change.
        if (state == getStateObj().value) return;

        if (getStateObj().value == 7) {
            return;
        }

        if (state == 3) {
            // Entering state 3 schedules tickTask with 15000 and 1000. Any other state cancels the
            // tick and sets every peer's status to 6.
            TaskPool.getParallelPool().schedule(tickTask, 15000L, 1000L);
        } else {
            TaskPool.getParallelPool().cancel(tickTask);
            // Turn active peers's state off
            ArrayList<Comm> cs = null;
            synchronized(peers) {
                cs = new ArrayList<>(peers.values());
            }
            for (Comm p_ : cs) {
                p_.setStatus(6);
            }
        }

        setState(state);
    }
    
    public boolean removePeer(CommAddr addr_) {
        // Removes under the peers lock and returns true even when the address was not present.
        synchronized(peers) {
            peers.remove(addr_);
        }
        return true;
    }
    
    // ---------------------
    // Keep Alive
    // ---------------------
    
    int tickCount = 0;

    /** Periodic tick, scheduled every 1000ms while the network is available. */
    final Runnable tickTask = ()->{
        // Each period acquires the timer and releases it after 1200 ms. With ticks 1000 ms apart,
        // a period starts every 2000 ms, the counter goes from 0 to 1 and back, and KeepAlive is
        // active for about 1.2 s of every 2 s.
        if (tickCount++%2==0) { // every 2s do all sending tasks
            keepAlive.startTimer(1200L);
        }
        
        // detect every peer's timeout situation
        ArrayList<IpComm> a = null;
        synchronized(peers) {
            a = new ArrayList<>(peers.values());
        }
        // checkTimeout runs on a copy, outside the peers lock.
        for (IpComm n : a) n.checkTimeout();
    };
    
    /**
     * Sends hello and ping messages to the group address while active,
     * and collects the replies of other devices.
     */
    public static class KeepAlive {
        
        public static class KeepAliveListeners extends CommLan.LanCallback<KeepAlive> {
        }

        /**
         * These listeners receive the started and stopped actions that the timer listener
         * dispatches.
         */
        public final ListenerList<KeepAliveListeners> listeners = new ListenerList<KeepAliveListeners>();

        private NetLan owner;
        /**
         * The destination of the hello and ping packets; it is null for the instance that stop
         * creates.
         */
        private CommAddr addr;
        
        /**
         * Keyed by sender address. An entry starts with the sender's role and later gains its
         * info; all entries are cleared when a period ends.
         */
        private final HashMap<CommAddr, RepEntry> repEntries = new HashMap<>();
        
        private DataPacket helloMsg = null;
        private DataPacket pingMsg = null;

        /** Last active time stamp, only use in timer ticking status. */
        private long lastActivity = -1L;

        /**
         * True from the moment the counter rises above 0 until it falls back to 0.
         */
        private AtomicBoolean active = new AtomicBoolean(false);
        
        public KeepAlive(NetLan owner_, CommAddr addr_) {
            owner = owner_;
            addr = addr_;
            // Registering this listener ties the active flag and the send task to the counter's
            // value.
            this.timer.listeners.add(timerListener);
        }

        public boolean isReady() {
            return true;
        }
        
        /**
         * While active, sends a hello and a ping to the group on each run; once inactive, it
         * cancels itself.
         */
        private Runnable sendTask = new Runnable() {
            @Override
            public void run() {
                if (active.get()) {
                    owner.sendMessage(buildHelloMsg(), null);
                    owner.sendMessage(buildPingMsg(), null);
                } else {
                    TaskPool.getSerialPool().cancel(this);
                }
            }
        };
        
        /** Acquires the timer and schedules its release after at most 15000ms. */
        public void startTimer(long millis) {
            if (millis > 15000L) millis = 15000L;

            // Raises the counter by one; a rise from 0 starts a period. The posted timeoutTask
            // undoes the acquire after the delay.
            timer.acquire();
            TaskPool.getSerialPool().postDelayed(timeoutTask, millis);
        }

        /** Releases the timer once. */
        public void releaseTimer() {
            // Releases immediately. tryApply refuses any change that would make the counter
            // negative.
            timeoutTask.run();
        }
        
        /** Counter of the pending timeout periods. */
        private Counter timer = new Counter(0) {
            @Override
            protected boolean tryApply(long old, long delta) {
                return old + delta >= 0;
            }
            
        };
        
        private Counter.ValueListener timerListener = new Counter.ValueListener() {

            @Override
            public void onChange(long value, long old) {

                // When the counter falls to 0, the period ends: entries are cleared and sending
                // stops if the flag was set. The stopped action is dispatched in either case.
                if (value==0 && old>0) { // into end;
                    if ( active.compareAndSet(true, false) ) {
                        synchronized(repEntries) {
                            repEntries.clear();
                        }
                        
                        TaskPool.getSerialPool().cancel(sendTask);
                    }

                    listeners.dispatch(KeepAliveStoppedAction.INSTANCE);
                    
                } else if (old < value) { // from end;
                    Runnable r = ()->{
                        if ( active.compareAndSet(false, true) ) {
                            lastActivity = System.currentTimeMillis();
                            
                            // The first send waits 750 ms, and drainTimeouts runs 10000 ms after
                            // the start.
                            TaskPool.getSerialPool().postDelayed(KeepAlive.this::drainTimeouts, 10000L);
                            TaskPool.getSerialPool().schedule(sendTask, 750L, 0L);
                            
                            listeners.dispatch(KeepAliveStartedAction.INSTANCE);
                        }
                    };
                    r.run();
                }
            }//onChange
        };//Counter.ValueListener
        
        private Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                timer.release();
            }
        };

        /** Drain all avoidable timeout actions in queue. */
        public void drainTimeouts() {
            // Releases the counter one step at a time until one of these holds: no recorded start,
            // the computed gap is at most 20000 ms, or the counter is already 0.
            while (true) {
                long maxTime = lastActivity - System.currentTimeMillis();
                if (lastActivity<=0L || maxTime<=20000L || timer.getValue()<=0L) return;
                timer.release();
            }
        }

        /** Parses a received packet and returns the completed reply entry of its sender, if any. */
        public RepEntry handleIncoming(DataPacket pkt, CommAddr addr_) {
            // Parses only during a period, and ignores datagrams sent from this network's own
            // address.
            if (active.get() == false) return null;
            if (owner.addr.equals(addr_)) return null;

            BufProcessor r = new BufProcessor(pkt.data, 0);
            UdpPackageProt up = new UdpPackageProt();
            up.session = new SessionProt();
            // A malformed header returns null. Errors in the later reads reach the read loop,
            // which logs them.
            try {
                r.readTag(up);
            } catch (RuntimeException e) {
                // Malformed packet
                return null;
            }
            ProcessCodeProt pcd = new ProcessCodeProt();
            r.readTag(pcd);
            if (pcd.code != 0) return null;
            
            switch(up.session.cmd) {
            // A role probe is accepted only with a non-zero id, thisRole in 0..4, and getRole at
            // most 1. The first probe from an address creates the entry, and the entry is returned
            // only if its info has already arrived.
            case 1:
                DeviceAddrProt rolePrb = new DeviceAddrProt();
                rolePrb.readFields(r);
                if (rolePrb.myId.isNonZero() && rolePrb.thisRole>=0  && (rolePrb.thisRole <= 4)
                     && rolePrb.getMajorVersion()<=1) {
                    synchronized(repEntries) {
                        RepEntry m = repEntries.get(addr_);
                        if (m==null) {
                            m = new RepEntry(addr_, rolePrb, null, up.version);
                            m.addr = addr_;
                            m.repRole = rolePrb;
                            repEntries.put(addr_, m);
                        }
                        
                        if (m.repInfo!=null) return m;
                    }
                }
                break;
            // Info attaches only to an entry created by an earlier role probe. The entry, or null,
            // is returned as is, and the read loop acts on it only when it is complete.
            case 3:
                synchronized(repEntries) {
                    RepEntry m = repEntries.get(addr_);
                    if (m != null) {
                        DeviceInfoProt infoPrb = new DeviceInfoProt();
                        infoPrb.readFields(r);
                        m.repInfo = infoPrb;
                    }

                    return m;
                }
            default:
            }

            return null;
        }
        
        private DataPacket buildHelloMsg() {
            // The packet is built once, checked again inside the lock, and the same packet is
            // reused by every send. Its destination is the addr at the time it is first built.
            if (helloMsg != null) return helloMsg;
            
            synchronized(this) {
                if (helloMsg != null) return helloMsg;
                helloMsg = new DataPacket(addr);
                
                UniIdPairProt f = new UniIdPairProt();
                BaseDevice host = CoreData.getInstance().getLocalDevice();
                // Uses a clone of the host id.
                f.myId = host.getUniId().clone();
                f.role = (byte)host.getProtocolType();
                
                SessionProt frm = BaseDevice.wrapFrame(f, 0);
                frm.seq = (short) -30584;
                
                UdpPackageProt up = new UdpPackageProt();
                up.setIds(new UniId(0,0), new UniId(0,0), 0, host.getUniId(), host.getShortId());
                up.session = frm;
                BufProcessor w = new BufProcessor(helloMsg.data, 0);
                w.writeTag(up);
                helloMsg.length = w.getWritePos();
            }
            
            return helloMsg;
        }
        
        private DataPacket buildPingMsg() {
            // Built once under the same lock pattern as the hello packet, with a TimestampProt
            // wrapped under code 2.
            if (pingMsg != null) return pingMsg;
            
            synchronized(this) {
                if (pingMsg != null) return pingMsg;
                pingMsg = new DataPacket(addr);
                
                TimestampProt f = new TimestampProt();
                SessionProt frm = BaseDevice.wrapFrame(f, 2);
                frm.seq = (short) -32640;
                
                BaseDevice host = CoreData.getInstance().getLocalDevice();
                UdpPackageProt up = new UdpPackageProt();
                up.session = frm;
                up.setIds(new UniId(0,0), new UniId(0,0), 0, host.getUniId(), host.getShortId());

                BufProcessor w = new BufProcessor(pingMsg.data, 0);
                w.writeTag(up);
                pingMsg.length = w.getWritePos();
            }
            
            return pingMsg;
        }
    }
    
    /**
     * Middle template-class used to hold record temporality.
     */
    public static class RepEntry {
        /**
         * Holds a sender's address, its role probe and its later info, together with the mode from
         * its header.
         */
        CommAddr addr;
        DeviceAddrProt repRole;
        DeviceInfoProt repInfo;
        int mode;
        
        public RepEntry(CommAddr addr, DeviceAddrProt addrRole, DeviceInfoProt repInfo, int mode) {
            this.addr = addr;
            this.repRole = addrRole;
            this.repInfo = repInfo;
            this.mode = mode;
        }
        
        boolean isComplete() {
            // The read loop builds a NetDeviceLowInfo only from complete entries.
            return addr!=null && repRole!=null && repInfo!=null;
        }
        
        @Override
        public String toString() {
            return "{ addr: "+addr+", repRole: "+repRole+", repInfo: "+repInfo+" }";
        }
    }
    
    /**
     * 内部多线程的阻塞IO读取线程
     */
    public class ReadLoop extends IoStateMachine.IoHandler {
        private boolean running = true;

        @Override
        public boolean isEnabled() {
            // IO counts as enabled only while the network state is 3.
            return getStateObj().value == 3;
        }

        /**
         * Reports the peer as disconnected.
         */
         public boolean disconnectPeer(CommAddr addr_) {
             // Moves a known peer to status 6. The first argument is 0 when isActive holds and 3
             // otherwise, and calling isActive may trigger a reopen attempt. Unknown addresses
             // still return true.
             IpComm n = peers.get(addr_);
             if (n != null) {
                 n.getChannelState().handleEvent(isActive() ? 0 : 3, n, 6, n.getStatus());
             }

             return true;
         }
        
         /**
          * Same as disconnectPeer, but moves the peer to status 4.
          */
         public boolean pingPeer(CommAddr addr_) {
             IpComm n = peers.get(addr_);
             if (n != null) {
                 n.getChannelState().handleEvent(isActive() ? 0 : 3, n, 4, n.getStatus());
             }

             return true;
         }

        @Override
        public boolean onConnect(Comm n) {
            return (n != null) && pingPeer(n.addr);
        }
        
        @Override
        public boolean onDisconnect(Comm n) {
            return (n != null) && disconnectPeer(n.addr);
        }

        @Override
        public boolean onSend(Comm n, DataPacket msg) {
            return true;
        }

        @Override
        public boolean onReceive(Comm from, DataPacket msg) {
            return true;
        }

        @Override
        public boolean onSendTimed(Comm comm, DataPacket msg, long millis) {
            // Invalid input, or an inactive network, returns false without any onSent callback.
            if (comm==null || msg==null || msg.data==null) return false;
            if (isActive()==false) return false;            

            try {
                // The destination comes from the packet's own endpoint, read as an IpAddr. Success
                // delivers onSent with 0 at once, on the serial pool's drain that sends: posted
                // instead, it could queue behind the device's reply (which the read loop posts there
                // too), and the reply wait it registers would come too late for that reply. Any
                // exception leads to onSent with 2.
                InetSocketAddress sa = toSocketAddress((IpAddr)msg.addr.addr);
                DatagramPacket pkt = new DatagramPacket(msg.data, msg.length, sa);
                socket.send(pkt);
                
                comm.getChannelState().deliverOutput(0, comm, msg);
                return true;
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }  catch (Throwable e) { // For protection;
                e.printStackTrace();
            }
            
            TaskPool.getSerialPool().post(()->{
                comm.getChannelState().deliverOutput(2, comm, msg);
            });

            return false;
        }

        @Override
        public boolean onReceiveTimed(Comm comm, DataPacket msg_, long millis) {
            return isActive();
        }
        
        /**
         * The same Thread object is used for the whole ReadLoop, and Java refuses to start a
         * thread that has already finished. That case returns false, and openSocket then sets
         * state 6 and tries again.
         */
        public boolean startThread() {
            try {
                running = true;
                if (thread.isAlive()==false) thread.start();
                
                return true;
            } catch (IllegalThreadStateException e) {
                e.printStackTrace();
            }
            
            return false;
        }

        /**
         * Each pass stops if the state is 7. Without a socket it tries to open one and sleeps 1000
         * ms; otherwise it sets state 3 and blocks until one datagram arrives.
         */
        private Runnable loop = ()->{
            while ( running ) {
                if (getStateObj().value == 7) return;
                
                DatagramSocket s = socket;
                if (s == null) {
                    try {
                        openSocket();
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                setState3(3);

                try {
                    // A fresh 384-byte buffer per datagram means each DataPacket keeps its own
                    // array. A longer datagram is cut to 384 bytes by DatagramPacket.
                    byte[] b = new byte[384];
                        
                    DatagramPacket p = new DatagramPacket(b, b.length);
                    try {
                        System.currentTimeMillis();
                        while(true) {
                            try {
                                // Receive timeouts of 3000 ms are simply retried, so this inner
                                // loop only exits when a datagram arrives or an IOException
                                // occurs.
                                s.setSoTimeout(3000);
                                s.receive(p);
                                break;
                            } catch (SocketTimeoutException e) {
                                continue;
                            }
                        }
                        System.currentTimeMillis();
                    } catch (IOException e) {
                        // On an IOException the socket is reopened and the loop goes on.
                        closeSocket();
                        openSocket();
                        e.printStackTrace();
                        continue;
                    }
                    
                    InetSocketAddress sa = (InetSocketAddress) p.getSocketAddress();
                    // The sender is keyed with type 2, the same type as the group address, so it
                    // matches the peers created from addresses built this way.
                    CommAddr fromAddr = new CommAddr(sa.getPort(), sa.getAddress().getAddress(), 2);
                    fromAddr.setIds(null, getUniId());
                    
                    // What's wrong with multicast net?
                    if (sa.isUnresolved()) {
                        continue;
                    }
                    
                    DataPacket msg = new DataPacket(fromAddr, b);
                    msg.length = p.getLength();
                    IpComm n = peers.get(fromAddr);
                    
                    // Every datagram passes through KeepAlive and the handshake listeners before
                    // it goes anywhere else.
                    RepEntry r = keepAlive.handleIncoming(msg, fromAddr);
                    notifyCallbacks(msg, fromAddr);
                    
                    // Every complete entry returned here sets the device id on the address,
                    // creates the peer if it is new, and sends onDeviceChanged to the manager's
                    // listeners.
                    if (r != null && r.isComplete()) {
                        NetDeviceLowInfo ninfo = new NetDeviceLowInfo(NetLan.this, r.repRole, r.repInfo, r.mode, fromAddr);
                        
                        fromAddr.setIds(ninfo.devId, getUniId());
                        if (n==null) {
                            n = createComm(fromAddr);    
                            n.markActive();
                        }
                        
                        ListenerList.Action<NetListener> act = new ListenerList.Action<NetListener>() {
                            @Override
                            public void run(NetListener l) {
                                l.onDeviceChanged(ninfo);
                            }};
                        manager.commEvents.dispatch(act);
                    }
                    
                    // fill it to board queue
                    if (n != null) {
                        n.markActive();
                        if (n.getQueueSize() <= 1) {
                            n.deliver(msg);
                            continue;
                        }
                        n.getChannelState().deliverInput(0, n, msg);
                    }
                } catch(Throwable e) {
                    CoreData.handleException(e);
                }
            } // while (running)
            
            // Reached only when running is false; the network then moves to state 6.
            setState3(6);
        };//Runnable        

        private Thread thread = new Thread(loop, "INet's read loop thread");
    }//class ReadLoop
}
