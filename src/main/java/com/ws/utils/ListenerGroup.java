/*
 * A ListenerList whose events are handed over as Dispatcher objects, each naming the callback to
 * run on every listener of the group. A Dispatcher is itself the list's Action, so a lambda given
 * to dispatch has one meaning. The group starts with the listener it is given.
 */
package com.ws.utils;

public class ListenerGroup<T> extends ListenerList<T> {
    public ListenerGroup(T first) {
        add(first);
    }

    public interface Dispatcher<T> extends Action<T> {
        void dispatch(T listener);

        @Override
        default void run(T listener) { dispatch(listener); }
    }
}
