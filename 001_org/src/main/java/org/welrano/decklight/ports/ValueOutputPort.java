/*
 * Holds the last written value; each write replaces it and flags the port modified, and subclasses
 * call this before their own steps.
 */
package org.welrano.decklight.ports;

public class ValueOutputPort<E> extends OutputPort<E> {

    public ValueOutputPort(Class<E> dataType, String name, String description) {
        super(dataType, name, description);
    }

    public void write(E data) {
        assert getDataType().isInstance(data);
        this.data = data;
        setModified(true);
    }
}
