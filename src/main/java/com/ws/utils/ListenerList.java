/*
 * A thread-safe list of listeners. Adding a listener twice or adding null does nothing. The
 * dispatch methods (also named forEach, broadcast and forEachListener) run an action on each
 * listener on the calling thread, over a snapshot, so listeners may add or remove themselves
 * meanwhile; an action that throws is logged and the others still run.
 */
package com.ws.utils;

import com.ws.utils.logging.Logger;

import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerList<T> {
    private static final String TAG = "ListenerList";

    /** What to do with one listener. */
    public interface Action<T> {
        void run(T listener);
    }

    private final CopyOnWriteArrayList<T> listeners = new CopyOnWriteArrayList<>();

    public void add(T listener) {
        if (listener != null) listeners.addIfAbsent(listener);
    }

    public void addListener(T listener) { add(listener); }

    public void register(T listener) { add(listener); }

    public void remove(T listener) { listeners.remove(listener); }

    public void unregister(T listener) { remove(listener); }

    public void clear() { listeners.clear(); }

    public int size() { return listeners.size(); }

    public void dispatch(Action<? super T> action) {
        for (T listener : listeners) {
            try {
                action.run(listener);
            } catch (RuntimeException e) {
                Logger.errorWithThrowable(TAG, "Listener failed: " + listener, e);
            }
        }
    }

    public void forEach(Action<? super T> action) { dispatch(action); }
    public void broadcast(Action<? super T> action) { dispatch(action); }
    public void forEachListener(Action<? super T> action) { dispatch(action); }
}
