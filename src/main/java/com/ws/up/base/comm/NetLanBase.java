/*
 * Holds the local IP for LAN networks and gives defaults: no peer creation or lookup, timeouts
 * unsupported, and getAddr builds a type-2 CommAddr from localIp with this network's ids.
 * Subclasses must implement setState3.
 */
package com.ws.up.base.comm;

import com.ws.up.frame.network.NetworkConfig;

/**
 * INet的一个局域网实现类
 */
public abstract class NetLanBase extends CommLan {
    /** Current IP address. */
    protected CommAddr.IpAddr localIp = null;

    public NetLanBase(NetworkConfig.DeviceEntry conf_) {
        super(conf_);
    }

    @Override
    public BaseNetDetector createComm(CommAddr addr) {
        return null;
    }

    public boolean scheduleTimeout(long millis) {
        return false;
    }

    public BaseNetDetector getPeer(CommAddr addr) {
        return null;
    }
    
    @Override
    public CommAddr getAddr() {
        CommAddr r = new CommAddr(localIp, 2);
        r.setIds(uniId, config.lanId);
        return r;
    }

    protected abstract void setState3(int state);

    public boolean cancelTimeout() {
        return false;
    }
}
