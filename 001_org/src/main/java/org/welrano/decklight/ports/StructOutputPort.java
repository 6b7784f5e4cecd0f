/*
 * Passes a cloneable value to its targets, giving each target its own copy when the port has more
 * than one target, so targets never hold the same mutable object.
 */
package org.welrano.decklight.ports;

import java.util.Map;
import java.util.WeakHashMap;

public class StructOutputPort<E extends PublicCloneable<E>>
        extends OutputPort<E> {

    /**
     * Created on the first fetch with several targets; maps each target to its private clone, and
     * its weak keys let targets that are no longer referenced drop out.
     */
    private Map<InputPort<? super E>, E> clonePool = null;

    
    public StructOutputPort(Class<E> dataType, String name,
            String description) {
        super(dataType, name, description);
    }

    @Override
    protected E fetch(InputPort<? super E> target) {
        E result = super.fetch(target);
        // With one target the value passes as is. Otherwise the first fetch for a target clones
        // it, and later fetches copy into that same clone via copyTo.
        if(getNbTargets() > 1) {
            if(clonePool == null) {
                clonePool = new WeakHashMap<InputPort<? super E>, E>();
            }
            E clone = clonePool.get(target);
            if(clone == null) {
                if(result != null) {
                    clone = result.clone();
                    clonePool.put(target, clone);
                }
            } else {
                result.copyTo(clone);
            }
            result = clone;
        }
        return result;
    }
}
