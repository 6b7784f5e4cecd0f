package org.welrano.common.struct.skiplist;

import java.util.ArrayList;
import java.util.List;

import org.welrano.common.utils.Pair;

/**
 * The index levels over the element nodes of a SkipList. A node of level 0 groups a run of
 * consecutive elements (its width), a node of a higher level a run of nodes of the level below;
 * each node keeps the number of elements and the coverage below it, so a search by index or by
 * position goes down one level at a time. Widths stay between minSkipFactor and twice that: a
 * node that grows past it is split, one that shrinks below it is merged with a neighbour under the
 * same parent.
 */
class SkipListStruct<E> {
    /**
     * Rebalance leaves widths at or above this alone. A narrower node is merged, or unlinked when
     * it is empty.
     */
    private final int minSkipFactor;
    private final int maxWidth;
    private final SkipNodeManager<E> manager;
    /**
     * heads.get(level) is the first node of a level. Each level is one linked list across parents,
     * and a node's children are the width nodes starting at its down node. Moving children between
     * neighbours therefore only changes widths.
     */
    private final List<ISkipNode<E>> heads;
    /**
     * Number of nodes in each level, index = level.
     */
    private final List<Integer> levelSizes = new ArrayList<Integer>();
    private IAggregator<E> aggregator;
    private int size;
    private long totalCoverage;

    public SkipListStruct(int minSkipFactor) {
        this(minSkipFactor, new DefaultSkipNodeManager<E>());
    }

    public SkipListStruct(int minSkipFactor, SkipNodeManager<E> manager) {
        this.minSkipFactor = minSkipFactor;
        this.maxWidth = minSkipFactor * 2;
        this.manager = manager;
        this.heads = manager.headList();
        // Level 0 always has a node, so an empty list has a parent to add into.
        heads.add(manager.newNode(0));
        levelSizes.add(1);
    }

    public SkipNodeManager<E> getManager() {
        return manager;
    }

    public IAggregator<E> getAggregator() {
        return aggregator;
    }

    public void setAggregator(IAggregator<E> aggregator) {
        this.aggregator = aggregator;
    }

    public int getSize() {
        return size;
    }

    public long getTotalCoverage() {
        return totalCoverage;
    }

    public int getNblevels() {
        return heads.size();
    }

    ISkipNode<E> getHead(int level) {
        return heads.get(level);
    }

    int getLevelSize(int level) {
        return levelSizes.get(level);
    }

    public long getAvgCoverage(int level) {
        // A level never drops to 0 nodes, because rebalance keeps a level's last node, so this
        // never divides by zero. Integer division: coverage 1000 over 3 nodes gives 333.
        return totalCoverage / levelSizes.get(level);
    }

    /**
     * @return the path of parents by level ([0] = level 0) and the element node at index, null
     *         for index == size.
     */
    @SuppressWarnings("rawtypes")
    public Pair indexToLocation(int index) {
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }
        // index == size is allowed and yields a null node, the place to append.
        return locate(index, false, new int[1]);
    }

    /**
     * @return the path of parents by level ([0] = level 0) and the element node covering the
     *         position (the last one past the end), null for an empty list.
     */
    @SuppressWarnings("rawtypes")
    public Pair positionToLocation(long position) {
        return locate(position, true, new int[1]);
    }

    /**
     * @return the index of the element covering the position (the last one past the end), -1 for
     *         an empty list.
     */
    public int positionToIndex(long position) {
        int[] index = new int[1];
        if (locate(position, true, index).getSecond() == null) {
            return -1;
        }
        return index[0];
    }

    /**
     * Goes down from the top level, setting srcPos on every node it stops at; index[0] receives
     * the index of the node found.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private Pair locate(long target, boolean byPosition, int[] index) {
        // Example with level-0 widths 3 and 4 and index 5: the first node ends at 3 <= 5, so the
        // walk moves on; the second ends at 7 and holds. Two element steps from 3 then reach index
        // 5.
        int nbLevels = heads.size();
        ISkipNode<E>[] path = new ISkipNode[nbLevels];
        int nbBefore = 0;
        long pos = 0;
        ISkipNode<E> node = heads.get(nbLevels - 1);
        for (int level = nbLevels - 1; level >= 0; level--) {
            // Stays under the parent: its end lies beyond target unless it is the last node.
            while (node.getNext() != null && (byPosition ? pos + node.getCoverage() <= target
                    : nbBefore + node.getNbElements() <= target)) {
                nbBefore += node.getNbElements();
                pos += node.getCoverage();
                node = node.getNext();
            }
            // srcPos is the position where the node starts.
            node.setSrcPos(pos);
            path[level] = node;
            node = node.getDown();
        }
        // By position, the walk stops on the last element rather than running off the end. By
        // index, it reaches null when target == size.
        if (byPosition) {
            while (node != null && node.getNext() != null && pos + node.getCoverage() <= target) {
                nbBefore++;
                pos += node.getCoverage();
                node = node.getNext();
            }
        } else {
            while (node != null && nbBefore < target) {
                nbBefore++;
                pos += node.getCoverage();
                node = node.getNext();
            }
        }
        if (node != null) {
            node.setSrcPos(pos);
        }
        // In position mode this is the index of the element found.
        index[0] = nbBefore;
        return new Pair(path, node);
    }

    /**
     * @param level the node's level, -1 for an element node.
     */
    public ISkipNode<E> newNode(int level, E item) {
        ISkipNode<E> node = manager.newNode(level);
        node.setItem(item);
        // Width and count of 1 make each element count once in its parents' sums.
        if (level < 0) {
            node.setWidth(1);
            node.setNbElements(1);
        }
        return node;
    }

    public boolean isChild(ISkipNode<E> parent, ISkipNode<E> child) {
        ISkipNode<E> node = parent.getDown();
        // Looks only at the parent's own width children, not at the following nodes, which belong
        // to the next parent.
        for (int i = 0; i < parent.getWidth() && node != null; i++) {
            if (node == child) {
                return true;
            }
            node = node.getNext();
        }
        return false;
    }

    public void ensureAggregate(ISkipNode<E> node) {
        // A null aggregate means "not computed". An aggregator returning null is therefore called
        // again on every read. The aggregator must be set before this runs.
        if (node.getLevel() < 0 || node.getAggregate() != null) {
            return;
        }
        List<E> children = new ArrayList<E>(node.getWidth());
        ISkipNode<E> child = node.getDown();
        for (int i = 0; i < node.getWidth(); i++) {
            // Children of level 0 are element nodes, whose items are combined. Higher levels
            // recurse, so stale aggregates below are rebuilt first.
            if (node.getLevel() == 0) {
                children.add(child.getItem());
            } else {
                ensureAggregate(child);
                children.add(child.getAggregate());
            }
            child = child.getNext();
        }
        node.setAggregate(aggregator.aggregate(children));
    }

    public void clearAggregate(ISkipNode<E> node) {
        node.setAggregate(null);
    }

    /**
     * An element's coverage changed by delta; SkipList updates the parents on its path.
     */
    public void itemUpdated(long delta) {
        totalCoverage += delta;
    }

    /**
     * An element was linked in under path[0]: counts it on the path, then splits what grew too
     * wide. Appending at the end keeps full nodes full, so a list built in order is packed.
     */
    public void itemAdded(ISkipNode<E>[] path, long coverage, boolean atEnd) {
        size++;
        totalCoverage += coverage;
        // Only the level-0 parent gains a child. Higher parents keep their width until a split
        // below adds a node.
        path[0].setWidth(path[0].getWidth() + 1);
        for (ISkipNode<E> parent : path) {
            parent.setNbElements(parent.getNbElements() + 1);
            parent.setCoverage(parent.getCoverage() + coverage);
            // Every ancestor's sum changed, so every cached aggregate on the path is stale.
            clearAggregate(parent);
        }
        // Bottom-up order matters: a split at one level adds a child to the parent at the next
        // level, which is then checked in the same pass.
        for (int level = 0; level < path.length; level++) {
            if (path[level].getWidth() > maxWidth) {
                split(path[level], level, level + 1 < path.length ? path[level + 1] : null, atEnd);
            }
        }
        int top = heads.size() - 1;
        // The top level has no parent, so its node count is checked instead.
        if (levelSizes.get(top) > maxWidth) {
            // A new top level with one node over the old one, split in turn.
            ISkipNode<E> head = newNode(top + 1, null);
            head.setDown(heads.get(top));
            head.setWidth(levelSizes.get(top));
            head.setNbElements(size);
            head.setCoverage(totalCoverage);
            heads.add(head);
            levelSizes.add(1);
            split(head, top + 1, null, atEnd);
        }
    }

    /**
     * Unlinks an element node from its neighbours; its item stays readable.
     */
    public void removeNode(ISkipNode<E> node) {
        ISkipNode<E> prev = node.getPrev();
        ISkipNode<E> next = node.getNext();
        if (prev != null) {
            prev.setNext(next);
        }
        if (next != null) {
            next.setPrev(prev);
        }
    }

    /**
     * An element was unlinked from under path[0]: uncounts it on the path, then drops empty
     * nodes, merges narrow ones and drops top levels that have a single node.
     */
    public void itemRemoved(ISkipNode<E>[] path, long coverage) {
        size--;
        totalCoverage -= coverage;
        // As in itemAdded, only the level-0 parent loses a child.
        path[0].setWidth(path[0].getWidth() - 1);
        for (ISkipNode<E> parent : path) {
            parent.setNbElements(parent.getNbElements() - 1);
            parent.setCoverage(parent.getCoverage() - coverage);
            clearAggregate(parent);
        }
        // Bottom-up order matters: a merge or unlink at one level narrows the parent, which is
        // rebalanced next.
        for (int level = 0; level < path.length; level++) {
            rebalance(path[level], level, level + 1 < path.length ? path[level + 1] : null);
        }
        // A top level with one node only repeats the level below, so it is dropped. Level 0 stays
        // even when the list is empty.
        while (heads.size() > 1 && levelSizes.get(heads.size() - 1) == 1) {
            int top = heads.size() - 1;
            ISkipNode<E> head = heads.remove(top);
            levelSizes.remove(top);
            head.dispose();
        }
    }

    private void rebalance(ISkipNode<E> node, int level, ISkipNode<E> parent) {
        int width = node.getWidth();
        // A single-node level has nothing to merge with. This also keeps level 0's node for an
        // empty list.
        if (width >= minSkipFactor || levelSizes.get(level) == 1) {
            return;
        }
        if (width == 0) {
            unlink(node, level, parent);
            return;
        }
        ISkipNode<E> prev = node.getPrev();
        ISkipNode<E> next = node.getNext();
        // Merges into prev only when node is not its parent's first child, so both share the
        // parent. At the top level, with no parent, either neighbour will do.
        if (prev != null && (parent == null || parent.getDown() != node)) {
            merge(prev, node, level, parent);
        } else if (next != null && (parent == null || isChild(parent, next))) {
            // Next must be under the same parent. An only child stays narrow; its parent, now
            // narrow too, is handled at the next level.
            merge(node, next, level, parent);
        }
    }

    /**
     * Moves the children of right (the next node under the same parent) to left.
     */
    private void merge(ISkipNode<E> left, ISkipNode<E> right, int level, ISkipNode<E> parent) {
        // Right's children already follow left's in the level below, so summing widths moves them.
        left.setWidth(left.getWidth() + right.getWidth());
        left.setNbElements(left.getNbElements() + right.getNbElements());
        left.setCoverage(left.getCoverage() + right.getCoverage());
        clearAggregate(left);
        unlink(right, level, parent);
        // With minSkipFactor 2, 1 + 4 = 5 children split into 2 and 3.
        if (left.getWidth() > maxWidth) {
            split(left, level, parent, false);
        }
    }

    private void unlink(ISkipNode<E> node, int level, ISkipNode<E> parent) {
        ISkipNode<E> next = node.getNext();
        removeNode(node);
        // Keeps the level head, and the parent's down, pointing at a live node.
        if (heads.get(level) == node) {
            heads.set(level, next);
        }
        if (parent != null) {
            parent.setWidth(parent.getWidth() - 1);
            if (parent.getDown() == node) {
                parent.setDown(next);
            }
        }
        levelSizes.set(level, levelSizes.get(level) - 1);
        node.dispose();
    }

    /**
     * Moves the children after the first keep ones (half, or all but one when appending) to a new
     * node linked after node.
     */
    private void split(ISkipNode<E> node, int level, ISkipNode<E> parent, boolean atEnd) {
        int width = node.getWidth();
        // With maxWidth 4 and width 5, appending keeps 4 and moves 1; otherwise it keeps 2 and
        // moves 3. Halves of 2m+1 are m and m+1, both at least minSkipFactor. A sibling of 1 stays
        // below minSkipFactor until a removal rebalances it.
        int keep = atEnd ? maxWidth : width / 2;
        ISkipNode<E> child = node.getDown();
        for (int i = 0; i < keep; i++) {
            child = child.getNext();
        }
        ISkipNode<E> sibling = newNode(level, null);
        sibling.setDown(child);
        sibling.setWidth(width - keep);
        // The sibling's counts are summed from the children it takes over.
        int nbElements = 0;
        long coverage = 0;
        for (int i = keep; i < width; i++) {
            nbElements += child.getNbElements();
            coverage += child.getCoverage();
            child = child.getNext();
        }
        sibling.setNbElements(nbElements);
        sibling.setCoverage(coverage);
        node.setWidth(keep);
        node.setNbElements(node.getNbElements() - nbElements);
        node.setCoverage(node.getCoverage() - coverage);
        clearAggregate(node);

        ISkipNode<E> next = node.getNext();
        sibling.setPrev(node);
        sibling.setNext(next);
        if (next != null) {
            next.setPrev(sibling);
        }
        node.setNext(sibling);
        // The parent's element count and coverage are unchanged; only its width grows.
        levelSizes.set(level, levelSizes.get(level) + 1);
        if (parent != null) {
            parent.setWidth(parent.getWidth() + 1);
            clearAggregate(parent);
        }
    }

    /**
     * Checks links, widths, counts and coverages of every level against the elements.
     */
    public void assertCoherency() {
        // Throws AssertionError directly, so the checks run whether or not assertions are enabled.
        ISkipNode<E> first = manager.getFirst();
        int count = 0;
        long coverage = 0;
        ISkipNode<E> last = null;
        for (ISkipNode<E> node = first; node != null; node = node.getNext()) {
            check(node.getPrev() == last, "element links");
            count++;
            coverage += node.getCoverage();
            last = node;
        }
        check(last == manager.getLast(), "last element");
        check(count == size && coverage == totalCoverage, "size or coverage");

        for (int level = 0; level < heads.size(); level++) {
            ISkipNode<E> expectedDown = (level == 0) ? first : heads.get(level - 1);
            int nbNodes = 0;
            int nbElements = 0;
            ISkipNode<E> prev = null;
            for (ISkipNode<E> node = heads.get(level); node != null; node = node.getNext()) {
                check(node.getPrev() == prev, "links of level " + level);
                // A node's first child must follow the last child of the node before it, so the
                // children of neighbours are contiguous with no gaps.
                check(node.getDown() == expectedDown, "first child at level " + level);
                int childElements = 0;
                long childCoverage = 0;
                ISkipNode<E> child = node.getDown();
                for (int i = 0; i < node.getWidth(); i++) {
                    check(child != null, "width at level " + level);
                    childElements += child.getNbElements();
                    childCoverage += child.getCoverage();
                    child = child.getNext();
                }
                check(childElements == node.getNbElements(), "element count at level " + level);
                check(childCoverage == node.getCoverage(), "coverage at level " + level);
                expectedDown = child;
                nbElements += node.getNbElements();
                nbNodes++;
                prev = node;
            }
            // Every node of the level below must belong to some parent.
            check(expectedDown == null, "children left over at level " + level);
            check(nbNodes == levelSizes.get(level), "node count of level " + level);
            check(nbElements == size, "size at level " + level);
        }
    }

    private static void check(boolean condition, String what) {
        if (!condition) {
            throw new AssertionError("Incoherent skip list: " + what);
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (int level = heads.size() - 1; level >= 0; level--) {
            result.append(level).append(':');
            for (ISkipNode<E> node = heads.get(level); node != null; node = node.getNext()) {
                // For example, "0: 3/3 4/4" for 7 elements in two level-0 nodes.
                result.append(' ').append(node.getWidth()).append('/').append(node.getNbElements());
            }
            result.append('\n');
        }
        result.append("size ").append(size).append(", coverage ").append(totalCoverage);
        return result.toString();
    }
}
