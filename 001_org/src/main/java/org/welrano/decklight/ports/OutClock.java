package org.welrano.decklight.ports;

/**
 * This class represents an output port that works with clock data.
 */
public class OutClock extends ValueOutputPort<ClockData> {

    /**
     * Clock output.
     */
    public OutClock(String name, String description) {
        super(ClockData.class, name, description);
    }
}
