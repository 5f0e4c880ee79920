/*
 * Schedules the app's recurring work on shared thread pools: a keep-alive sender, a channel poll,
 * and a check task that fans out to eight actions indexed by type. Each check pass first makes
 * sure settings are loaded. It then submits every action whose own IdleTimer has elapsed to the
 * serial pool, so actions run one at a time. start and stop handle the poll and check tasks, while
 * startKeepAlive and stopKeepAlive handle keep-alive separately. The action and interval arrays
 * are static, so their timers are shared by all instances.
 */
package com.ws.up.base.services;

import com.ws.up.config.SysConfig;
import com.ws.up.frame.CoreData;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;
import com.ws.utils.Schedulers;
import com.ws.utils.Util;

import java.util.Map;

/** Manages the periodic tasks
 */
public final class TaskManager implements ISaveRestore {

    /** Actions run by the checker task, indexed by task type
     */
    private static final Runnable[] taskActions = new Runnable[] {
            () -> CoreData.periodicCheck(),
            () -> {},
            () -> {},
            () -> {},
            () -> CoreData.getInstance().comms.getCommConfig().startDetect(),
            () -> {},
            () -> {},
            () -> idle()
    };

    /**
     * Set of default intervals
     */
    private static final Util.IdleTimer[] taskIntervals = new Util.IdleTimer[]{
            new Util.IdleTimer(3 * 60 * 1000),
            new Util.IdleTimer(3 * 60 * 1000),
            new Util.IdleTimer(3 * 60 * 1000),
            new Util.IdleTimer(3 * 60 * 1000),
            new Util.IdleTimer(3 * 60 * 1000),
            new Util.IdleTimer(3 * 60 * 1000),
            new Util.IdleTimer(30 * 1000),
            new Util.IdleTimer( 60 * 1000),
    };

    /**
     * No-op task action
     */
    public static void idle() {}

    private CoreData coreData = null;

    /**
     * One flag per task type; the constructor requires at least eight.
     */
    private boolean[] taskEnabled = {false, false, false, false, false, false, false, false};

    public DoNotDisturbDetector doNotDisturbDetector = new DoNotDisturbDetector(SysConfig.doNotDisturb);

    public TaskManager(CoreData coreData) {
        // The three per-task arrays must line up with the eight task types, or construction fails
        // with an Error.
        if (taskEnabled.length<8 ||
                8 != taskActions.length ||
                8 != taskIntervals.length) {
            throw new Error("taskComp.length MUST == MAX_TASK_TYPE");
        }

        if (null == coreData) {
            throw new IllegalArgumentException("TaskManager must init with a valid CoreData");
        }
        this.coreData = coreData;
     }


    //=========
    private int tick=0;
    /**
     * tick counts runs, so runs 0, 3, 6 and so on pass 6000 as the second argument and the others
     * pass 0.
     */
    private final Runnable keepAliveTask =   ()-> coreData.comms.startDetectDelayed(3000 + (tick++ % 3 == 0? 6000 : 0));

    private final Runnable pollTask = new Runnable(){
        Util.IdleTimer lteErrTimer = new Util.IdleTimer(5 * 60 * 1000);
        @Override
        public void run() {
            // A paused CoreData skips the poll for that cycle. The task stays scheduled.
            if (CoreData.getInstance().isPaused()) {
                return;
            }
            coreData.comms.tickDetect(6000);
        }
    }; //Task

    /**
     * Launches probing
     */
    private final Runnable checkTask =  ()->{
        // If settings still fail to load, the whole pass is skipped and retried on the next cycle.
        if (ensureReady()) {
            for (int i = 0; i< TaskManager.taskActions.length; i++) { // array run
                runTask(i);
            }
        }
    };


    /**
     * Asynchronously runs the specified action, if time is over
     * @param idx - specifies the running routine
     * @return always true
     */
    private boolean runTask(int idx) {
        // Index 0 (periodic check) and index 4 (link ping) are gated by 3-minute timers, index 6
        // by 30 s and index 7 by 60 s. The rest have empty actions.
        if (taskIntervals[idx].isElapsed()) {
            Schedulers.getSerialPool().execute(taskActions[idx]);
        }
        return true;
    }
    //===========================================================

    /**
     * Makes sure the core settings are loaded
     */
    private boolean ensureReady() {
        // load is only attempted while settings are not yet loaded. The result reflects the state
        // after that attempt.
        if (!coreData.settings.isLoaded()) {
            coreData.settings.load(true);
        }
        return coreData.settings.isLoaded();
    }


    @Override
    public Object restore(Map<String, Object> map) {
        // The restored detector's saved flag is overwritten with SysConfig.doNotDisturb, so the
        // configuration value wins.
        doNotDisturbDetector = ISRUtil.restore(doNotDisturbDetector, "doNotDisturb", map);
        doNotDisturbDetector.setEnabled(SysConfig.doNotDisturb);
        return this;
    }

    /** Launches polling and periodic checks
     */
    public void start() {
        // drop any earlier schedule first
        Schedulers.getParallelPool().cancel(pollTask);
        final long pollCycleTimeoutMs = 60 * 1000;
        // The first value is 60 s + 58 s = 118 s, and the second is the 60 s poll cycle.
        Schedulers.getParallelPool().schedule(pollTask, 60*1000+58*1000, pollCycleTimeoutMs);

        //create checker task
        Schedulers.getParallelPool().cancel(checkTask);
        // The check task gets 30 s and 7 s. The 7 s passes only test the timers, and the actions
        // themselves run far less often.
        Schedulers.getParallelPool().schedule(checkTask, 30*1000, 7*1000);
    }

    /**
     * Starts the keep-alive task
     */
    public void startKeepAlive() {
        Schedulers.getParallelPool().cancel(keepAliveTask);
        // The first value is 12 s under quickStart and 30 s otherwise. The second is 2 s once more
        // than 15 s have passed since CoreData.startTime and 15 s before that. The absolute
        // difference counts a start time in the future by its distance.
        Schedulers.getParallelPool().schedule(keepAliveTask, ((SysConfig.quickStart)? 1000 * 12 : 1000*30),
                (Math.abs(System.currentTimeMillis() - CoreData.startTime) > 15*1000?
                        2*1000 :
                        15*1000));
    }

    @Override
    public void save(Map<String, Object> map) {
        ISRUtil.save(doNotDisturbDetector,  "doNotDisturb", map);
    }

    /**
     * Stops polling
     */
    public void stop() {
        // Keep-alive is not touched here; it is stopped only by stopKeepAlive.
        Schedulers.getParallelPool().cancel(pollTask);
        Schedulers.getParallelPool().cancel(checkTask);
    }

    public void stopKeepAlive() {
        Schedulers.getParallelPool().cancel(keepAliveTask);
    }
}
