/*
 * Sorts the first count entries of an index array so that the values they point at run from
 * largest to smallest; values itself is never moved. Insertion passes run with gaps from a fixed
 * table, from the largest gap not above count down to 1.
 */
package org.welrano.math;

public class ShellSort {
    
    public static void sort(int[] indexes, float[] values, int count) {
        assert indexes.length == values.length;
        int steps[] = new int[] {
                1, 5, 19, 41, 109, 209, 505, 929,
                2161, 3905, 8929, 16001, 36289, 64769, 146305, 260609,
                587521, 1045505, 2354689, 4188161, 9427969, 16764929,
                37730305, 67084289, 150958081, 268386305, 603906049,
                1073643521
        };
        if(count <= 1)
            return;
        
        int hi = 0;
        while(hi < steps.length && steps[hi] <=count) ++hi;
        while(hi > 0) {
            --hi;
            int step = steps[hi];
            for(int offset=0; offset<step; ++offset) {
                for(int j=offset+step; j<count; j+=step) {
                    int k = j;
                    int cur = indexes[k];
                    int prev = indexes[k-step];
                    // Only a greater value moves: smaller ones shift one gap later and cur drops
                    // into the freed slot, so equal values never pass each other within a pass.
                    if(values[cur] > values[prev]) {
                        do {
                            indexes[k] = prev;
                            k -= step;
                        } while(k > offset && values[cur] > values[prev = indexes[k-step]] );
                        indexes[k] = cur;
                    }
                }
            }
        }
    }
}
