/*
 * Holds a long value behind a spin lock on an AtomicBoolean and lets a subclass veto each step of
 * plus or minus one through tryApply. Each increment or decrement that tryApply allows notifies the
 * listeners after the lock is released. The listeners get the value set under the lock and the value
 * one step away from it.
 */
package com.ws.utils;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Counter
{
    public final ListenerList<ValueListener> listeners = new ListenerList<>();
    private long value = 0;
    /**
     * True while some thread holds the spin lock; every read or write of value happens between a
     * successful compareAndSet and set(false).
     */
    private AtomicBoolean locked = new AtomicBoolean(false);

    public Counter(final long value)
    {
        this.value = value;
    }

    // Decides whether the current value may change by delta (1 or -1)
    protected abstract boolean tryApply(final long current, final long delta);

    public final void acquire()
    {
        this.increment();
    }

    public void increment()
    {
        // spin until the lock is taken
        while (!this.locked.compareAndSet(false, true));

        boolean applied = false;
        long newValue = 0L;
        try
        {
            // tryApply runs inside the lock, so it sees a value that no other thread can change
            // until the finally block releases it.
            applied = this.tryApply(this.value, 1L);
            if (applied) this.value++;
            newValue = this.value;
        }
        finally
        {
            this.locked.set(false);
        }

        // Listeners get the value set under the lock and that value minus one, for example (5, 4)
        // after 4 becomes 5; this call runs outside the lock.
        if (applied) this.notifyListeners(newValue, newValue - 1);
    }

    protected void notifyListeners(final long newValue, final long oldValue)
    {
        this.listeners.dispatch(new ListenerList.Action<ValueListener>()
        {
            @Override
            public void run(final ValueListener listener)
            {
                listener.onChange(newValue, oldValue);
            }
        });
    }

    public final long getValue()
    {
        while (!this.locked.compareAndSet(false, true));

        final long result = this.value;

        this.locked.set(false);

        return result;
    }

    public final void release()
    {
        this.decrement();
    }

    public void decrement()
    {
        while (!this.locked.compareAndSet(false, true));

        boolean applied = false;
        long newValue = 0L;
        try
        {
            applied = this.tryApply(this.value, -1L);
            if (applied) this.value--;
            newValue = this.value;
        }
        finally
        {
            this.locked.set(false);
        }

        if (applied) this.notifyListeners(newValue, newValue + 1);
    }

    public static class ValueListener
    {
        public void onChange(final long newValue, final long oldValue)
        {
        }
    }
}
