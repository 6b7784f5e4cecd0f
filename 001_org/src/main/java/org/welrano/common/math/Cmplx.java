/*
 * Factory methods build single numbers and filled one- and two-dimensional arrays, so callers such
 * as BooFFT write results into preallocated slots with set instead of allocating per value.
 */
package org.welrano.common.math;

import java.io.Serializable;

/**
 * Mutable complex number; the operations change this instance in place.
 */
public class Cmplx implements Serializable {

	private static final long serialVersionUID = 1L;

	public float re;
	public float im;

	public static Cmplx newCmplx() {
		return new Cmplx();
	}

	/**
	 * Every slot holds its own instance.
	 */
	public static Cmplx[] newArray(int size) {
		Cmplx[] result = new Cmplx[size];
		for (int i = 0; i < size; i++)
			result[i] = new Cmplx();
		return result;
	}

	/**
	 * Each row comes from its own newArray call, so rows share no instances; there are size1 times
	 * size2 entries in all.
	 */
	public static Cmplx[][] newArray(int size1, int size2) {
		Cmplx[][] result = new Cmplx[size1][];
		for (int i = 0; i < size1; i++)
			result[i] = newArray(size2);
		return result;
	}

	public void set(Cmplx other) {
		re = other.re;
		im = other.im;
	}

	public void set(float re, float im) {
		this.re = re;
		this.im = im;
	}

	public void add(Cmplx other) {
		re += other.re;
		im += other.im;
	}

	public void sub(Cmplx other) {
		re -= other.re;
		im -= other.im;
	}

	public void mul(float factor) {
		re *= factor;
		im *= factor;
	}

	public float mag() {
		// The squares are summed in float and only the root is taken in double; e.g. re 3, im 4
		// gives 5.
		return (float) Math.sqrt(re * re + im * im);
	}

}
