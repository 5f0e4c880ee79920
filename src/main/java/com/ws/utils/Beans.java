/*
 * Base of beans that copy themselves: clone returns a field-by-field copy of the subclass's type
 * without a checked exception; subclasses deepen it where they hold mutable members.
 */
package com.ws.utils;

public class Beans {
    public static class CopyableBean<T> implements Cloneable {
        @Override
        @SuppressWarnings("unchecked")
        public T clone() {
            try {
                return (T) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
