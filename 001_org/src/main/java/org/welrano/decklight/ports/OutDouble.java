package org.welrano.decklight.ports;

/**
 * This class represents an output port that works with double data.
 */
public class OutDouble extends ValueOutputPort<Double> {

    /**
     * Double output.
     */
    public OutDouble(String name, String description) {
        super(Double.class, name, description);
    }
}
