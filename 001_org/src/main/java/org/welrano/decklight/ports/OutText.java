package org.welrano.decklight.ports;

/**
 * This class represents an output port that works with string data.
 */
public class OutText extends ValueOutputPort<String> {

    /**
     * String output.
     */
    public OutText(String name, String description) {
        super(String.class, name, description);
    }
}
