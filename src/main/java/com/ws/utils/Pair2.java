/*
 * An immutable pair, equal to another pair with equal members; usable as a map key. The members
 * are readable as first/second or as a/b.
 */
package com.ws.utils;

import java.util.Objects;

public class Pair2<A, B> {
    public final A first, a;
    public final B second, b;

    public Pair2(A first, B second) {
        this.first = this.a = first;
        this.second = this.b = second;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pair2 && Objects.equals(first, ((Pair2<?, ?>) o).first) && Objects.equals(second, ((Pair2<?, ?>) o).second);
    }

    @Override
    public int hashCode() { return Objects.hash(first, second); }

    @Override
    public String toString() { return "(" + first + ", " + second + ")"; }
}
