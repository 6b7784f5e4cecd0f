package org.welrano.common.utils;

import java.util.Arrays;

/**
 * A map key made of several values, any of which may be null.
 */
public class MultiKey {

    private final Object[] keys;

    public MultiKey(Object... keys) {
        // The array is kept as passed, so changing it after use as a map key changes the hash.
        this.keys = keys;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MultiKey && Arrays.equals(keys, ((MultiKey) o).keys);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }
}
