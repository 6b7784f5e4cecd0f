/*
 * Double input port with optional default and suggested bounds; write drops null and values equal
 * to the current data, so only a change is stored and marked modified.
 */
package org.welrano.decklight.ports;

/**
 * This class represents an input port that works with double data.
 */
public class InDouble extends InputPort<Double> {

    public InDouble(String name, String description) {
        super(Double.class, name, description);
    }

    public InDouble(String name, String description, double defaultValue) {
        super(Double.class, name, description, defaultValue);
    }

    /**
     * minValue and maxValue are only handed to the base port, which keeps them as hints without
     * enforcing them.
     */
    public InDouble(String name, String description, double defaultValue, double minValue, double maxValue) {
        super(Double.class, name, description, defaultValue, minValue, maxValue);
    }

    public InDouble(boolean isSpeedModifier, String name, String description, double defaultValue, double minValue, double maxValue) {
        super(isSpeedModifier, Double.class, name, description, defaultValue, minValue, maxValue);
    }
    
    @Override
    public void write(Double data) {
        // Double.equals compares bit patterns, so 0.0 and -0.0 count as a change while a repeated
        // NaN does not.
        if (data == null || data.equals(this.data)) {
            return;
        }
        super.write(data);
    }
}
