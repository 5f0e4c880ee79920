/*
 * Process-wide singleton that forwards each Heartbeat call unchanged to one private
 * HeartbeatScheduler, so every caller drives the same probe schedule and account list.
 */
package com.ws.up.frame.network.heartbeat;

import com.ws.up.frame.UniId;

import java.util.List;

/**
 * Heartbeat manager.
 * <p>Shared entry point that delegates all calls to a {@link HeartbeatScheduler}.</p>
 */
public final class HeartbeatManager implements Heartbeat {

    /**
     * Built eagerly when the class loads and never reassigned, so getInstance never returns null.
     */
    private static HeartbeatManager instance = new HeartbeatManager();

    /**
     * Get the shared heartbeat manager.
     *
     * @return heartbeat object.
     */
    public static HeartbeatManager getInstance() {
        return instance;
    }

    /**
     * The only state here; each overridden method is a single delegating call with no added
     * checks.
     */
    private Heartbeat scheduler = new HeartbeatScheduler();

    private HeartbeatManager() {
    }

    @Override
    public void enableProbing() {
        scheduler.enableProbing();
    }

    @Override
    public void updateAccounts(List<UniId> uids) {
        scheduler.updateAccounts(uids);
    }

    @Override
    public void disableProbing() {
        scheduler.disableProbing();
    }

    @Override
    public void start() {
        scheduler.start();
    }

    @Override
    public void stop() {
        scheduler.stop();
    }
}
