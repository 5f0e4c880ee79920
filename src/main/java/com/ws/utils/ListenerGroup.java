/*
 * A ListenerList whose events are handed over as Dispatcher objects, each naming the callback to
 * run on every listener of the group.
 */
package com.ws.utils;

public class ListenerGroup<T> extends ListenerList<T> {
    public interface Dispatcher<T> {
        void dispatch(T listener);
    }

    public void dispatch(Dispatcher<? super T> dispatcher) {
        dispatch((Action<T>) dispatcher::dispatch);
    }
}
