/*
 * Presents one level of a SkipListStruct as a List: each index names a node of that level, and get
 * returns that node's aggregate.
 */
package org.welrano.common.struct.skiplist;

import java.util.AbstractList;

/**
 * Read-only list of the aggregates of the nodes of one level, computed as they are read.
 */
public class SkipListAggregateView<E> extends AbstractList<E> {
    private final SkipListStruct<E> struct;
    private final int level;

    SkipListAggregateView(SkipListStruct<E> struct, int level) {
        this.struct = struct;
        this.level = level;
    }

    @Override
    public E get(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
        }
        // Walks from the level's head, so get takes index steps; ensureAggregate then computes and
        // stores any missing aggregate before it is read.
        ISkipNode<E> node = struct.getHead(level);
        for (int i = 0; i < index; i++) {
            node = node.getNext();
        }
        struct.ensureAggregate(node);
        return node.getAggregate();
    }

    @Override
    public int size() {
        return struct.getLevelSize(level);
    }
}
