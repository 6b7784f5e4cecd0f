package org.welrano.decklight.ports;

/**
 * This class represents an output port that works with integers.
 */
public class OutInt extends ValueOutputPort<Integer> {

    /**
     * Integer output.
     */
    public OutInt(String name, String description) {
        super(Integer.class, name, description);
    }
}
