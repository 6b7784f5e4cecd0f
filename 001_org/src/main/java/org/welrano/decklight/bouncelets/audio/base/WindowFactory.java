/*
 * Builds window shapes of a given type and length and memoizes them in a static map keyed by type
 * and size. Every caller asking for the same pair therefore receives the same array instance, and
 * writing into a returned array would change it for all later lookups. On a cache miss,
 * createWindow dispatches on the type to the Windows fill routines and stores the result.
 */
package org.welrano.decklight.bouncelets.audio.base;

import java.util.Arrays;
import java.util.Map;

import org.welrano.common.dsp.BooFFT;
import org.welrano.common.dsp.Windows;
import org.welrano.utils.CacheMap;
import org.welrano.utils.Log;

public class WindowFactory {

	private static Map<WindowDefinition, float[]> windows = new CacheMap<WindowDefinition, float[]>();

	public static float[] getWindow(WindowType type, int size) {
		WindowDefinition def = new WindowDefinition(type, size);
		float[] result = windows.get(def);
		if (result == null) {
			Log.debug("Building window type {0}, size {1}", type, size);
			result = createWindow(type, size);
			windows.put(def, result);
		}

		return result;

	}

	/**
	 * Each case fills result in place. The Chebyshev cases pass an FFT instance for the size
	 * instead of the size itself.
	 */
	private static float[] createWindow(WindowType type, int size) {
		float[] result = new float[size];
		switch (type) {
		case Rectangular:
			for (int i = 0; i < size; i++)
				result[i] = 1f;
			break;
		case Triangular:
			Windows.fillTriangularWindow(result, size);
			break;
		case Hann:
			Windows.fillWindow(result, size, Windows.HannCoefs);
			break;
		case Hamming:
			Windows.fillWindow(result, size, Windows.HammingCoefs);
			break;
		case Blackmann:
			Windows.fillWindow(result, size, Windows.BlackmannCoefs);
			break;
		case Nutall:
			Windows.fillWindow(result, size, Windows.NutallCoefs);
			break;
		case Gaussian:
			Windows.fillGaussianWindow(result, size);
			break;
		case FlatTop:
			Windows.fillWindow(result, size, Windows.FlatTopCoefs);
			break;
		case Kaiser40:
			Windows.fillKaiserWindow(result, size, 40);
			break;
		case Kaiser50:
			Windows.fillKaiserWindow(result, size, 50);
			break;
		case Kaiser60:
			Windows.fillKaiserWindow(result, size, 60);
			break;
		case Kaiser80:
			Windows.fillKaiserWindow(result, size, 80);
			break;
		case Kaiser100:
			Windows.fillKaiserWindow(result, size, 100);
			break;
		case Chebyshev80:
			Windows.fillChebyshevWindow(result, 80, BooFFT.getInstance(size));
			break;
		case Chebyshev100:
			Windows.fillChebyshevWindow(result, 100, BooFFT.getInstance(size));
			break;
		case HannShrink2:
			Windows.fillShrunkWindow(result, Windows.HannCoefs, 2);
			break;
		case HannShrink4:
			Windows.fillShrunkWindow(result, Windows.HannCoefs, 4);
			break;
		case HannShrink16:
			Windows.fillShrunkWindow(result, Windows.HannCoefs, 16);
			break;
		case HannShrink15_16:
			Windows.fillShrunkWindow(result, Windows.HannCoefs, 16f/15f);
			break;
		case HannLeft8:
			// The rising half of a full-length Hann window is kept. Its falling half is replaced
			// by the falling half of a Hann window one eighth as long, followed by zeros. For size
			// 1024, temp has 128 samples, temp[64..127] lands in result[512..575], and 576..1023
			// become zero.
			float[] temp = new float[size / 8];
			Windows.fillWindow(temp, temp.length, Windows.HannCoefs);
			Windows.fillWindow(result, size, Windows.HannCoefs);
			System.arraycopy(temp, temp.length / 2, result, size / 2,
					temp.length / 2);
			Arrays.fill(result, size / 2 + temp.length / 2, size, 0);
			break;
		case HannRight8:
			// This is the mirror of HannLeft8. For size 1024, temp[0..63] lands in
			// result[448..511], 0..447 become zero, and the full Hann falling half from 512 is
			// kept.
			temp = new float[size / 8];
			Windows.fillWindow(temp, temp.length, Windows.HannCoefs);
			Windows.fillWindow(result, size, Windows.HannCoefs);
			System.arraycopy(temp, 0, result, size / 2 - temp.length / 2,
					temp.length / 2);
			Arrays.fill(result, 0, size / 2 - temp.length / 2, 0);
			break;
		default:
			throw new IllegalArgumentException("Window type not implemented: "
					+ type);
		}
		return result;
	}

	/**
	 * Cache key. Two keys are equal when type and size match, and hashCode XORs the enum hash with
	 * the size, which keeps it consistent with equals.
	 */
	private static class WindowDefinition {
		public final WindowType type;
		public final int size;

		public WindowDefinition(WindowType type, int size) {
			this.type = type;
			this.size = size;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof WindowDefinition) {
				WindowDefinition other = (WindowDefinition) obj;
				if (this.type.equals(other.type) && this.size == other.size)
					return true;
				else
					return false;
			} else
				return false;

		}

		@Override
		public int hashCode() {
			return type.hashCode() ^ size;
		}

	}

}
