/*
 * Runs tasks on daemon threads, now, after a delay or repeatedly. Type 0 is a serial executor
 * (one thread, tasks in order of their due time), type 1 a parallel one with several threads,
 * and watchdog a separate single thread for guard timers. A task is known by its Runnable, so
 * cancel (also remove, removeTask) stops every pending or repeating run of that Runnable. A task
 * that throws is logged; a repeating one keeps its schedule.
 */
package com.ws.utils;

import com.ws.utils.logging.Logger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskExecutor {
    private static final String TAG = "TaskExecutor";

    public static final TaskExecutor watchdog = new TaskExecutor(2);

    private static final ThreadLocal<TaskExecutor> OWNER = new ThreadLocal<>();

    private final ScheduledThreadPoolExecutor executor;
    private final Map<Runnable, List<ScheduledFuture<?>>> futures = new ConcurrentHashMap<>();

    public TaskExecutor(int type) {
        String name = type == 0 ? "serial" : type == 1 ? "parallel" : "watchdog";
        AtomicInteger n = new AtomicInteger();
        executor = new ScheduledThreadPoolExecutor(type == 1 ? 4 : 1, r -> {
            Thread t = new Thread(() -> {
                OWNER.set(this);
                r.run();
            }, "TaskExecutor-" + name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        executor.setRemoveOnCancelPolicy(true);
    }

    /**
     * Runs task after delay ms and then, when period is above 0, every period ms until cancelled.
     * Returns false when task is null.
     */
    public boolean schedule(Runnable task, long delay, long period) {
        if (task == null) return false;
        final ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
        Runnable guarded = () -> {
            try {
                task.run();
            } catch (Throwable e) {
                Logger.errorWithThrowable(TAG, "Task failed: " + task, e);
            } finally {
                if (period <= 0) {
                    synchronized (self) {
                        forget(task, self[0]);
                    }
                }
            }
        };
        synchronized (self) {
            self[0] = period > 0
                    ? executor.scheduleAtFixedRate(guarded, Math.max(0, delay), period, TimeUnit.MILLISECONDS)
                    : executor.schedule(guarded, Math.max(0, delay), TimeUnit.MILLISECONDS);
            futures.compute(task, (k, l) -> {
                if (l == null) l = new CopyOnWriteArrayList<>();
                l.add(self[0]);
                return l;
            });
        }
        return true;
    }

    private void forget(Runnable task, ScheduledFuture<?> future) {
        futures.computeIfPresent(task, (k, l) -> {
            l.remove(future);
            return l.isEmpty() ? null : l;
        });
    }

    public boolean schedule(Runnable task, long delay) { return schedule(task, delay, 0); }
    /** Runs task every period ms, the first time after delay ms (the callers give the period first). */
    public boolean scheduleRepeating(Runnable task, long period, long delay) { return schedule(task, delay, period); }
    public boolean scheduleAtFixedRate(Runnable task, long delay, long period) { return schedule(task, delay, period); }

    public boolean post(Runnable task) { return schedule(task, 0, 0); }
    public boolean execute(Runnable task) { return post(task); }
    public boolean submit(Runnable task) { return post(task); }
    public boolean queueEvent(Runnable task) { return post(task); }

    public boolean postDelayed(Runnable task, long delay) { return schedule(task, delay, 0); }
    public boolean post(Runnable task, long delay) { return schedule(task, delay, 0); }
    public boolean executeDelayed(Runnable task, long delay) { return schedule(task, delay, 0); }

    /** Cancels the pending and repeating runs of task; a run in progress finishes. */
    public void cancel(Runnable task) {
        if (task == null) return;
        List<ScheduledFuture<?>> list = futures.remove(task);
        if (list != null) {
            for (ScheduledFuture<?> f : list) f.cancel(false);
        }
    }

    /** True on a thread of one of these executors. */
    public static boolean isPoolThread() { return OWNER.get() != null; }

    /** On an executor's own thread, runs one of its tasks that is due now; false when none ran. */
    public static boolean runDueTaskHere() {
        TaskExecutor owner = OWNER.get();
        Runnable due = owner == null ? null : owner.executor.getQueue().poll();
        if (due == null) return false;
        due.run();
        return true;
    }

    public void remove(Runnable task) { cancel(task); }
    public void removeTask(Runnable task) { cancel(task); }
}
