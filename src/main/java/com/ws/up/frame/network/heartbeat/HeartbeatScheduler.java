/*
 * Keeps devices of the current network fresh by probing them on a single-thread executor in two
 * independent chains: a fast chain over the ids given to updateAccounts, and a slow chain over all
 * node ids of the network minus those ids. Each chain is a task that snapshots its list and probes
 * at most one eligible device per 360 ms step. At the end of a round it hands off to a delayed
 * retry-mode task, or after enough retry rounds to a fresh normal task. Listeners registered by
 * start keep network, active and the slow list current, and restart probing when the network
 * becomes usable. Cancelling only sets a flag on the task, so replaced tasks still fire on the
 * executor and simply return.
 */
package com.ws.up.frame.network.heartbeat;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.device.BaseDevice;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.up.frame.network.NetworkEventDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class HeartbeatScheduler implements Heartbeat {

    /**
     * One worker thread, so task steps never overlap each other; public methods and listener
     * callbacks run on the calling thread and swap tasks under fastLock or slowLock.
     */
    private ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
    /**
     * Ids probed by the fast chain; replaced wholesale by updateAccounts and also checked by the
     * slow chain so it skips them.
     */
    private final ArrayList<UniId> accountIds = new ArrayList<>();
    /**
     * All node ids of the current network, used by the slow chain. Tasks copy this list when they
     * are built, so later edits reach only tasks created afterwards.
     */
    private final ArrayList<UniId> networkIds = new ArrayList<>();

    private GlobalNetwork network;

    private long lastSyncTime = 0;
    /**
     * Set by the fast chain around each probe and read by the slow chain, which holds off while
     * its clock is within 360 ms of it.
     */
    private long nextAllowedTime = 0;
    /**
     * True when the network is connected or ready; probeAccount sends nothing while it is false.
     */
    private boolean active = false;
    private boolean connected = false;
    /**
     * Set by enableProbing and cleared by disableProbing; it gates probeAccount and whether
     * updateAccounts and resetSlowTask schedule their new task.
     */
    private boolean running = false;

    private final Object fastLock = new Object();
    /**
     * fastTask is the chain's normal-mode task and pendingFastTask its retry-mode task; both are
     * replaced rather than reused, under fastLock.
     */
    private FastProbeTask fastTask = new FastProbeTask(false);
    private FastProbeTask pendingFastTask = new FastProbeTask(false);
    private int fastFailures = 0;

    private final Object slowLock = new Object();
    private SlowProbeTask slowTask = new SlowProbeTask(false);
    private SlowProbeTask pendingSlowTask = new SlowProbeTask(false);
    private int slowFailures = 0;

    /**
     * One round over a snapshot of accountIds; each step handles the next index and the task
     * reschedules itself until the round ends.
     */
    private class FastProbeTask implements Runnable {

        ArrayList<UniId> accounts = new ArrayList<>();
        /**
         * Starts at -1 because run increments it before reading.
         */
        int index = -1;
        boolean cancelled = false;
        /**
         * False for a normal round, which probes devices silent for over 3000 ms; true for a retry
         * round, which probes devices whose updateConnectState is non-zero.
         */
        boolean slow = false;
        /**
         * Devices this round chose to probe; zero at finishRound ends retry rounds early.
         */
        int attempts = 0;

        FastProbeTask(boolean slow) {
            synchronized (accountIds) {
                accounts.addAll(accountIds);
            }
            this.slow = slow;
        }

        /**
         * Cancels any queued retry task before queuing a new one in 3000 ms, so each chain has at
         * most one live retry task.
         */
        private void schedulePending() {
            synchronized (fastLock) {
                if (pendingFastTask != null) {
                    pendingFastTask.cancel();
                }
                pendingFastTask = new FastProbeTask(true);
                scheduler.schedule(pendingFastTask, 3000, TimeUnit.MILLISECONDS);
            }
        }

        private void rescheduleSelf() {
            scheduler.schedule(this, 360, TimeUnit.MILLISECONDS);
        }

        /**
         * A normal round always leads to a retry round 3000 ms later. A retry round increments
         * fastFailures and queues another retry, unless it probed nothing or the counter reached
         * 3; then the counter resets and a normal round starts after 15000 ms. Example: three
         * retries that each probe something leave the counter at 1, 2 and 3, and the third starts
         * the 15 s pause.
         */
        private void finishRound() {
            boolean reset = false;
            if (slow) {
                fastFailures++;
                if ((fastFailures >= 3) || (attempts == 0)) {
                    fastFailures = 0;
                    reset = true;
                }
            }
            if (reset) {
                synchronized (fastLock) {
                    if (fastTask != null) {
                        fastTask.cancel();
                    }
                    fastTask = new FastProbeTask(false);
                    scheduler.schedule(fastTask, 15000, TimeUnit.MILLISECONDS);
                }
            } else {
                schedulePending();
            }
        }

        void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            boolean shouldSchedule;
            if (cancelled) {
                return;
            }
            GlobalNetwork gn = network;
            if (gn == null) {
                return;
            }
            // Defers the whole step by 360 ms without advancing index while requests are
            // outstanding.
            if (pendingRequests.get() > 0) {
                rescheduleSelf();
                return;
            }
            // An empty snapshot ends the round on the first step, because index 0 >= size 0.
            index++;
            if (index >= accounts.size()) {
                finishRound();
                return;
            }
            UniId did = accounts.get(index);
            // Ineligible entries are skipped by calling run again directly, so one step may walk
            // many indices before it probes or ends the round.
            if (did == null) {
                run();
                return;
            }
            BaseDevice dev = gn.getDeviceOf(did);
            if (dev == null) {
                run();
                return;
            }
            if (!isPingable(dev.getClassId())) {
                run();
                return;
            }
            long lastRecv = dev.getLastRecvTime();
            if (slow) {
                // Slow ping mode, only ping devices with a non-zero connect state.
                shouldSchedule = (0 != dev.updateConnectState());
            } else {
                // Ping after last transaction time exceeds threshold.
                shouldSchedule = (System.currentTimeMillis() - lastRecv) > 3000;
            }
            if (!shouldSchedule) {
                run();
                return;
            }
            // Update scheduler status BEFORE actual ping.
            attempts++;
            // Stamping the time here lets the slow chain see nextAllowedTime and hold off while
            // this probe is sent.
            lastSyncTime = System.currentTimeMillis();
            nextAllowedTime = lastSyncTime;
            // Do ping request.
            probeAccount(dev);
            // A task cancelled while the probe ran stops here, without rescheduling or ending the
            // round.
            if (cancelled) {
                return;
            }
            // Ends the round right after probing the last index instead of spending another 360 ms
            // step on it.
            if (index >= accounts.size() - 1) {
                finishRound();
                return;
            }
            // Example: a probe at t=1000 gives nextAllowedTime 1360, and the slow chain defers at
            // any time from 1001 to 1719 because it is within 360 ms of 1360.
            nextAllowedTime = lastSyncTime + 360;
            rescheduleSelf();
        }
    }

    /**
     * Same round structure as FastProbeTask over a snapshot of networkIds, with its own counter,
     * lock and delays; it never updates the shared timestamps.
     */
    private class SlowProbeTask implements Runnable {

        ArrayList<UniId> accounts = new ArrayList<>();
        int index = -1;
        boolean cancelled = false;
        boolean slow = false;
        int attempts = 0;

        SlowProbeTask(boolean slow) {
            synchronized (networkIds) {
                accounts.addAll(networkIds);
            }
            this.slow = slow;
        }

        private void schedulePending() {
            synchronized (slowLock) {
                if (pendingSlowTask != null) {
                    pendingSlowTask.cancel();
                }

                pendingSlowTask = new SlowProbeTask(true);
                scheduler.schedule(pendingSlowTask, 3000, TimeUnit.MILLISECONDS);
            }
        }

        private void rescheduleSelf() {
            scheduler.schedule(this, 360, TimeUnit.MILLISECONDS);
        }

        /**
         * Same as the fast chain, except a retry round resets on the second consecutive retry or
         * on zero attempts, and the next normal round starts after 45000 ms.
         */
        private void finishRound() {
            boolean reset = false;
            if (slow) {
                slowFailures++;
                if ((slowFailures >= 2) || (attempts == 0)) {
                    slowFailures = 0;
                    reset = true;
                }
            }
            if (reset) {
                synchronized (slowLock) {
                    if (slowTask != null) {
                        slowTask.cancel();
                    }
                    slowTask = new SlowProbeTask(false);
                    scheduler.schedule(slowTask, 45000, TimeUnit.MILLISECONDS);
                }
            } else {
                schedulePending();
            }
        }

        void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            boolean shouldSchedule;
            if (cancelled) {
                return;
            }
            final GlobalNetwork network = HeartbeatScheduler.this.network;
            if (network == null) {
                return;
            }
            if (HeartbeatScheduler.this.pendingRequests.get() > 0) {
                rescheduleSelf();
                return;
            }
            // The initial nextAllowedTime of 0 is far from the current time, so it never blocks.
            if (Math.abs(System.currentTimeMillis() - nextAllowedTime) < 360) {
                rescheduleSelf();
                return;
            }
            index++;
            if (index >= accounts.size()) {
                finishRound();
                return;
            }
            UniId did = accounts.get(index);
            boolean inAccountId;
            synchronized (accountIds) {
                inAccountId = accountIds.contains(did);
            }
            // Ids also in accountIds are left to the fast chain; the check uses the live list, not
            // this task's snapshot.
            if ((did == null) || inAccountId) {
                run();
                return;
            }
            BaseDevice dev = network.getDeviceOf(did);
            if (dev == null) {
                run();
                return;
            }
            if (!isPingable(dev.getClassId())) {
                run();
                return;
            }
            long lastRecv = dev.getLastRecvTime();
            if (slow) {
                // Slow ping mode, only ping devices with a non-zero connect state.
                shouldSchedule = (0 != dev.updateConnectState());
            } else {
                // Ping after last transaction time exceeds threshold.
                shouldSchedule = (System.currentTimeMillis() - lastRecv) > 3000;
            }
            if (!shouldSchedule) {
                run();
                return;
            }
            // Update scheduler status BEFORE actual ping.
            attempts++;
            // Do ping request.
            probeAccount(dev);
            if (cancelled) {
                return;
            }
            if (index >= accounts.size() - 1) {
                finishRound();
                // Sent after finishRound, and only when a round ends on a probed last device; a
                // round whose final entries were skipped sends nothing.
                network.networkDispatcher.onDeviceStatusChanged(network, dev.currentConfig(), 18);
                return;
            }
            rescheduleSelf();
        }
    }

    /**
     * While positive, both chains postpone their next step by 360 ms instead of probing.
     */
    private AtomicInteger pendingRequests = new AtomicInteger();

    /**
     * Sends nothing and returns false unless running and active are both true. Status-sync device
     * types get syncStatus(true) and all others getConfig(true, true); callers ignore the result.
     */
    private boolean probeAccount(BaseDevice account) {
        if (!running) {
            return false;
        }
        if (!active) {
            return false;
        }
        if (!NetworkConfig.DeviceTypes.isPlainDevice(account)) {
            account.getConfig(true, true);
        } else {
            account.syncStatus(true);
        }
        return true;
    }


    /**
     * Network listener.
     * <p>Tracks the state of the current network and restarts probing once it becomes usable.</p>
     */
    private NetworkEventDispatcher.NoOpGatewayListener networkListener = new NetworkEventDispatcher.NoOpGatewayListener() {

        // Acts only for the network whose local id matches the current one. active becomes
        // connected or ready, and a false-to-true change restarts both chains through
        // enableProbing, which also sets running.
        @Override
        public void onGatewayChanged(GlobalNetwork network) {
            super.onGatewayChanged(network);
            if ((network != null) && (HeartbeatScheduler.this.network != null)) {
                if (network.getLocalId().equals(HeartbeatScheduler.this.network.getLocalId())) {
                    boolean oldActive = active;
                    connected = network.isConnectedAny();
                    active = connected || network.isNetworkReady();
                    if (active && !oldActive) {
                        enableProbing();
                    }
                }
            }
        }
    };

    /**
     * Account listener.
     * <p>Follows changes of the current network and the devices added to or removed from it.</p>
     */
    private NetworkEventDispatcher.NoOpNetworkListener accountListener = new NetworkEventDispatcher.NoOpNetworkListener() {

        // Sets network and active before resetSlowTask, which reads network to reload node ids and
        // restart the slow chain; the fast chain keeps its account snapshot.
        @Override
        public void onNetworkReplaced(GlobalNetwork oldNetwork, GlobalNetwork newNetwork) {
            super.onNetworkReplaced(oldNetwork, newNetwork);
            if (newNetwork != CoreData.getInstance().getCurrentNetwork()) return;
            network = newNetwork;
            active = (newNetwork != null) && (newNetwork.isConnectedAny() || newNetwork.isNetworkReady());
            resetSlowTask();
        }

        // Only events for the current network change networkIds; ArrayList.add appends, so an id
        // can appear twice.
        @Override
        public void onDeviceAdded(GlobalNetwork network, NetworkConfig.DeviceBaseConfig config) {
            super.onDeviceAdded(network, config);
            if ((network != null) && (HeartbeatScheduler.this.network != null)) {
                if (network.getLocalId().equals(HeartbeatScheduler.this.network.getLocalId())) {
                    synchronized (networkIds) {
                        networkIds.add(config.devId);
                    }
                }
            }
        }

        // remove(Object) drops only the first matching id.
        @Override
        public void onDeviceRemoved(GlobalNetwork network, NetworkConfig.DeviceBaseConfig config) {
            super.onDeviceRemoved(network, config);
            if ((network != null) && (HeartbeatScheduler.this.network != null)) {
                if (network.getLocalId().equals(HeartbeatScheduler.this.network.getLocalId())) {
                    synchronized (networkIds) {
                        networkIds.remove(config.devId);
                    }
                }
            }
        }
    };

    /**
     * A device is probed only when its class id is a known device type.
     */
    private static boolean isPingable(int dcType) {
        return NetworkConfig.DeviceBaseConfig.isKnownType(dcType);
    }

    /**
     * With no network, clears networkIds and leaves the tasks as they are; a null id list changes
     * nothing. Otherwise replaces networkIds, cancels both slow tasks and builds a new normal
     * task, scheduled in 360 ms only while running.
     */
    private void resetSlowTask() {
        GlobalNetwork gn = network;
        if (gn == null) {
            synchronized (networkIds) {
                networkIds.clear();
            }
            return;
        }
        List<UniId> ids = gn.getAllNodeIds();
        if (ids == null) {
            return;
        }
        synchronized (networkIds) {
            networkIds.clear();
            networkIds.addAll(ids);
        }
        synchronized (slowLock) {
            if (slowTask != null) {
                slowTask.cancel();
            }
            if (pendingSlowTask != null) {
                pendingSlowTask.cancel();
            }
            slowTask = new SlowProbeTask(false);
            if (running) {
                scheduler.schedule(slowTask, 360, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Replaces both chains with normal tasks due in 360 ms, cutting short any retry round or 15
     * s/45 s pause in progress.
     */
    @Override
    public void enableProbing() {
        running = true;
        synchronized (fastLock) {
            if (fastTask != null) {
                fastTask.cancel();
            }
            if (pendingFastTask != null) {
                pendingFastTask.cancel();
            }
            fastTask = new FastProbeTask(false);
            scheduler.schedule(fastTask, 360, TimeUnit.MILLISECONDS);
        }
        synchronized (slowLock) {
            if (slowTask != null) {
                slowTask.cancel();
            }
            if (pendingSlowTask != null) {
                pendingSlowTask.cancel();
            }
            slowTask = new SlowProbeTask(false);
            scheduler.schedule(slowTask, 360, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * uids must be non-null, since addAll throws NullPointerException on null. The new fast task
     * is built while accountIds is still held, so its snapshot is exactly uids.
     */
    @Override
    public void updateAccounts(List<UniId> uids) {
        synchronized (fastLock) {
            synchronized (accountIds) {
                accountIds.clear();
                accountIds.addAll(uids);
                if (fastTask != null) {
                    fastTask.cancel();
                }
                if (pendingFastTask != null) {
                    pendingFastTask.cancel();
                }
                fastTask = new FastProbeTask(false);
                if (running) {
                    scheduler.schedule(fastTask, 360, TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    /**
     * Cancels all four tasks but leaves them in their fields; their queued executor entries still
     * fire and return at the cancelled check.
     */
    @Override
    public void disableProbing() {
        running = false;
        synchronized (fastLock) {
            if (fastTask != null) {
                fastTask.cancel();
            }
            if (pendingFastTask != null) {
                pendingFastTask.cancel();
            }
        }
        synchronized (slowLock) {
            if (slowTask != null) {
                slowTask.cancel();
            }
            if (pendingSlowTask != null) {
                pendingSlowTask.cancel();
            }
        }
    }

    /**
     * network must be set before resetSlowTask so it loads that network's node ids; with no
     * current network, connected and active keep their earlier values. enableProbing then starts
     * both chains, whether or not resetSlowTask scheduled one.
     */
    @Override
    public void start() {
        final GlobalNetwork curr = CoreData.getInstance().getCurrentNetwork();
        network = curr;
        if (curr != null) {
            connected = curr.isConnectedAny();
            active = connected || curr.isNetworkReady();
        }
        resetSlowTask();
        CoreData.getInstance().gatewayListeners.add(networkListener);
        CoreData.getInstance().networkListeners.add(accountListener);
        enableProbing();
    }

    /**
     * The id lists are cleared after cancelling, so tasks built later start from empty snapshots
     * until updateAccounts or a network change refills them.
     */
    @Override
    public void stop() {
        disableProbing();
        synchronized (accountIds) {
            accountIds.clear();
        }
        synchronized (networkIds) {
            networkIds.clear();
        }
        CoreData.getInstance().gatewayListeners.remove(networkListener);
        CoreData.getInstance().networkListeners.remove(accountListener);
    }
}
