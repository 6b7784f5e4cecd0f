package org.welrano.decklight.ports;

/**
 * This class represents an output port that works with boolean data.
 */
public class OutBoolean extends ValueOutputPort<Boolean> {

    /**
     * Boolean output.
     */
    public OutBoolean(String name, String description) {
        super(Boolean.class, name, description);
    }
}
