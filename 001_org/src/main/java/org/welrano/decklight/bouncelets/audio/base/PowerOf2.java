package org.welrano.decklight.bouncelets.audio.base;

/**
 * Block sizes from 2^0 to 2^19, where a constant's ordinal is its exponent. intValue() and
 * getLog2() derive from the ordinal, so the constants must stay in ascending order.
 */
public enum PowerOf2 {
    p1, p2, p4, p8, p16, p32, p64, p128, p256, p512, p1024, p2048, p4096, p8192, p16384, p32768, p65536, p131072, p262144, p524288;

    private static final int FIRST_POWER = 0;

    @Override
    public String toString() {
        return Integer.toString(intValue());
    }

    public int intValue() {
        // Shift by the ordinal: p1024 has ordinal 10, so 1 << 10 gives 1024.
        return 1 << (ordinal() + FIRST_POWER);
    }

    public int getLog2() {
        return (ordinal() + FIRST_POWER);
    }

    public static PowerOf2 fromPowerOf2(int powerOfTwo) {
        int index = powerOfTwo - FIRST_POWER;
        PowerOf2[] values = PowerOf2.class.getEnumConstants();
        // Accepts exponents 0 to 19; anything else throws.
        if (index < 0 || index >= values.length)
            throw new IllegalArgumentException("Buffer size out of range: 2^" + powerOfTwo);
        return values[index];
    }

    public static PowerOf2 fromInt(int value) {
        // A power of two has a single bit set, so 1024 & 1023 is 0, while 1000 & 999 is not 0 and
        // throws.
        if ((value & (value - 1)) != 0) // Bitwise and, non-zero if not a power of two
            throw new IllegalArgumentException("Not a power of 2: " + value);
        return fromPowerOf2(AudioMath.log2(value));
    }

    public static PowerOf2 minValue() {
        return PowerOf2.class.getEnumConstants()[0];
    }

    public static PowerOf2 maxValue() {
        PowerOf2[] values = PowerOf2.class.getEnumConstants();
        return values[values.length - 1];
    }

}
