/*
 * Presents a skip list as a java.util.List, with elements in element nodes and upper levels kept
 * by SkipListStruct, while a SkipNodeManager holds the first, last and head nodes. Index lookups
 * go through a one-entry cache of the last index and node, so consecutive get calls follow one
 * link instead of searching; add and remove clear that cache. Elements that implement IHasCoverage
 * weigh their coverage and others weigh 1, which lets positions map to nodes and indexes. An
 * optional IAggregator gives upper nodes aggregates, which set clears along its search path.
 */
package org.welrano.common.struct.skiplist;

import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

import org.welrano.common.utils.IDisposable;
import org.welrano.common.utils.Pair;
import org.welrano.common.utils.Utils;

public class SkipList<E> extends AbstractList<E> implements RandomAccess, IDisposable {

    private final SkipListStruct<E> struct;
    private final SkipNodeManager<E> manager;

    /**
     * Integer.MIN_VALUE marks an empty cache: it is negative and MIN_VALUE - 1 wraps to
     * Integer.MAX_VALUE, so none of the neighbour tests match a usable index.
     */
    private int lastIndex = Integer.MIN_VALUE;
    private ISkipNode<E> lastNode;

    public SkipList() {
        this(6);
    }

    public SkipList(int minSkipFactor) {
        struct = new SkipListStruct<E>(minSkipFactor);
        manager = struct.getManager();
    }

    public SkipList(int minSkipFactor, SkipNodeManager<E> manager) {
        struct = new SkipListStruct<E>(minSkipFactor, manager);
        this.manager = manager;
    }

    public SkipList(int minSkipFactor, SkipNodeManager<E> manager, IAggregator<E> aggregator) {
        this(minSkipFactor, manager);
        struct.setAggregator(aggregator);
    }

    public SkipList(int minSkipFactor, IAggregator<E> aggregator) {
        this(minSkipFactor);
        struct.setAggregator(aggregator);
    }

    private void clearCache() {
        lastIndex = Integer.MIN_VALUE;
        lastNode = null;
    }

    /**
     * A repeated or neighbouring index is resolved by one link from the cached node, the two ends
     * come from the manager, and only other indexes need a full search; after get(4), get(5) is
     * lastNode.getNext().
     */
    private ISkipNode<E> indexToNode(int index) {
        ISkipNode<E> node;

        if (index == lastIndex) {
            node = lastNode;
        } else if (index == lastIndex + 1) {
            node = lastNode.getNext();
        } else if (index == lastIndex - 1) {
            node = lastNode.getPrev();
        } else if (index == 0) {
            node = manager.getFirst(); // No need to search
            node.setSrcPos(0);
        } else if (index == struct.getSize() - 1) {
            node = manager.getLast(); // No need to search
            long srcPos = struct.getTotalCoverage() - node.getCoverage();
            node.setSrcPos(srcPos);
            return node;
        } else {
            @SuppressWarnings("unchecked")
            Pair<ISkipNode<E>[], ISkipNode<E>> location = struct.indexToLocation(index);
            node = location.getSecond();
        }

        lastIndex = index;
        lastNode = node;

        return node;
    }

    public ISkipNode<E> positionToNode(long p) {
        @SuppressWarnings("unchecked")
        Pair<ISkipNode<E>[], ISkipNode<E>> location = struct.positionToLocation(p);
        return location.getSecond();
    }

    /**
     * Climbs the search path from level 0 and keeps path[level] while that level's average
     * coverage stays within maxAvgCoverage; with averages 1, 6 and 36 and a limit of 10 it returns
     * path[1], and if level 0 already exceeds the limit it returns the element node.
     */
    public ISkipNode<E> positionToNode(long position, long maxAvgCoverage) {
        @SuppressWarnings("unchecked")
        Pair<ISkipNode<E>[], ISkipNode<E>> location = struct.positionToLocation(position);
        ISkipNode<E>[] path = location.getFirst();
        ISkipNode<E> result = location.getSecond();

        for (int level = 0; level < path.length; level++) {
            long avgCoverage = struct.getAvgCoverage(level);
            if (avgCoverage > maxAvgCoverage) {
                break;
            }
            result = path[level];
        }

        return result;
    }

    /**
     * A negative level yields the first element node, and a level beyond the head list yields
     * null.
     */
    public ISkipNode<E> headNodeOfLevel(int level) {
        if (level < 0) {
            return manager.getFirst();
        }

        List<ISkipNode<E>> headList = manager.headList();
        if (level < headList.size()) {
            return headList.get(level);
        }
        return null;
    }

    public int positionToIndex(long p) {
        return struct.positionToIndex(p);
    }

    public void ensureAggregate(ISkipNode<E> node) {
        if (struct.getAggregator() == null) {
            throw new IllegalStateException("No IAggregator was specified for this list");
        }
        struct.ensureAggregate(node);
    }

    @Override
    public E get(int index) {
        ISkipNode<E> node = indexToNode(index);
        return node.getItem();
    }

    @Override
    public E set(int index, E element) {
        @SuppressWarnings("unchecked")
        Pair<ISkipNode<E>[], ISkipNode<E>> location = struct.indexToLocation(index);
        ISkipNode<E> node = location.getSecond();
        // Coverage is read before and after the swap because a node's coverage can follow its
        // item; if it is unchanged and no aggregator is set, no parent needs updating.
        long oldCoverage = node.getCoverage();

        E result = node.getItem();
        node.setItem(element);
        long newCoverage = node.getCoverage();
        if ((oldCoverage == newCoverage) && (struct.getAggregator() == null)) {
            return result;
        }

        long deltaCoverage = newCoverage - oldCoverage;
        struct.itemUpdated(deltaCoverage);

        // Each parent on the path gets the delta, so going from 3 to 5 adds 2 to each, and its
        // aggregate is cleared so it is rebuilt.
        for (ISkipNode<E> parent : location.getFirst()) {
            if (deltaCoverage != 0) {
                parent.setCoverage(parent.getCoverage() + deltaCoverage);
            }
            struct.clearAggregate(parent);
        }

        return result;
    }

    private long coverage(E element) {
        if (element instanceof IHasCoverage) {
            return ((IHasCoverage) element).getCoverage();
        }
        return 1;
    }

    @Override
    public void add(int index, E element) {
        // Indexes shift after an insert, so the cached node is dropped; isAtEnd is taken before
        // the size changes.
        clearCache();
        boolean isAtEnd = index == size();
        @SuppressWarnings("unchecked")
        Pair<ISkipNode<E>[], ISkipNode<E>> location = struct.indexToLocation(index);
        ISkipNode<E>[] path = location.getFirst();
        ISkipNode<E> next = location.getSecond();

        ISkipNode<E> node = struct.newNode(-1, element);

        if (next != null) {
            ISkipNode<E> before = next.getPrev();
            if (before != null) {
                // A node starts right after its predecessor: a srcPos of 4 plus a coverage of 2
                // gives 6.
                node.setSrcPos(before.getSrcPos() + before.getCoverage());
            } else {
                node.setSrcPos(0);
            }
            node.setNext(next);
            node.setPrev(before);
            next.setPrev(node);

            if (before != null) {
                before.setNext(node);
            }
        } else {
            // before = end
            ISkipNode<E> last = manager.getLast();
            if (last != null) {
                // The old last node's position is refreshed before itemAdded adds the new
                // element's coverage.
                long srcPos = struct.getTotalCoverage() - last.getCoverage();
                last.setSrcPos(srcPos);
                last.setNext(node);
            }
            node.setPrev(last);
            if (last != null) {
                assert (last.getSrcPos() >= 0);
            }

            manager.setLast(node);
        }

        if (Utils.eq(manager.getFirst(), next)) {
            // !before
            manager.setFirst(node);
        }

        ISkipNode<E> level0 = path[0];
        // The lowest parent points down to its first child; if that child was next, the new node
        // now comes before it and takes its place.
        if (Utils.eq(level0.getDown(), next)) {
            level0.setDown(node);
        }

        struct.itemAdded(path, coverage(element), isAtEnd);
    }

    @Override
    public E remove(int index) {
        clearCache();
        @SuppressWarnings("unchecked")
        Pair<ISkipNode<E>[], ISkipNode<E>> location = struct.indexToLocation(index);
        ISkipNode<E>[] path = location.getFirst();
        ISkipNode<E> victim = location.getSecond();

        // First, last and the parent's down pointer move to the victim's neighbours before
        // removeNode unlinks it, while the victim still holds those links.
        if (manager.getFirst().equals(victim)) {
            manager.setFirst(victim.getNext());
        }
        if (manager.getLast().equals(victim)) {
            manager.setLast(victim.getPrev());
        }

        ISkipNode<E> parent = path[0];
        assert (struct.isChild(parent, victim));
        if (parent.getDown().equals(victim)) {
            parent.setDown(victim.getNext());
        }

        struct.removeNode(victim);

        E result = victim.getItem();
        // The victim keeps its item, so that item's coverage can still be subtracted along the
        // path.
        struct.itemRemoved(path, coverage(result));
        return result;
    }

    @Override
    public int size() {
        return struct.getSize();
    }

    public int getNbAggregateLevels() {
        return struct.getNblevels();
    }

    public SkipListAggregateView<E> getAggregateView(int level) {
        if (level < 0 || level >= getNbAggregateLevels()) {
            throw new IllegalArgumentException();
        }
        return new SkipListAggregateView<E>(struct, level);
    }

    public void assertCoherency() {
        struct.assertCoherency();
    }

    public String structToString() {
        return struct.toString();
    }

    @Override
    public void dispose() {
        // Only a manager that implements IDisposable is disposed.
        if (manager instanceof IDisposable) {
            ((IDisposable) manager).dispose();
        }
    }

}
