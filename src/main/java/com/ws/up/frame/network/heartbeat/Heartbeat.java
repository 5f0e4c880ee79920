package com.ws.up.frame.network.heartbeat;

import com.ws.up.frame.UniId;

import java.util.List;

/**
 * Device heartbeat management.
 */
public interface Heartbeat {

    /**
     * Start probe, enable auto probe.
     */
    void enableProbing();

    /**
     * Update account ids pending for probing.
     *
     * @param uids global ids of device/network.
     */
    void updateAccounts(List<UniId> uids);

    /**
     * Stop probing, disable auto probe.
     */
    void disableProbing();

    /**
     * Start run probes, add network listener.
     */
    void start();

    /**
     * Stop all probes, clear all accounts, remove network listener.
     */
    void stop();
}
