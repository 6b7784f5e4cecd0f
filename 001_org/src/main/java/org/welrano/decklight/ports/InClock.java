package org.welrano.decklight.ports;

/**
 * This class represents an input port that works with clock data.
 */
public class InClock extends InputPort<ClockData> {

    /**
     * No default value, so data starts as null until written.
     */
    public InClock(String name, String description) {
        super(ClockData.class, name, description);
    }
}
