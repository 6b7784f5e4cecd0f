package org.welrano.common.struct.skiplist;

import java.util.List;

/**
 * Combines the items (or the aggregates) below a skip node into the node's aggregate.
 */
public interface IAggregator<E> {
    /**
     * children follow list order. They are the items under a level-0 node, and the aggregates of
     * the nodes below at higher levels.
     */
    public E aggregate(List<E> children);
}
