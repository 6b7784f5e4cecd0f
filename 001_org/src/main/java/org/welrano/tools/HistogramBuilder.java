/*
 * Passes a mono signal through unchanged while counting each sample's dB level into 300 buckets of
 * 0.1 dB, from -18 to +12 dB, and then answers rank queries on those counts. Levels below -85 dB
 * are not counted. Levels between -85 and -18 dB all land in the lowest bucket, and levels from
 * 11.95 dB up land in the highest. The query methods walk the buckets from the bottom, subtracting
 * counts until the requested rank falls inside one bucket.
 */
package org.welrano.tools;

import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.AudioMonoWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;

public class HistogramBuilder extends AudioMonoWaveBouncelet {
	
	// PARAMETERS ------------------------------------------------------------
	
	/** Minimum value of the histogram (db) */
	public static final int MIN_DB = -18;
	/** Maximum value of the histogram (db) */
	public static final int MAX_DB = 12;
	/** Number of buckets per db */
	public static final int FRAC = 10;
	
	public static final int HISTOGRAM_SIZE = (MAX_DB - MIN_DB) * FRAC;
	
	public static final float ZERO_THRESHOLD = -85.0f;
	
	public InAudio inAudio = new InAudio("in", "Input audio wave");

	public OutAudio outAudio = new OutAudio("out", "Output audio wave");
	
	// INTERNAL VARIABLES ----------------------------------------------------

	private long[] histogram = new long[HISTOGRAM_SIZE];
	private long total = 0;
	private boolean overflow = false;
	
	// CODE ------------------------------------------------------------------
	
	public HistogramBuilder() {
		super("histogram", "histogram", true);
	}

	@Override
	public void process(float[] input, float[] output) {
		if (input != output) {
			System.arraycopy(input, 0, output, 0, input.length);
		}
		for (int i = 0; i < input.length; ++i) {
			double dbLevel = AudioMath.levelToDb(Math.abs(input[i]));
			if (dbLevel >= ZERO_THRESHOLD) {
				// Rounds to the nearest bucket: -3.04 dB gives (14.96 * 10) + 0.5 = 150.1, which
				// is bucket 150 and reads back as -3.0 dB.
				int bucketNum = (int)(((dbLevel - MIN_DB) * FRAC) + 0.5);
				if (bucketNum >= histogram.length) {
					bucketNum = histogram.length - 1;
					// overflow records that clamping folded levels above the range into the top
					// bucket; hasOverflow reports it.
					overflow = true;
				} else if (bucketNum < 0) {
					bucketNum = 0;
				}
				histogram[bucketNum]++;
				total++;
			}
		}
	}
	
	public long getNumberOfSamples() {
		return total;
	}
	
	public double getDbPercentile(double percent) {
		// percent must lie in 0..1 so that rank never exceeds total and the walk stays inside the
		// array; with no samples the walk stops at once and returns -18.
		long rank = (long)((total * percent) + 0.5);
		int index = 0;
		while (rank > histogram[index]) {
			rank -= histogram[index];
			index++;
		}
		return ((double)index / FRAC) + MIN_DB;
	}
	
	public double getDbAverage(double percent1, double percent2) {
		long rank1 = (long)((total * percent1) + 0.5);
		long rank2 = (long)((total * percent2) + 0.5);
		int index1 = 0;
		while (rank1 > histogram[index1]) {
			rank1 -= histogram[index1];
			index1++;
		}
		long pos1 = rank1;
		int index2 = 0;
		while (rank2 > histogram[index2]) {
			rank2 -= histogram[index2];
			index2++;
		}
		long pos2 = rank2;

		double result = 0;
		long count = 0;
		// Steps sample by sample from the first rank's position to the second, moving on when a
		// bucket is used up, and adds each sample's bucket level. Equal ranks leave count at 0, so
		// the result is NaN.
		while (index1 < index2 || pos1 < pos2) {
			if (pos1 >= histogram[index1]) {
				index1++;
				pos1 = 0;
				continue;
			}
			result += ((double)index1 / FRAC) + MIN_DB;
			count++;
			pos1++;
		}
		result /= count;
		
		return result;
	}
	
	public boolean hasOverflow() {
		return overflow;
	}
}
