/*
 * Runs 3000 seeded random adds, removes and sets on a SkipList of Spans alongside an ArrayList.
 * After each step it checks contents, internal coherency and the mapping from a position within
 * the summed lengths to an index and a node. It also checks that every aggregate level's spans sum
 * to the same total. It then empties the list one random index at a time.
 */
package org.welrano.common.struct.skiplist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class SkipListTest {

    /**
     * A Span's coverage is its length; positions run over the lengths laid end to end.
     */
    private static class Span implements IHasCoverage {
        private final long length;

        Span(long length) {
            this.length = length;
        }

        public long getCoverage() {
            return length;
        }
    }

    /**
     * A parent span covers the sum of its children's lengths, so each aggregate level keeps the
     * same total.
     */
    private static final IAggregator<Span> SUM = new IAggregator<Span>() {
        public Span aggregate(List<Span> children) {
            long total = 0;
            for (Span child : children) {
                total += child.length;
            }
            return new Span(total);
        }
    };

    private static long total(List<Span> spans) {
        long result = 0;
        for (Span span : spans) {
            result += span.length;
        }
        return result;
    }

    @Test
    public void indexAndPositionOperationsMatchAPlainList() {
        Random random = new Random(7);
        SkipList<Span> list = new SkipList<Span>(2, SUM);
        List<Span> expected = new ArrayList<Span>();
        for (int step = 0; step < 3000; step++) {
            int op = random.nextInt(10);
            // Grows for the first half, then shrinks.
            boolean grow = step < 1500;
            // op is 0 to 9. While growing, 6/10 of steps insert, 2/10 remove and 2/10 set; while
            // shrinking, 2/10 insert, 6/10 remove and 2/10 set. An empty list always inserts.
            if (expected.isEmpty() || (grow ? op < 6 : op < 2)) {
                // Half of the inserts append; the others pick any index, the end included.
                int index = random.nextBoolean() ? expected.size() : random.nextInt(expected.size() + 1);
                // Lengths range over 0 to 3, so zero-length spans can share a start position with
                // their neighbour.
                Span span = new Span(random.nextInt(4));
                list.add(index, span);
                expected.add(index, span);
            } else if (op < 8) {
                int index = random.nextInt(expected.size());
                assertSame(expected.remove(index), list.remove(index));
            } else {
                int index = random.nextInt(expected.size());
                Span span = new Span(random.nextInt(4));
                assertSame(expected.set(index, span), list.set(index, span));
            }
            list.assertCoherency();
            assertEquals(expected, list);

            long total = total(expected);
            if (total > 0) {
                // position lies in [0, total).
                long position = (long) (random.nextDouble() * total);
                int index = list.positionToIndex(position);
                long start = total(expected.subList(0, index));
                // The span found must contain position. For example, with lengths 2, 0, 3 and
                // position 2, start is 2 for both index 1 and index 2, but only index 2 satisfies
                // 2 < 2 + 3, so the zero-length span is never the answer.
                assertTrue(start <= position && position < start + expected.get(index).length);
                ISkipNode<Span> node = list.positionToNode(position);
                assertSame(expected.get(index), node.getItem());
                // A node's source position is the sum of the lengths before it.
                assertEquals(start, node.getSrcPos());
            }
            for (int level = 0; level < list.getNbAggregateLevels(); level++) {
                assertEquals(total, total(list.getAggregateView(level)));
            }
        }
        while (!expected.isEmpty()) {
            int index = random.nextInt(expected.size());
            assertSame(expected.remove(index), list.remove(index));
            list.assertCoherency();
        }
        assertEquals(0, list.size());
    }
}
