/*
 * Bundles a window shape with its overlap and zero-padding factors, a modified flag and an
 * optional cycle of windows. equals and hashCode use overlap, padding and the window contents
 * element by element, and ignore the flag and the cycle. Every kind of copy shares the window
 * array. The copy constructor and copyFrom copy all five fields, clone copies fields by reference,
 * and copyTo copies everything except the window cycle.
 */
package org.welrano.decklight.bouncelets.audio.base;

import org.welrano.decklight.ports.PublicCloneable;

public class WindowInfo implements PublicCloneable<WindowInfo> {

	private float[] window;
	private boolean windowModified;
	private PowerOf2 overlapping;
	private PowerOf2 zeroPadding;
	private float[][] windowCycle;

	/**
	 * A new instance starts with windowModified true, no cycle and padding 1.
	 */
	public WindowInfo(float[] window, PowerOf2 overlapping) {
		this.window = window;
		this.windowModified = true;
		this.windowCycle = null;
		this.overlapping = overlapping;
		setZeroPadding(PowerOf2.p1);
	}

	public WindowInfo(WindowInfo other) {
		this.window = other.window;
		this.windowModified = other.windowModified;
		this.windowCycle = other.windowCycle;
		this.overlapping = other.overlapping;
		this.zeroPadding = other.zeroPadding;
	}

	public void copyFrom(WindowInfo other) {
		this.window = other.window;
		this.windowModified = other.windowModified;
		this.windowCycle = other.windowCycle;
		this.overlapping = other.overlapping;
		this.zeroPadding = other.zeroPadding;
	}

	/**
	 * Gives the same default as WaveData and SpectrumData: a rectangular window with overlap 1 and
	 * padding 1.
	 */
	public static WindowInfo noWindow(int length) {
		float[] shape = WindowFactory.getWindow(WindowType.Rectangular,
				length);
		return new WindowInfo(shape, PowerOf2.p1);
	}

	public void setWindow(float[] window) {
		this.window = window;
	}

	public float[] getWindow() {
		return window;
	}

	public int windowLength() {
		return window.length;
	}

	public void setWindowModified(boolean windowModified) {
		this.windowModified = windowModified;
	}

	public boolean isWindowModified() {
		return windowModified;
	}

	public void setOverlapping(PowerOf2 overlapping) {
		this.overlapping = overlapping;
	}

	public PowerOf2 getOverlapping() {
		return overlapping;
	}

	public void setWindowCycle(float[][] windowCycle) {
		this.windowCycle = windowCycle;
	}

	public float[][] getWindowCycle() {
		return windowCycle;
	}

	/**
	 * Without a cycle, the window counts as a cycle of one.
	 */
	public int cycleLength() {
		if (windowCycle == null)
			return 1;
		else
			return windowCycle.length;
	}

	public void setZeroPadding(PowerOf2 zeroPadding) {
		this.zeroPadding = zeroPadding;
	}

	public PowerOf2 getZeroPadding() {
		return zeroPadding;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof WindowInfo) {
			WindowInfo other = (WindowInfo) obj;
			if (!overlapping.equals(other.overlapping))
				return false;
			if (!zeroPadding.equals(other.zeroPadding))
				return false;
			if (!eq(this.window, other.window))
				return false;
			return true;

		} else
			return false;
	}

	/**
	 * Elements are compared with !=, so an array holding NaN equals only itself, through the
	 * reference check.
	 */
	private boolean eq(float[] f1, float[] f2) {
		if (f1 == f2)
			return true;
		if (f1 == null || f2 == null)
			return false;
		if (f1.length != f2.length)
			return false;
		for (int i = 0; i < f1.length; i++)
			if (f1[i] != f2[i])
				return false;
		return true;
	}

	@Override
	public int hashCode() {
		return overlapping.hashCode() ^ zeroPadding.hashCode()
				^ hashCode(window);

	}

	private int hashCode(float[] values) {
		int result = 1;
		for (float element : values) {
			result = 31 * result + Float.floatToRawIntBits(element);

		}
		return result;
	}

	/**
	 * A shallow copy: the window and cycle arrays are shared with the original.
	 */
	@Override
	public WindowInfo clone() {
		try {
			return (WindowInfo) super.clone();

		} catch (CloneNotSupportedException ex) {
			throw new InternalError();
		}
	}

	/**
	 * The target keeps its own windowCycle.
	 */
	public void copyTo(WindowInfo clone) {
		clone.window = window;
		clone.windowModified = windowModified;
		clone.overlapping = overlapping;
		clone.zeroPadding= zeroPadding;
	}

}
