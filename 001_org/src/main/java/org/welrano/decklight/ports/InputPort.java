package org.welrano.decklight.ports;

import org.welrano.decklight.Port;

/**
 * This class is the base for all ports representing an input (and works with {@link OutputPort} to actually move data). An input
 * port can only come from a single source, but that source may have multiple targets.
 * 
 * The port can provide information about a default value used when unconnected or reset is called, as well as an optional proposed
 * minimum and maximum value to help how to render the model for this InputPort. These values are not enforced by the port.
 */
public class InputPort<E> extends Port<E> {

    private boolean isResetOnDisconnect = false;

    private boolean isSpeedModifier = false;

    private E defaultValue;

    private E minValue = null;

    private E maxValue = null;

    /*
     * We can only accept data from a single source.
     */
    private OutputPort<? extends E> source = null;

    /*
     * Set when the source has data that still needs to be fetched.
     */
    private boolean dirty = false;

    /**
     * reset() runs last so data starts at the default value just stored.
     */
    protected InputPort(boolean isSpeedModifier, Class<E> dataType, String name, String description, E defaultValue,
            boolean isResetOnDisconnect, E minValue, E maxValue) {
        super(dataType, name, description);

        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.isSpeedModifier = isSpeedModifier;
        this.isResetOnDisconnect = isResetOnDisconnect;

        reset();
    }

    public InputPort(boolean isSpeedModifier, Class<E> dataType, String name, String description, E defaultValue,
            boolean isResetOnDisconnect) {
        this(isSpeedModifier, dataType, name, description, defaultValue, isResetOnDisconnect, null, null);
    }

    public InputPort(boolean isSpeedModifier, Class<E> dataType, String name, String description, E defaultValue, E minValue,
            E maxValue) {
        this(isSpeedModifier, dataType, name, description, defaultValue, false, minValue, maxValue);
    }

    public InputPort(boolean isSpeedModifier, Class<E> dataType, String name, String description, E defaultValue) {
        this(isSpeedModifier, dataType, name, description, defaultValue, false, null, null);
    }

    public InputPort(boolean isSpeedModifier, Class<E> dataType, String name, String description) {
        this(isSpeedModifier, dataType, name, description, null, false, null, null);
    }

    public InputPort(Class<E> dataType, String name, String description, E defaultValue, boolean isResetOnDisconnect, E minValue,
            E maxValue) {
        this(false, dataType, name, description, defaultValue, isResetOnDisconnect, minValue, maxValue);
    }

    public InputPort(Class<E> dataType, String name, String description, E defaultValue, boolean isResetOnDisconnect) {
        this(false, dataType, name, description, defaultValue, isResetOnDisconnect, null, null);
    }

    public InputPort(Class<E> dataType, String name, String description, E defaultValue, E minValue, E maxValue) {
        this(false, dataType, name, description, defaultValue, false, minValue, maxValue);
    }

    public InputPort(Class<E> dataType, String name, String description, E defaultValue) {
        this(false, dataType, name, description, defaultValue, false, null, null);
    }

    public InputPort(Class<E> dataType, String name, String description) {
        this(false, dataType, name, description, null, false, null, null);
    }

    public E getDefaultValue() {
        return defaultValue;
    }

    public E getMinValue() {
        return minValue;
    }

    public E getMaxValue() {
        return maxValue;
    }

    public boolean isResetOnDisconnect() {
        return isResetOnDisconnect;
    }

    protected void setResetOnDisconnect(boolean value) {
        this.isResetOnDisconnect = value;
    }

    public boolean isSpeedModifier() {
        return isSpeedModifier;
    }

    protected void setSpeedModifier(boolean value) {
        this.isSpeedModifier = value;
    }

    public void reset() {
        data = defaultValue;
    }

    /**
     * Reconnecting detaches from the old source first; passing null disconnects, and resets data
     * only if reset-on-disconnect is set.
     */
    public void connect(OutputPort<? extends E> outputPort) {
        if (source != null) {
            source.removeTarget(this);
        }

        if (outputPort == null && isResetOnDisconnect()) {
            reset();
        }

        source = outputPort;

        if (source != null) {
            source.addTarget(this);
        }
    }

    public OutputPort<? extends E> getSource() {
        return source;
    }

    public boolean isConnected() {
        if (source != null) {
            return true;
        }
        return false;
    }

    /**
     * True only with a connected source feeding just this one target, so no other target shares
     * the data.
     */
    public boolean canProcessInPlace() {
        if (!isConnected()) {
            return false;
        }

        if (getSource().getNbTargets() <= 1) {
            return true;
        }

        return false;
    }

    /**
     * This method sets the port's data and marks it as modified.
     * 
     * @param data
     *        the data that is going to be the port's data.
     */
    public void write(E data) {
        this.data = data;
        setModified(true);
    }

    /**
     * This method call works just like {@link #read()} method, except it does not tell the data has been consumed.
     * 
     * @return the current data in this InputPort.
     */
    public E peek() {
        return data;
    }

    /**
     * This method reads the data and marks it as no longer modified.
     * 
     * @return the data cached by this InputPort.
     */
    public E read() {
        setModified(false);
        return data;
    }

    void setDirty(boolean value) {
        dirty = value;
    }

    /**
     * Pulls new data only when the source marked this port dirty; a null fetch leaves data and the
     * dirty flag unchanged, so it is retried next time.
     */
    public void readFromSource() {
        if (source == null) {
            throw new IllegalStateException("This output port is not connected to an input port");
        }

        if (dirty) {
            E data = source.fetch(this);
            if (data != null) {
                write(data);

                // Manual sources keep targets dirty so every call fetches again.
                dirty = source.isManual();
            }
        } else {
            // With nothing new, clears modified so old data is not treated as new.
            setModified(false);
        }
    }
}
