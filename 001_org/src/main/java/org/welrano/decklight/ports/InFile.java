package org.welrano.decklight.ports;

import java.net.URL;

/**
 * This class represents an input port that works with URL data.
 */
public class InFile extends InputPort<URL> {

    /**
     * Built as a speed modifier, with no default.
     */
    public InFile(String name, String description) {
        super(true, URL.class, name, description);
    }
}
