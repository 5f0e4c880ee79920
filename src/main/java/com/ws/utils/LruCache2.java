/*
 * A thread-safe map of at most maxSize entries that drops the least recently used one first
 * (android.util.LruCache counting one per entry).
 */
package com.ws.utils;

import android.util.LruCache;

public class LruCache2<K, V> extends LruCache<K, V> {
    public LruCache2(int maxSize) {
        super(maxSize);
    }
}
