package org.welrano.common.dsp.resample;

import org.welrano.common.dsp.Windows;

/**
 * Kaiser windows with linear interpolation helper.
 */
public class KaiserLiBuffer extends LinearInterpolatedBuffer {

	/** The scaling factor used when computing the kaiser parameters. */
	private final float scaleFactor;

	/**
	 * Constructor.
	 * 
	 * @param nbSamplesPerZeroCross
	 *            the number of samples used for a zero-crossing in the original
	 *            buffer. The generated buffer holds the positive half of the
	 *            window plus (nbSamplesPerZeroCross/2)+2 trailing entries.
	 * @param nbZeroCross
	 *            the number of zero crossing in the original window.
	 * @param kaiserAttenuationDb
	 *            the Kaiser window attenuation in dB.
	 */
	public KaiserLiBuffer(int nbSamplesPerZeroCross, int nbZeroCross, float kaiserAttenuationDb) {
		// Positive half of the window plus slack, so the float lookup can read floor+1 near the
		// top edge without going past the end.
		super((nbSamplesPerZeroCross * nbZeroCross) + (nbSamplesPerZeroCross / 2) + 2);
		// The upSample ratio needed to express frequency into the
		// linear interpolated buffer
		scaleFactor = nbSamplesPerZeroCross / (float) Math.PI;

		// The full window, spanning both sides of the kernel
		final float[] kaiserWindow = new float[nbSamplesPerZeroCross * nbZeroCross * 2];
		Windows.fillKaiserWindow(kaiserWindow, kaiserWindow.length, kaiserAttenuationDb);

		for (int i = 0; i < super.getSize(); i++) {
			float windowCoeff = 0;
			// Entries beyond the window's center-to-edge span stay 0, so the trailing slack reads
			// as silence.
			if (i <= (kaiserWindow.length / 2)) {
				windowCoeff = kaiserWindow[kaiserWindow.length / 2 - i];
			}
			super.set(i, windowCoeff);
		}
	}

	/**
	 * Return the window value at the specified position, considering the
	 * symmetric property.
	 * 
	 * @param pos
	 *            the radian position
	 * @return the linear interpolated value.
	 */
	@Override
	public float get(float pos) {
		// Only the positive half is stored, so a negative position is mirrored before lookup.
		final float index = pos * scaleFactor;
		// Symmetric property
		if (index < 0)
			return super.get(-index);
		return super.get(index);
	}

	/**
	 * Return a direct value of the array allowing negative values. Should only
	 * be used by experts
	 */
	@Override
	public float get(int pos) {
		// Symmetric property
		if (pos < 0)
			return super.get(-pos);
		return super.get(pos);
	}

	/**
	 * Return a direct value of the array for non-negative positions. Should
	 * only be used by experts
	 */
	public float getPos(int pos) {
		return super.get(pos);
	}
}
