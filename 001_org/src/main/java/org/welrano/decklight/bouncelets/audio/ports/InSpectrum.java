/*
 * Input port for SpectrumData that works like InAudio: reset swaps the data for a shared empty
 * spectrum cached by channel count, bin count and windowing. Without prior data it builds a
 * two-channel spectrum of blockSize/2+1 bins, so a block size of 2048 gives 1025 bins.
 */
package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InputPort;
import org.welrano.utils.CacheMap;
import org.welrano.common.utils.MultiKey;

public class InSpectrum extends InputPort<SpectrumData> {

	private static CacheMap<MultiKey, SpectrumData> emptySpectrumsCache = new CacheMap<>();

	public InSpectrum(String name, String description) {
		super(SpectrumData.class, name, description, null, true);
		setSkillType(SkillType.SIMPLIFIED);
	}

	/**
	 * Windowing is part of the key, so spectra that differ only in windowing get separate cached
	 * instances.
	 */
	private static SpectrumData getEmptySpectrum(int nbChannels, int nbBins, WindowInfo windowing) {
		MultiKey key = new MultiKey(nbChannels, nbBins, windowing);
		synchronized (emptySpectrumsCache) {
			SpectrumData result = emptySpectrumsCache.get(key);
			if (result == null) {
				result = new SpectrumData(nbChannels, nbBins, windowing);
				emptySpectrumsCache.put(key, result);
			}
			return result;
		}
	}

	private static SpectrumData getDefaultSpectrum() {
		// Use default audio configuration (default to 2 channels)
		int blockSize = AudioConfig.blockSize();
		assert blockSize != 0;
		int channels = 2;
		SpectrumData result = getEmptySpectrum(channels, blockSize/2+1, null);
		// Set window as unmodified
		result.windowing.setWindowModified(false);
		return result;
	}

	@Override
	public void reset() {
		if (data!=null) {
			data = getEmptySpectrum(data.nbChannels, data.nbBins, data.windowing);
		} else {
			data = getDefaultSpectrum();
		}
	}

}
