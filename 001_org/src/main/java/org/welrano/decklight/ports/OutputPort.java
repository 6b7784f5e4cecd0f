package org.welrano.decklight.ports;

import java.util.ArrayList;
import java.util.List;

import org.welrano.decklight.Port;

/**
 * An output port can have multiple target ports connected (possibly none) to it. The output port marks each target input port as
 * dirty when its data is modified, and the targets then request the data using the {@link #fetch(InputPort)} method.
 * 
 * Ports have a generic data type (see implementors) in order to make sure that compatible output and input ports connect.
 */
public abstract class OutputPort<E> extends Port<E> {

    private boolean isReady = true;

    private List<InputPort<? super E>> targets = new ArrayList<InputPort<? super E>>(4);

    protected OutputPort(Class<E> dataType, String name, String description) {
        super(dataType, name, description);
    }

    public void setReady(boolean value) {
        this.isReady = value;
    }

    /**
     * This method tells if this OutputPort is ready.
     * 
     * @return <code>true</code> if this OutputPort is ready, or <code>false</code> otherwise.
     */
    public boolean isReady() {
        return isReady;
    }

    /**
     * This method returns the current data without going through {@link #fetch(InputPort)}.
     * 
     * @return the current data in this OutputPort.
     */
    public E get() {
        return data;
    }

    /**
     * This methods tells if targets have to keep fetching the data after having read it once.
     * 
     * @return <code>true</code> if targets stay dirty after a fetch, or <code>false</code> otherwise.
     */
    public boolean isManual() {
        return false;
    }

    /**
     * This method can be overridden by sub-classes to execute operations used to actually fetch the data.
     * 
     * @param target
     *        the target that asked for the data to be pulled from the source.
     * @return the data cached by this OutputPort.
     */
    protected E fetch(InputPort<? super E> target) {
        return data;
    }

    /**
     * Adding any target marks every target dirty, not just the new one, so all fetch again.
     */
    void addTarget(InputPort<? super E> target) {
        targets.add(target);
        for (InputPort<? super E> target0 : targets) {
            target0.setDirty(true);
        }
    }

    /**
     * Removing a target likewise marks all remaining targets dirty.
     */
    void removeTarget(InputPort<? super E> target) {
        targets.remove(target);
        for (InputPort<? super E> target0 : targets) {
            target0.setDirty(true);
        }
    }

    int getNbTargets() {
        return targets.size();
    }

    @Override
    public void setModified(boolean value) {
        super.setModified(value);

        // Only setting modified to true notifies targets; clearing it does not.
        if (value) {
            for (InputPort<? super E> target : targets) {
                target.setDirty(true);
            }
        }
    }
}
