/*
 * Provides two shared TaskExecutors, one serial (also named serial and getInstance) and
 * one parallel (also named parallel), which Schedulers hands out too, and runs a background thread
 * with an Android Looper. The thread is started in the static initializer, so loading the class
 * starts it. seqLoopTask refers to seqLoopThread, and that field is assigned before the static
 * block calls start, so it is set by the time the task runs.
 */
package com.ws.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

public class TaskPool {
    private static final TaskExecutor serialPool = new TaskExecutor(0);
    private static final TaskExecutor parallelPool = new TaskExecutor(1);
    private static final Runnable seqLoopTask = new Runnable() {
        @Override
        public void run() {
            // Looper.prepare binds a looper to this thread, and the Handler is created after it
            // because a Handler needs the thread's looper.
            Looper.prepare();
            new Handler();
            synchronized(TaskPool.seqLoopThread) {
                // Wakes any threads waiting on seqLoopThread once the looper is prepared.
                TaskPool.seqLoopThread.notifyAll();
            }

            // Restarts the looper whenever a task throws.
            while(true) {
                try {
                    // Looper.loop only returns or throws, so the nested loops keep the thread
                    // serving messages after an exception, which is first passed to
                    // logThreadError.
                    while(true) {
                        Looper.loop();
                    }
                } catch (Throwable error) {
                    TaskPool.logThreadError(error);
                }
            }
        }
    };
    private static Thread seqLoopThread = new Thread(seqLoopTask, "TaskPool's seqLook task.");

    public TaskPool(int type) {
    }

    public static TaskExecutor getSerialPool() {
        return serialPool;
    }

    public static TaskExecutor getParallelPool() {
        return parallelPool;
    }

    public static TaskExecutor serial() { return serialPool; }

    public static TaskExecutor getInstance() { return serialPool; }

    public static TaskExecutor parallel() { return parallelPool; }

    static void logThreadError(Throwable error) {
    }

    static {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        seqLoopThread.start();
        new ConcurrentHashMap<>();
        new Timer(true);
    }
}
