/*
 * A Runnable that captures the arguments for one batch part and, when run, passes them unchanged
 * to owner.executeBatchPart, so that part can run on another thread. The list, counter and
 * StringBuilder are the caller's own objects, held by reference, so every task built from them
 * works on the same shared state.
 */
package com.ws.utils;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class BatchPartTask implements Runnable {
    private final OrmManager owner;
    private final List models;
    private final AtomicInteger counter;
    private final OrmManager.EntityMapper.ColumnBuilder columns;
    private final StringBuilder sqlPrefix;
    private final String sqlSuffix;
    private final String tableName;

    public BatchPartTask(OrmManager owner, List models, AtomicInteger counter, OrmManager.EntityMapper.ColumnBuilder columns, StringBuilder sqlPrefix, String sqlSuffix, String tableName) {
        this.owner = owner;
        this.models = models;
        this.counter = counter;
        this.columns = columns;
        this.sqlPrefix = sqlPrefix;
        this.sqlSuffix = sqlSuffix;
        this.tableName = tableName;
    }

    public final void run() {
        this.owner.executeBatchPart(this.models, this.counter, this.columns, this.sqlPrefix, this.sqlSuffix, this.tableName);
    }
}
