package org.welrano.decklight.ports;

import java.net.URL;

/**
 * This class represent an output port that works with URL data.
 */
public class OutFile extends ValueOutputPort<URL> {

    /**
     * URL output.
     */
    public OutFile(String name, String description) {
        super(URL.class, name, description);
    }
}
