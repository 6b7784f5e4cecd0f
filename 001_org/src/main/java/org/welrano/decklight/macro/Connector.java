/*
 * Links an output port to an input accepting its value type or a supertype.
 */
package org.welrano.decklight.macro;

import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

public interface Connector {
    <E> void connect(OutputPort<? extends E> from, InputPort<E> to);
}
