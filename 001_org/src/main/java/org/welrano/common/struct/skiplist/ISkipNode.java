/*
 * Declares a skip-list node: links to the next, previous and lower nodes, an item or aggregate, a
 * level, and width, element count and coverage values, plus a cached start position.
 */
package org.welrano.common.struct.skiplist;

import org.welrano.common.utils.IDisposable;

public interface ISkipNode<E> extends IHasCoverage, IDisposable {
    public int getWidth();

    public void setWidth(int width);

    public int getNbElements();

    public void setNbElements(int nbElements);

    public long getCoverage();

    public void setCoverage(long coverage);

    public ISkipNode<E> getNext();

    public void setNext(ISkipNode<E> next);

    public ISkipNode<E> getPrev();

    public void setPrev(ISkipNode<E> prev);

    public ISkipNode<E> getDown();

    public void setDown(ISkipNode<E> down);

    public E getItem();

    public void setItem(E item);

    public E getAggregate();

    public void setAggregate(E aggregate);

    public int getLevel();

    /**
     * Position of the node's first element, set when a search passes the node.
     */
    public long getSrcPos();

    /**
     * SkipList writes this directly when it knows the position, such as 0 for the first node or a
     * predecessor's position plus its coverage.
     */
    public void setSrcPos(long srcPos);

    public void dispose();
}
