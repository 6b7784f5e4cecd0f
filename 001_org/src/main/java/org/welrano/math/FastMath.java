package org.welrano.math;

/**
 * Angle helpers.
 */
public class FastMath {

    private static final double TWO_PI = 2.0 * Math.PI;

    /**
     * Brings an angle back into [-pi, pi), keeping its sine and cosine.
     */
    public static double wrap(double angle) {
        // E.g. 3pi/2 gives -pi/2, and pi gives -pi.
        return angle - TWO_PI * Math.floor((angle + Math.PI) / TWO_PI);
    }

}
