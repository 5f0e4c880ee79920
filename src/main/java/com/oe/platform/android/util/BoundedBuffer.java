/*
 * Keeps at most capacity items in insertion order and evicts the oldest when full; get, add,
 * isEmpty and size synchronize on the buffer.
 */
package com.oe.platform.android.util;

import java.util.ArrayList;

/** 线程安全的固定容量缓冲区 */
public class BoundedBuffer<E> {
    private ArrayList<E> items;
    private int capacity;

    public BoundedBuffer(int capacity) {
        items = new ArrayList<>(capacity);
        this.capacity = capacity;
    }

    public synchronized E get(int position) {
        return items.get(position);
    }

    /**
     * When full, index 0 is removed and returned, otherwise null; capacity 2 holding [a, b]
     * becomes [b, c] after adding c, returning a.
     */
    public synchronized E add(E newItem) {
        E ret = null;
        if (items.size() == capacity)
            ret = items.remove(0);
        items.add(newItem);
        return ret;
    }

    public synchronized boolean isEmpty() {
        return items.size() == 0;
    }

    public synchronized int size() {
        return items.size();
    }

    @Override
    public synchronized String toString() {
        return items.toString();
    }
}
