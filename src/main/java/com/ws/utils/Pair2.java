/*
 * A pair of values, equal to another pair with equal members; usable as a map key while its
 * members stay unchanged.
 */
package com.ws.utils;

import java.util.Objects;

public class Pair2<A, B> {
    public A first;
    public B second;

    public Pair2(A first, B second) {
        this.first = first;
        this.second = second;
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
