package org.welrano.common.audio;

import java.io.IOException;
import java.util.BitSet;

import org.welrano.common.log.Debug;

/**
 * Demultiplexes an input audio stream (interleaved multichannel) into individual separate mono streams.
 */
public class DemuxAudioSource implements IAudioSource, IMultiChannelAudioSource {

	/**
	 * Exactly one of audioSources and mcAudioSource is non-null, chosen by the constructor.
	 */
	private final IAudioSource[] audioSources;
	private final IMultiChannelAudioSource mcAudioSource;
	private int chan;
	private float[][] buffer;
	private final BitSet channelsRead = new BitSet();
	private int mcAmount = -1;

	public DemuxAudioSource(final IAudioSource[] audioSources) {
		this.audioSources = audioSources;
		mcAudioSource = null;
	}

	public DemuxAudioSource(final IMultiChannelAudioSource mcAudioSource) {
		this.mcAudioSource = mcAudioSource;
		audioSources = null;
	}

	public int getChan() {
		return chan;
	}

	public void setChan(final int chan) {
		this.chan = chan;
	}

	@Override
	public int getNbChannels() {
		if (mcAudioSource != null) {
			return mcAudioSource.getNbChannels();
		}
		return audioSources.length;
	}

	@Override
	public int getSamples(final float[] target, final int offset, final int count) {
		if (audioSources != null) {
			return audioSources[chan].getSamples(target, offset, count);
		}
		/* check skip for next channel and get next set of mono samples */
		// A new block is read only when this channel was already taken from the current block.
		// With 2 channels, reads of 0 then 1 share one block, and the next read of 0 fetches
		// another.
		if (channelsRead.get(chan) || (mcAmount < 0)) {
			if ((buffer == null) || (buffer[0].length != count)) {
				// Sized to count for each new block; a block other channels have yet to read is kept.
				buffer = new float[getNbChannels()][count];
			}
			try {
				mcAmount = mcAudioSource.getSamples(buffer);
			} catch (final IOException ex) {
				Debug.error(ex);
				// A read error gives 0 samples instead of propagating.
				mcAmount = 0;
			}
			channelsRead.clear();
		}
		channelsRead.set(chan);
		final int amount = Math.min(mcAmount, count);
		System.arraycopy(buffer[chan], 0, target, offset, amount);
		return amount;
	}

	@Override
	public int getSamples(final float[][] target) throws IOException {
		if (mcAudioSource != null) {
			return mcAudioSource.getSamples(target);
		}
		int result = 0;
		for (int i = 0; i < audioSources.length; i++) {
			// Only the last source's count is returned.
			result = audioSources[i].getSamples(target[i], 0, target[i].length);
		}
		return result;
	}

}
