/*
 * Base record for transactions, storing its creation time, a timeout and an id. Ids come from a
 * shared atomic counter, so ids given out at the same time stay distinct.
 */
package com.ws.up.frame;

import com.ws.utils.Persistable;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for all transaction record.
 */
public class TransRecord implements Persistable {
    /** The occurrence UTC-milliseconds. The occurrence time of this transaction. */
    public long occurTime;
    /** Timeout of the transaction (0 by default). */
    public long timeoutMillis;
    /** Create time. */
    public long createTime;

    /** Id of the transaction, taken from a counter. */
    public long transId;
    /**
     * Starts at a random value below half of Integer.MAX_VALUE and rises by one per record.
     */
    private static AtomicInteger idCounter = new AtomicInteger((int)(Math.random() * Integer.MAX_VALUE / 2));

    public TransRecord() {
        timeoutMillis = 0;
        // createTime and occurTime start equal; only occurTime is described as when the
        // transaction happened.
        occurTime = System.currentTimeMillis();
        createTime = occurTime;
        transId = nextId();
    }

    public static int nextId() {
        // Returns the value before the increment, so the first id equals the random start.
        return idCounter.getAndAdd(1);
    }

    public String describe() {
        return "occurUtc:" + occurTime + ", timeout:" + timeoutMillis + ", createUTC:" + createTime +
                ", transId:" + transId;
    }

    @Override
    public String toString() {
        return "{" +
                describe() +
                '}';
    }
}
