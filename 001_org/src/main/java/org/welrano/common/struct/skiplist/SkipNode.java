/*
 * Holds one node of a linked skip-list structure: each node links to its neighbours on the same
 * level (next, prev) and to a node below (down), and carries counters (width, element count,
 * coverage, source position), an item and an aggregate, all read and written through plain
 * accessors without checks. Only the level is fixed at construction; every other field starts at
 * zero or null. getCoverage is the one derived value, and dispose drops references without
 * touching the counters.
 */
package org.welrano.common.struct.skiplist;

/**
 * Plain in-memory node. Level -1 is an element node, whose coverage is its item's.
 */
class SkipNode<E> implements ISkipNode<E> {
    private final int level;
    private int width;
    private int nbElements;
    private long coverage;
    private long srcPos;
    private ISkipNode<E> next;
    private ISkipNode<E> prev;
    private ISkipNode<E> down;
    private E item;
    private E aggregate;

    public SkipNode(int level) {
        this.level = level;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getNbElements() {
        return nbElements;
    }

    public void setNbElements(int nbElements) {
        this.nbElements = nbElements;
    }

    public long getCoverage() {
        // Any negative level takes this branch, not only -1, and then the stored coverage field is
        // ignored, so setCoverage has no visible effect on element nodes.
        if (level < 0) {
            // Follows the item, so SkipList.set sees the new item's coverage right after setItem.
            if (item instanceof IHasCoverage) {
                return ((IHasCoverage) item).getCoverage();
            }
            // A null item, or one that does not implement IHasCoverage, counts as covering 1.
            return 1;
        }
        return coverage;
    }

    public void setCoverage(long coverage) {
        this.coverage = coverage;
    }

    public ISkipNode<E> getNext() {
        return next;
    }

    public void setNext(ISkipNode<E> next) {
        this.next = next;
    }

    public ISkipNode<E> getPrev() {
        return prev;
    }

    public void setPrev(ISkipNode<E> prev) {
        this.prev = prev;
    }

    public ISkipNode<E> getDown() {
        return down;
    }

    public void setDown(ISkipNode<E> down) {
        this.down = down;
    }

    public E getItem() {
        return item;
    }

    public void setItem(E item) {
        this.item = item;
    }

    public E getAggregate() {
        return aggregate;
    }

    public void setAggregate(E aggregate) {
        this.aggregate = aggregate;
    }

    public int getLevel() {
        return level;
    }

    public long getSrcPos() {
        return srcPos;
    }

    public void setSrcPos(long srcPos) {
        this.srcPos = srcPos;
    }

    public void dispose() {
        // Only references are cleared, so the node stops holding its neighbours and values; level,
        // width, counts, coverage and srcPos stay as they were.
        next = null;
        prev = null;
        down = null;
        item = null;
        aggregate = null;
    }
}
