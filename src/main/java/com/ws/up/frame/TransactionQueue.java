/*
 * Runs transactions one by one on the shared serial executor. enqueue stores an accepted
 * transaction in the buffer under a lock, then posts process to the serial pool, and the
 * completion listeners run with true once process returns. TimedSerialQueue keeps one QueuedTask
 * running at a time: process only starts the next item if none is current, and each item ends
 * through finish or a 15-second timeout, which posts the next start. QueuedTask holds a link back
 * to its queue, so finish reaches the right onFinished.
 */
package com.ws.up.frame;

import com.ws.utils.BufferPool;
import com.ws.utils.ErrorCodes;
import com.ws.utils.ListenerList;
import com.ws.utils.TaskPool;

/**
 * Queue of transactions processed on a serial executor.
 */
public abstract class TransactionQueue<TRANS_TYPE> {
    /** Failure callback */
    public interface ErrorListener<TRANS_TYPE> {
        void onError(TRANS_TYPE failedTrans, int errorCode, String reason);
    }

    /** Completion callback */
    public interface CompleteListener<TRANS_TYPE> {
        void onComplete(TRANS_TYPE completedTrans, boolean success);
    }

    /** Failure callback */
    public final ListenerList<ErrorListener<TRANS_TYPE>> failureListeners = new ListenerList<>();

    /** Completion callback */
    public final ListenerList<CompleteListener<TRANS_TYPE>> successListeners = new ListenerList<>();

    @Deprecated
    public static final int ERROR_NONE = ErrorCodes.SdkCodes.TransactionCodes.ok;
    @Deprecated
    public static final int ERROR_TIMEOUT = ErrorCodes.SdkCodes.TransactionCodes.transactionTimeout;
    @Deprecated
    public static final int ERROR_CANCELLED = ErrorCodes.SdkCodes.TransactionCodes.transactionError;
    @Deprecated
    public static final int ERROR_SERVER = ErrorCodes.SdkCodes.TransactionCodes.transactionRejected;
    @Deprecated
    public static final int ERROR_TARGET_EXISTS;

    static {
        ERROR_TARGET_EXISTS = ErrorCodes.SdkCodes.TransactionCodes.transactionTargetExists;
    }

    /** The transaction queue. */
    protected BufferPool<TRANS_TYPE> queue = new BufferPool<>();

    /**
     * @param trans new transaction.
     * @return whether the transaction was queued.
     */
    public boolean enqueue(TRANS_TYPE trans) {
        // Null or rejected transactions, and a failed buffer push, return false and post nothing.
        if (trans != null && canEnqueue(trans)) {
            boolean ret;
            synchronized (queue) {
                ret = queue.push(trans);
            }
            if (ret) {
                TaskPool.getSerialPool().post(() -> {
                    process(trans);
                    successListeners.forEach(listener -> {
                        listener.onComplete(trans, true);
                    } );
                } );
            }
            return ret;
        } else {
            return false;
        }
    }

    /**
     * @param trans new transaction.
     * @return false to discard the trans.
     */
    protected synchronized boolean canEnqueue(TRANS_TYPE trans) {
        return true;
    }

    /**
     * Executed in a serial executor.
     * @param trans the transaction.
     */
    protected abstract void process(TRANS_TYPE trans);

    /**
     * <p>Timed queue, no concurrent executor.</p>
     */
    public static class TimedSerialQueue<TRANS extends QueuedTask> extends TransactionQueue<TRANS> {
        private TRANS current = null;

        /**
         * Returns at once while an item is running, so extra process calls add nothing; the
         * finished item's onFinished posts the next start.
         */
        synchronized void startNext() {
            if (current != null) {return;}

            current = queue.pop();
            if (current != null) {
                // The timeout is scheduled before isReady so the item can still be ended if it
                // never calls finish; the return value of isReady is not used.
                final TRANS timedItem = current;
                TaskPool.getParallelPool().postDelayed(() -> onFinished(timedItem, ERROR_TIMEOUT, "Timeout"), 15000L);
                current.setOwner(this);
                current.isReady();
            }
        }

        @Override
        protected void process(TRANS item) {
            startNext();
        }

        synchronized void onFinished(QueuedTask item, int errCode, String reason) {
            // A finish from an item that is no longer current, such as one that already timed out,
            // is ignored.
            if (current != item) {return;}
            current = null;
            // Posted instead of called directly, so the next item starts on the serial executor
            // outside this lock.
            TaskPool.getSerialPool().post(this::startNext);
        }
    }

    /** Common timed queue item. */
    public abstract static class QueuedTask extends TransRecord {
        TimedSerialQueue<? extends QueuedTask> owner;

        public abstract boolean isReady();

        /**
         * Clearing owner makes any second finish call do nothing.
         */
        protected void finish(int errCode, String reason) {
            if (owner != null) {owner.onFinished(this, errCode, reason);}
            owner = null;
        }

        protected void setOwner(TimedSerialQueue<? extends QueuedTask> queue) {
            owner = queue;
        }
    }
}
