/*
 * Boolean input port whose write ignores null and unchanged values, so only a real change replaces
 * the data and marks the port modified.
 */
package org.welrano.decklight.ports;

/**
 * This class represents an input port that works with boolean data.
 */
public class InBoolean extends InputPort<Boolean> {

    public InBoolean(String name, String description, boolean defaultValue) {
        super(Boolean.class, name, description, defaultValue);
    }

    public InBoolean(boolean isSpeedModifier, String name, String description, boolean defaultValue) {
        super(isSpeedModifier, Boolean.class, name, description, defaultValue);
    }
    
    @Override
    public void write(Boolean data) {
        if (data == null || data.equals(this.data)) {
            return;
        }
        super.write(data);
    }
}
