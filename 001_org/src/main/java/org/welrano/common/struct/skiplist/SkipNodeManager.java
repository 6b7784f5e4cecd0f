package org.welrano.common.struct.skiplist;

import java.util.List;

/**
 * Creates the nodes of a skip list and keeps its entry points: the head node of each level and the
 * first and last element nodes.
 */
public interface SkipNodeManager<E> {
    /**
     * @param level the node's level, -1 for an element node.
     */
    public ISkipNode<E> newNode(int level);

    /**
     * The head node of each level, index = level.
     */
    public List<ISkipNode<E>> headList();

    /**
     * The first element node (level -1), not a head node.
     */
    public ISkipNode<E> getFirst();

    public void setFirst(ISkipNode<E> first);

    /**
     * The last element node (level -1).
     */
    public ISkipNode<E> getLast();

    public void setLast(ISkipNode<E> last);
}
