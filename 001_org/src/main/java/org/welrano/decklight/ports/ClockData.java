package org.welrano.decklight.ports;

/**
 * Immutable clock sample passed between clock ports.
 */
public class ClockData {

    /**
     * This is the time, expressed in a floating point format for subsecond precision. E.g.: <code>1.15</code>.
     */
    public final double time;

    /**
     * This allows the clock to export its own speed, having the speed modifiers applied.
     */
    public final double speed;

    /**
     * Both values are stored as given, unchecked.
     */
    public ClockData(double time, double speed) {
        this.time = time;
        this.speed = speed;
    }
}
