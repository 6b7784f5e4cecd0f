/*
 * Holds complex spectra as a channel-by-bin matrix, together with the window settings that
 * produced them, and derives frame counts and durations from the bin count. Rows are grouped in
 * blocks of nbLayers consecutive rows per audio channel. fillSumByLayer relies on that grouping,
 * while fillSum ignores it. clone builds fresh Cmplx storage and clones the WindowInfo. copyTo
 * reuses the target's arrays when the shape matches, so repeated copies into one instance avoid
 * allocation.
 */
package org.welrano.decklight.bouncelets.audio.base;

import java.io.Serializable;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.HqxMode;
import org.welrano.decklight.ports.PublicCloneable;
import org.welrano.utils.Log;

public class SpectrumData implements PublicCloneable<SpectrumData>, Serializable {

	private static final long serialVersionUID = -2753926821762913589L;
	public Cmplx[][] data;
	// nbChannels = audioChannels() * nbLayers
	public int nbChannels;
	public int nbLayers = 1;
	public HqxMode hqxMode = null;
	public int nbBins;
	public WindowInfo windowing;

	/**
	 * The assertion ties bins to the window: a window of N samples gives N/2+1 bins, so 1024 gives
	 * 513. nbBins is read from row 0, so an empty data array fails here.
	 */
	public SpectrumData(Cmplx[][] data, WindowInfo windowing) {
		Log.debug("Creating SpectrumData");
		for (int i = 0; i < data.length; i++)
			assert (data[i].length - 1) * 2 == windowing.windowLength();
		this.data = data;
		this.nbChannels = data.length;
		this.nbBins = data[0].length;
		this.windowing = windowing;
	}

	public SpectrumData(int nbChannels, int nbBins) {
		this(nbChannels, nbBins, null);
	}

	public SpectrumData(int nbChannels, int nbBins, WindowInfo windowing) {
		Log.debug("Creating SpectrumData, chans={0}, bins={1}", nbChannels,
				nbBins);
		data = new Cmplx[nbChannels][];
		for (int i = 0; i < nbChannels; i++)
			data[i] = Cmplx.newArray(nbBins);

		this.nbChannels = nbChannels;
		this.nbBins = nbBins;
		// With no window given, a rectangular one is sized to the frame count the bins imply, with
		// overlap 1. For example, 513 bins give (513-1)*2 = 1024 frames.
		if (windowing == null) {
			int nbFrames = (nbBins - 1) * 2;
			float[] window = WindowFactory.getWindow(WindowType.Rectangular,
					nbFrames);
			windowing = new WindowInfo(window, PowerOf2.p1);
		}
		this.windowing = windowing;
	}

	/**
	 * Divides the transform length implied by the bins by the zero-padding value. With 513 bins
	 * and padding 2 this gives 1024/2 = 512 frames.
	 */
	public int getNbFrames() {
		return (nbBins - 1) * 2 / windowing.getZeroPadding().intValue();
	}

	/**
	 * The hop between windows is the frame count divided by the overlapping value, so 512 frames
	 * with overlapping 4 give 128.
	 */
	public int getShiftSize() {
		return getNbFrames() / windowing.getOverlapping().intValue();
	}

	// mono: audioChannels = 1; stereo: audioChannel = 2; etc...
	public int audioChannels() {
		// nbChannels must be a whole multiple of nbLayers: 4 rows with 2 layers give 2 audio
		// channels, while 3 rows with 2 layers throw.
		if (nbChannels % nbLayers != 0)
			throw new IllegalStateException();
		return nbChannels / nbLayers;
	}

	/**
	 * Divides by the sample rate times both overlap and padding. For example, 512 frames at 44100
	 * Hz with overlap 4 and padding 2 give 512/352800, about 0.00145 s.
	 */
	public double getRealDuration() {
		return (double) getNbFrames()
				/ ((double) AudioConfig.getSampleRate()
						* windowing.getOverlapping().intValue() * windowing
						.getZeroPadding().intValue());
	}

	/**
	 * Uses the bare frame count over the sample rate, so 512 frames at 44100 Hz give about 0.0116
	 * s.
	 */
	public double getProcessingDuration() {
		return (double) getNbFrames() / AudioConfig.getSampleRate();
	}

	/**
	 * Sums all channels, independently of layering
	 * and puts it in "target"
	 */
	public void fillSum(Cmplx[] target) {
		if (target.length != nbBins)
			throw new IllegalArgumentException("Invalid array size");

		// Row 0 is copied with set rather than added, so whatever target held before is
		// overwritten. Every target element must already exist.
		Cmplx[] firstData = data[0];
		for (int i = 0; i < nbBins; i++)
			target[i].set(firstData[i]);
		for (int chan = 1; chan < nbChannels; chan++) {
			Cmplx[] chanData = data[chan];
			for (int i = 0, n = nbBins; i < n; i++)
				target[i].add(chanData[i]);
		}
	}

	public void fillSumByLayer(Cmplx[][] target) {
		// Target needs one row per audio channel; only the length of its first row is checked.
		if (target.length != audioChannels() || target[0].length != nbBins)
			throw new IllegalArgumentException();

		for (int c = 0; c < audioChannels(); c++) {
			// Audio channel c sums rows c*nbLayers through c*nbLayers+nbLayers-1, so with 2 layers
			// channel 1 sums rows 2 and 3.
			int base = c * nbLayers;
			Cmplx[] src = data[base];
			Cmplx[] dst = target[c];
			for (int i = 0; i < nbBins; i++)
				dst[i].set(src[i]);

			for (int l = 1; l < nbLayers; l++) {
				src = data[base + l];
				dst = target[c];
				for (int i = 0; i < nbBins; i++)
					dst[i].add(src[i]);
			}
		}
	}

	@Override
	public SpectrumData clone() {
		try {
			SpectrumData result = (SpectrumData) super.clone();
			// New storage keeps the copy from sharing Cmplx objects with the source, which
			// super.clone alone would do through the shared data array.
			result.data = Cmplx.newArray(nbChannels, nbBins);
			for (int c = 0; c < nbChannels; c++)
				for (int b = 0; b < nbBins; b++)
					result.data[c][b].set(data[c][b]);
			result.nbLayers = nbLayers;
			result.hqxMode = hqxMode;
			result.windowing = windowing.clone();
			return result;

		} catch (CloneNotSupportedException ex) {
			throw new InternalError();
		}
	}

	public void copyTo(SpectrumData clone) {
		// Reallocates only on a shape mismatch; nbLayers and hqxMode are always copied.
		if (clone.nbChannels != nbChannels || clone.nbBins != nbBins) {
			clone.nbChannels = nbChannels;
			clone.nbBins = nbBins;
			clone.data = Cmplx.newArray(nbChannels, nbBins);
		}
		clone.nbLayers = nbLayers;
		clone.hqxMode = hqxMode;
		for (int c = 0; c < nbChannels; c++)
			for (int b = 0; b < nbBins; b++)
				clone.data[c][b].set(data[c][b]);

		// A target without a WindowInfo gets a clone. Otherwise the existing object is updated in
		// place, so other holders of that object see the new settings.
		if (clone.windowing == null)
			clone.windowing = windowing.clone();
		else
			windowing.copyTo(clone.windowing);

	}

}
