/*
 * Runnable base whose identity is its taskId: two instances of the same concrete class with equal
 * ids are equal and hash alike, whatever their run does.
 */
package com.oe.platform.android.support;

public abstract class IdRunnable implements Runnable{

    public final long taskId;

    public IdRunnable(long taskId) {
        this.taskId = taskId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        IdRunnable idRunnable = (IdRunnable) o;
        return taskId == idRunnable.taskId;
    }

    @Override
    public int hashCode() {
        return (int) (taskId ^ (taskId >>> 32));
    }
}
