/*
 * The name most callers use for TaskPool's two shared executors: getSerialPool (also getDefault)
 * runs tasks one at a time in order, getParallelPool (also background, io) on several threads.
 */
package com.ws.utils;

public class Schedulers {
    public static TaskExecutor getSerialPool() { return TaskPool.getSerialPool(); }

    public static TaskExecutor getDefault() { return TaskPool.getSerialPool(); }

    public static TaskExecutor getParallelPool() { return TaskPool.getParallelPool(); }

    public static TaskExecutor background() { return TaskPool.getParallelPool(); }

    public static TaskExecutor io() { return TaskPool.getParallelPool(); }
}
