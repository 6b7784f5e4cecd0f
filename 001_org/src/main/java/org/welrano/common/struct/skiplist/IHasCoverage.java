package org.welrano.common.struct.skiplist;

/**
 * Something that covers a span of positions; list items without it cover 1.
 */
public interface IHasCoverage {
    /**
     * Summed into the coverage of every node above the item, so a position is a running total of
     * these values.
     */
    public long getCoverage();
}
