/*
 * Integer input port with optional default and suggested bounds; write drops null and values equal
 * to the current data, so only a change reaches the base write and marks the port modified.
 */
package org.welrano.decklight.ports;

/**
 * This class represents an input port that works with integers.
 */
public class InInt extends InputPort<Integer> {

    public InInt(String name, String description) {
        super(Integer.class, name, description);
    }

    /**
     * The bounds are stored by the base port as hints and not enforced.
     */
    public InInt(String name, String description, int defaultValue, int minValue, int maxValue) {
        super(Integer.class, name, description, defaultValue, minValue, maxValue);
    }

    public InInt(boolean isSpeedModifier, String name, String description, int defaultValue, int minValue, int maxValue) {
        super(isSpeedModifier, Integer.class, name, description, defaultValue, minValue, maxValue);
    }
    
    @Override
    public void write(Integer data) {
        if (data == null || data.equals(this.data)) {
            return;
        }
        super.write(data);
    }
}
