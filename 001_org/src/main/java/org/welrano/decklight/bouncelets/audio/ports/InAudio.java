/*
 * Input port for WaveData whose reset swaps the held buffer for a shared empty wave, cached by
 * channel count, frame count and windowing, so equal shapes reuse one instance. With no data yet,
 * reset falls back to a two-channel wave sized by AudioConfig.blockSize().
 */
package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InputPort;
import org.welrano.utils.CacheMap;
import org.welrano.common.utils.MultiKey;

public class InAudio extends InputPort<WaveData> {

	private static CacheMap<MultiKey, WaveData> emptyWavesCache = new CacheMap<>();

	public InAudio(String name, String description) {
		super(WaveData.class, name, description, null, true);
		setSkillType(SkillType.SIMPLIFIED);
	}

	/**
	 * Lookup and insert happen under one lock, so two threads asking for the same key get the same
	 * instance.
	 */
	private static WaveData getEmptyWave(int nbChannels, int blockSize, WindowInfo windowing) {
		MultiKey key = new MultiKey(nbChannels, blockSize, windowing);
		synchronized (emptyWavesCache) {
			WaveData result = emptyWavesCache.get(key);
			if (result == null) {
				result = new WaveData(nbChannels, blockSize, windowing);
				emptyWavesCache.put(key, result);
			}
			return result;
		}
	}

	private static WaveData getDefaultWave() {
		// Use default audio configuration (default to 2 channels)
		int blockSize = AudioConfig.blockSize();
		assert blockSize != 0;
		int channels = 2;
		WaveData result = getEmptyWave(channels, blockSize, null);
		// Set window as unmodified
		result.windowing.setWindowModified(false);
		return result;
	}

	@Override
	public void reset() {
		if (data!=null) {
			// Reusing the current shape keeps the frame count the port last carried.
			data = getEmptyWave(data.nbChannels, data.nbFrames, data.windowing);
		} else {
			data = getDefaultWave();
		}
	}

}
