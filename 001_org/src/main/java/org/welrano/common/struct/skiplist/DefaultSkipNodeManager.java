/*
 * Holds the level head nodes and the first and last element nodes of a skip list, and creates
 * plain nodes on request. Reading a head through the list's get, or reading the first node, resets
 * that node's source position to 0, since nothing comes before it.
 */
package org.welrano.common.struct.skiplist;

import java.util.ArrayList;
import java.util.List;

class DefaultSkipNodeManager<E> implements SkipNodeManager<E> {
    private final List<ISkipNode<E>> skipHeads = new ArrayList<ISkipNode<E>>() {
        public ISkipNode<E> get(int index) {
            ISkipNode<E> result = super.get(index);
            result.setSrcPos(0);
            return result;
        };
    };
    private ISkipNode<E> first = null;
    private ISkipNode<E> last = null;

    @Override
    public ISkipNode<E> newNode(int level) {
        return new SkipNode<E>(level);
    }

    @Override
    public List<ISkipNode<E>> headList() {
        return skipHeads;
    }

    @Override
    public ISkipNode<E> getFirst() {
        if (first != null) {
            first.setSrcPos(0);
        }
        return first;
    }

    @Override
    public void setFirst(ISkipNode<E> first) {
        this.first = first;
    }

    @Override
    public ISkipNode<E> getLast() {
        // Unlike getFirst, this leaves srcPos as it is; SkipList computes the last node's position
        // from the total coverage.
        return last;
    }

    @Override
    public void setLast(ISkipNode<E> last) {
        this.last = last;
    }
}
