/*
 * An immutable key of three values, equal to another with equal values; used as a cache key.
 */
package com.ws.utils;

import java.util.Objects;

public class TripleKey<A, B, C> {
    public final A a;
    public final B b;
    public final C c;

    public TripleKey(A a, B b, C c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TripleKey)) return false;
        TripleKey<?, ?, ?> k = (TripleKey<?, ?, ?>) o;
        return Objects.equals(a, k.a) && Objects.equals(b, k.b) && Objects.equals(c, k.c);
    }

    @Override
    public int hashCode() { return Objects.hash(a, b, c); }

    @Override
    public String toString() { return "(" + a + ", " + b + ", " + c + ")"; }
}
