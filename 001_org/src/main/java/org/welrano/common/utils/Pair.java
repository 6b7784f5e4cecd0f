/*
 * Holds two values, either possibly null, and defines equality and hashing on both values through
 * the null-safe helpers in Utils, so pairs can serve as map or set keys.
 */
package org.welrano.common.utils;

/**
 * Two values, compared by value.
 */
public class Pair<A, B> {

    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        // The type arguments are erased, so a Pair<String, Integer> equals a Pair<Object, Object>
        // holding equal values.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Utils.eq(first, other.first) && Utils.eq(second, other.second);
    }

    @Override
    public int hashCode() {
        // For example, hashes 1 and 2 give 1 * 31 + 2 = 33.
        return Utils.hashCode(first) * 31 + Utils.hashCode(second);
    }
}
