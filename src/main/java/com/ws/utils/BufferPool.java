/*
 * A bounded FIFO buffer shared between threads. All access to the list goes through one lock, push
 * evicts the oldest items to make room, and pop hands items out oldest first. Listener callbacks
 * are queued on TaskPool's serial pool after the lock is released, so they run later, on another
 * thread than the push that caused them, and push returns without waiting for them.
 */
package com.ws.utils;

import com.ws.utils.logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BufferPool<BufType> {
    public static class BufferPoolListener<BufType> {
        public void onItemEvicted(BufType item) {

        }

        public void onItemPushed(BufType item) {
            throw null;
        }
    }

    public static final String TAG = "q0";

    private int maxSize;
    private ArrayList<BufType> buffer;
    private Object lock;
    public final ListenerList<BufferPoolListener<BufType>> listeners;

    public BufferPool() {
        this(32);
    }

    /**
     * A maxSize below 1 is rejected, so push can always keep at least the newly added item.
     */
    public BufferPool(int maxSize) {
        this.maxSize = 32;
        this.buffer = new ArrayList<>();
        this.lock = new Object();
        this.listeners = new ListenerList<BufferPoolListener<BufType>>();
        if(maxSize < 1) {
            throw new IllegalStateException("BufferPool must init with maxSize >= 1!");
        } else {
            this.maxSize = maxSize;
        }
    }

    /**
     * Also drops every listener, so a cleared pool notifies no one until listeners are added
     * again.
     */
    public void clear() {
        synchronized(this.lock) {
            this.buffer.clear();
        }
        this.listeners.clear();
    }

    public boolean push(final BufType data) {
        final UnsignedConversions.ObjectRef evicted = new UnsignedConversions.ObjectRef<>(null);
        final AtomicBoolean added = new AtomicBoolean(false);

        synchronized(this.lock) {
            // When the buffer is full, entries are removed from the front until there is room.
            // With maxSize 2 and buffer [a, b], push(c) removes a and leaves [b, c].
            while(this.buffer.size() >= this.maxSize) {
                evicted.value = new ArrayList();
                ((List)evicted.value).add(this.buffer.remove(0));
            }

            if(this.buffer.size() < this.maxSize && this.buffer.add(data)) {
                added.set(true);
            }
        }

        // Listeners are notified on the serial pool, outside the lock.
        TaskPool.getSerialPool().post(new Runnable() {
            public void run() {
                // Evicted items are passed to each listener's onItemEvicted. The pushed item goes to
                // onItemPushed when it was added, and only a failed add is logged.
                if(evicted.value != null) {
                    Iterator iterator = ((List)evicted.value).iterator();

                    while(iterator.hasNext()) {
                        final BufType t = (BufType) iterator.next();
                        BufferPool.this.listeners.dispatch(new ListenerList.Action<BufferPool.BufferPoolListener<BufType>>() {
                            public void run(BufferPool.BufferPoolListener<BufType> target) {
                                target.onItemEvicted(t);
                            }
                        });
                    }
                }

                if (added.get()) {
                    BufferPool.this.listeners.dispatch(new ListenerList.Action<BufferPool.BufferPoolListener<BufType>>() {
                        public void run(BufferPool.BufferPoolListener<BufType> target) {
                            target.onItemPushed(data);
                        }
                    });
                } else {
                    Logger.error(BufferPool.TAG, (new StringBuilder()).append("Push buffer failed and rejected: ").append(data).toString());
                }

            }
        });
        // added was set under the lock, so this reads the add result without waiting for the posted
        // notifications.
        return added.get();
    }

    public BufType pop() {
        synchronized(this.lock) {
            // Returns the oldest item first; an empty pool yields null rather than throwing.
            return this.buffer.isEmpty()?null:this.buffer.remove(0);
        }
    }

    public BufType poll() {
        return pop();
    }

    public boolean remove(BufType t) {
        synchronized(this.lock) {
            // Removes the first element equal to t by equals, even one that is not at the front.
            return this.buffer.remove(t);
        }
    }

    public int size() {
        synchronized(this.lock) {
            return this.buffer.size();
        }
    }
}
