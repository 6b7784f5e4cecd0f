/*
 * Input port for FrequenciesData whose reset replaces its data with a shared empty instance cached
 * per channel count and bin count. With no prior data it uses two channels and blockSize/2+1 bins,
 * so a block size of 1024 gives 513 bins.
 */
package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.FrequenciesData;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InputPort;
import org.welrano.utils.CacheMap;
import org.welrano.common.utils.MultiKey;

public class InFrequencies extends InputPort<FrequenciesData> {

	private static CacheMap<MultiKey, FrequenciesData> emptyFreqsCache = new CacheMap<>();

	public InFrequencies(String name, String description) {
		super(FrequenciesData.class, name, description);
		setSkillType(SkillType.SIMPLIFIED);
	}

	/**
	 * The lock covers both lookup and insert, so concurrent resets with the same shape share one
	 * cached instance.
	 */
	private static FrequenciesData getEmptyFreqs(int nbChannels, int nbBins) {
		MultiKey key = new MultiKey(nbChannels, nbBins);
		synchronized (emptyFreqsCache) {
			FrequenciesData result = emptyFreqsCache.get(key);
			if (result == null) {
				result = new FrequenciesData(nbChannels, nbBins);
				emptyFreqsCache.put(key, result);
			}
			return result;
		}
	}

	private static FrequenciesData getDefaultFreqs() {
		// Use default audio configuration (default to 2 channels)
		int blockSize = AudioConfig.blockSize();
		assert blockSize != 0;
		int channels = 2;
		return getEmptyFreqs(channels, blockSize/2+1);
	}

	@Override
	public void reset() {
		if (data!=null) {
			// Reusing the current shape keeps the bin count the port last carried.
			data = getEmptyFreqs(data.nbChannels, data.nbBins);
		} else {
			data = getDefaultFreqs();
		}
	}

}
