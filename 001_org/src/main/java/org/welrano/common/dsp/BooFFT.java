package org.welrano.common.dsp;

import java.util.Map;

import org.jtransforms.fft.FloatFFT_1D;
import org.welrano.common.math.Cmplx;
import org.welrano.utils.CacheMap;

/**
 * Real FFT of a power of two size, one shared instance per size (JTransforms does the work).
 * Bin 0 is DC and bin size/2 is Nyquist; the instances keep no state between calls.
 */
public class BooFFT {

	private static Map<Integer, BooFFT> instances = new CacheMap<Integer, BooFFT>();

	private final int size;
	private final FloatFFT_1D fft;

	private BooFFT(int size) {
		this.size = size;
		this.fft = new FloatFFT_1D(size);
	}

	public static BooFFT getInstance(int size) {
		// size & (size - 1) is zero for powers of two, but also for 0 and Integer.MIN_VALUE; size
		// < 1 rejects those two.
		if ((size & (size - 1)) != 0 || size < 1)
			throw new IllegalArgumentException("Not a power of 2: " + size);
		// Lookup and creation happen under the map's lock, so two callers asking for the same size
		// do not each build an instance.
		synchronized (instances) {
			BooFFT result = instances.get(size);
			if (result == null) {
				result = new BooFFT(size);
				instances.put(size, result);
			}
			return result;
		}
	}

	public int size() {
		return size;
	}

	/**
	 * Transforms size samples into size/2+1 bins; data is used as work space and overwritten.
	 */
	public void realForward(float[] data, Cmplx[] out) {
		fft.realForward(data);
		// JTransforms packs the result as [Re0, Re(n/2), Re1, Im1, Re2, Im2, ...]
		out[0].set(data[0], 0f);
		// A size of 1 has only the DC bin, and data[1] does not exist.
		if (size == 1)
			return;
		// out must hold size/2+1 entries.
		out[size / 2].set(data[1], 0f);
		for (int k = 1; k < size / 2; k++)
			out[k].set(data[2 * k], data[2 * k + 1]);
	}

	/**
	 * Fills size samples from size/2+1 bins, scaled by 1/size, so that realForward followed by
	 * realInverse gives the samples back. The imaginary parts of DC and Nyquist are ignored.
	 */
	public void realInverse(Cmplx[] in, float[] data) {
		data[0] = in[0].re;
		if (size == 1)
			return;
		data[1] = in[size / 2].re;
		for (int k = 1; k < size / 2; k++) {
			data[2 * k] = in[k].re;
			data[2 * k + 1] = in[k].im;
		}
		// true makes JTransforms scale by 1/size.
		fft.realInverse(data, true);
	}

}
