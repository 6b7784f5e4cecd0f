package org.welrano.decklight.ports;

/**
 * This class represents an input port that works with string data.
 */
public class InText extends InputPort<String> {

    /**
     * No default, so data starts as null.
     */
    public InText(String name, String description) {
        super(String.class, name, description);
    }

    /**
     * Unlike the boolean and number ports, writes are not filtered, so equal values still mark it
     * modified.
     */
    public InText(String name, String description, String defaultValue) {
        super(String.class, name, description, defaultValue);
    }
}
