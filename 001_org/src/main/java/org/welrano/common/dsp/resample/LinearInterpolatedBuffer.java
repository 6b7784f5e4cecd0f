package org.welrano.common.dsp.resample;

import java.text.DecimalFormat;

/**
 * Linear interpolation buffer.
 */
public class LinearInterpolatedBuffer {

	private final float[] buffer;

	public LinearInterpolatedBuffer(int size) {
		buffer = new float[size];
	}

	/**
	 * @return the buffer size
	 */
	public int getSize() {
		return buffer.length;
	}

	/**
	 * Set a value.
	 * 
	 * @param index
	 *            the index.
	 * @param value
	 *            the value.
	 */
	public void set(int index, float value) {
		buffer[index] = value;
	}

	/**
	 * Return a value.
	 * 
	 * @param index
	 *            the index.
	 * @return the value.
	 */
	public float get(int index) {
		return buffer[index];
	}

	/**
	 * Return a linear interpolated value.
	 * 
	 * @param index
	 *            the float index.
	 * @return the value.
	 */
	public float get(float index) {
		// Negative positions are not allowed; callers mirror them first.
		assert index >= 0;

		final int floor = (int) index;
		final float w2 = index - floor;

		final float v1 = buffer[floor];
		// Needs floor+1 to be in range, so index must stay below size-1.
		final float v2 = buffer[floor + 1];

		// For example index 2.25 between 4 and 8 gives 4 + 4*0.25 = 5.
		return v1 + (v2 - v1) * w2;
	}

	public static void main(String[] args) {
		LinearInterpolatedBuffer buffer = new LinearInterpolatedBuffer(11);
		for (int i = 0; i < 11; i++) {
			buffer.set(i, i);
		}

		DecimalFormat format = new DecimalFormat("#0.000");
		for (float f = 0; f < 10; f = f + 0.1f) {
			System.out.print(format.format(buffer.get(f)) + " ");
		}

		System.out.println();
		for (float f = 0; f < 10; f = f + 0.11111111f) {
			System.out.print(format.format(buffer.get(f)) + " ");
		}
		System.out.println();
	}
}
