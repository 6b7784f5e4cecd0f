/*
 * Holds time-domain samples as channel-by-frame float arrays, together with the window settings
 * applied to them, in the same shape as SpectrumData. getNbBins gives the bin count a transform of
 * these frames would produce. The duration formulas match SpectrumData's, except that nbFrames is
 * used directly. clone allocates new arrays, while copyTo reuses the target's arrays when the
 * shape matches.
 */
package org.welrano.decklight.bouncelets.audio.base;

import java.io.Serializable;

import org.welrano.decklight.ports.PublicCloneable;
import org.welrano.utils.Log;

public class WaveData implements PublicCloneable<WaveData>, Serializable {

	private static final long serialVersionUID = -5347732110027167774L;
	public float[][] data;
	public int nbChannels;
	public int nbFrames;
	public WindowInfo windowing;

	/**
	 * Each row must be as long as the window. nbFrames comes from row 0 and is 0 when there are no
	 * channels.
	 */
	public WaveData(float[][] data, int nbChannels, WindowInfo windowing) {
		Log.debug("Creating WaveData");
		assert nbChannels == data.length;
		for (int i = 0; i < data.length; i++)
			assert data[i].length == windowing.windowLength();
		this.data = data;
		this.nbChannels = nbChannels;
		this.nbFrames = data.length > 0 ? data[0].length : 0;
		this.windowing = windowing;
	}

	private static float[] rectangular(int size) {
		return WindowFactory.getWindow(WindowType.Rectangular, size);
	}

	/**
	 * The factory caches windows by type and size, so every default window of one size shares a
	 * single array.
	 */
	private static WindowInfo noWindowing(int size) {
		return new WindowInfo(rectangular(size), PowerOf2.p1);
	}

	public WaveData(int nbChannels, int nbFrames) {
		this(nbChannels, nbFrames, noWindowing(nbFrames));
	}

	public WaveData(int nbChannels, int nbFrames, WindowInfo windowing) {
		Log.debug("Creating WaveData; chans={0}, frames={1}", nbChannels,
				nbFrames);
		data = new float[nbChannels][nbFrames];
		this.nbChannels = nbChannels;
		this.nbFrames = nbFrames;
		this.windowing = windowing;
		// A null window falls back to the same rectangular default as the two-argument
		// constructor.
		if (windowing == null)
			this.windowing = noWindowing(nbFrames);
	}

	public void fillSum(float[] target, boolean normalize) {
		if (target.length != nbFrames)
			throw new IllegalArgumentException("Invalid array size");
		// normalize scales each sample by 1/nbChannels, which gives the mean rather than the sum.
		// Two channels holding 0.4 and 0.8 yield 0.6 instead of 1.2. At least one channel is
		// required, because row 0 is read first.
		float correction = normalize ? 1f / nbChannels : 1f;
		float[] firstData = data[0];
		for (int i = 0; i < nbFrames; i++)
			target[i] = firstData[i] * correction;
		for (int chan = 1; chan < nbChannels; chan++) {
			float[] chanData = data[chan];
			for (int i = 0, n = nbFrames; i < n; i++)
				target[i] += chanData[i] * correction;
		}
	}

	public int getNbBins(PowerOf2 zeroPadding) {
		// For example, 1024 frames with padding 2 give 1024*2/2+1 = 1025 bins.
		return nbFrames * zeroPadding.intValue() / 2 + 1;
	}

	public double getRealDuration() {
		return (double) nbFrames
				/ ((double) AudioConfig.getSampleRate()
						* windowing.getOverlapping().intValue() * windowing
						.getZeroPadding().intValue());
	}

	public double getProcessingDuration() {
		return (double) nbFrames / AudioConfig.getSampleRate();
	}

	@Override
	public WaveData clone() {
		try {
			WaveData result = (WaveData) super.clone();
			result.data = new float[nbChannels][nbFrames];
			for (int i = 0; i < nbChannels; i++)
				System.arraycopy(data[i], 0, result.data[i], 0, nbFrames);
			result.windowing = windowing.clone();
			return result;

		} catch (CloneNotSupportedException ex) {
			throw new InternalError();
		}
	}

	public void copyTo(WaveData clone) {
		// Reallocates only when the number of channels or frames differs; otherwise the target's
		// rows are overwritten in place.
		if (clone.nbChannels != nbChannels || clone.nbFrames != nbFrames) {
			clone.nbChannels = nbChannels;
			clone.nbFrames = nbFrames;
			clone.data = new float[nbChannels][nbFrames];
		}
		for (int i = 0; i < nbChannels; i++)
			System.arraycopy(data[i], 0, clone.data[i], 0, nbFrames);
		if (clone.windowing == null)
			clone.windowing = windowing.clone();
		else
			windowing.copyTo(clone.windowing);

	}

}
