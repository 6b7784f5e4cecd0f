package org.welrano.common.math;

public class ShellSort {

	/**
	 * Sorts the first count entries of indexes by descending values using shellsort.
	 * 
	 * @param indexes array to be sorted
	 * @param values values looked up through the indexes
	 * @param count number of entries to sort
	 */
	public static void sort(int[] indexes, float[] values, int count) {
		assert indexes.length == values.length;

		// Gaps in ascending order; all fit in an int.
		final int [] steps = new int[]{1, 5, 19, 41, 109, 209, 505, 929, 2161, 3905, 8929, 16001, 36289, 64769, 146305, 260609, 587521, 1045505, 2354689, 4188161, 9427969, 16764929, 37730305, 67084289, 150958081, 268386305, 603906049, 1073643521};
		int i;
		if (count <= 1) {
			return;
		}
		// Leaves i at the largest gap not above count. steps[0] is 1 and count is at least 2, so i
		// never goes below 0.
		for (i=0; i<steps.length; i++) {
			if (steps[i] > count) break;
		}
		i--;

		for (; 0<=i; i--) {
			int step = steps[i];
			for (int j=0; j<step; j++) {
				for (int pos=j+step; pos<count; pos+=step) {
					int k = pos;
					int index = indexes[k];
					int indexPrev = indexes[k-step];
					// The strict comparison never moves equal values past each other within a
					// pass. Only indexes is reordered; values is read through it.
					if (values[index] > values[indexPrev]) {
						do {
							indexes[k] = indexPrev;
							k-=step;
							// Stops reading below position j once k reaches the first slot of this
							// chain.
							if (k > j) {
								indexPrev = indexes[k-step];
							}
						} while (k > j && values[index] > values[indexPrev]);
						indexes[k] = index;
					}
				}
			}
		}
	}
}
