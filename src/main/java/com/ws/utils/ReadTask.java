/*
 * A Runnable that captures the arguments for one batch part and, when run, passes them unchanged
 * to owner.executeBatchPart, so that part can run on another thread. The list, counter and
 * StringBuilder are the caller's own objects, held by reference, so every task built from them
 * works on the same shared state.
 */
package com.ws.utils;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class ReadTask implements Runnable {
    private final OrmManager owner;
    private final List tasks;
    private final AtomicInteger counter;
    private final OrmManager.EntityMapper.ColumnBuilder listener;
    private final StringBuilder sb;
    private final String first;
    private final String second;

    public ReadTask(OrmManager owner, List tasks, AtomicInteger counter, OrmManager.EntityMapper.ColumnBuilder listener, StringBuilder sb, String first, String second) {
        this.owner = owner;
        this.tasks = tasks;
        this.counter = counter;
        this.listener = listener;
        this.sb = sb;
        this.first = first;
        this.second = second;
    }

    public final void run() {
        this.owner.executeBatchPart(this.tasks, this.counter, this.listener, this.sb, this.first, this.second);
    }
}
