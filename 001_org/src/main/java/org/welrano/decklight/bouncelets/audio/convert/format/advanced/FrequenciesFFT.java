/*
 * Computes a magnitude spectrum for each channel of every input block. The block is copied into a
 * work buffer and transformed by a forward real FFT of the block length into a reused complex
 * array. The magnitude of each bin is then written to the output. No window or zero padding is
 * applied here. The FFT, work buffer and spectrum array persist between cycles and are rebuilt
 * together only when the block length changes.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.advanced;

import org.welrano.common.dsp.BooFFT;
import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.FrequenciesData;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutFrequencies;
import org.welrano.decklight.bridge.SkillType;

/**
 * FFT magnitudes of each channel of the input block, nbFrames/2+1 bins; each channel keeps its
 * own magnitudes, like SpectrumToFrequencies.
 */
public class FrequenciesFFT extends Bouncelet {
	public InAudio inAudio = new InAudio("in", "Input audio wave");

	public OutFrequencies outFreqs = new OutFrequencies("out", "Output frequencies");

	private transient BooFFT fft;
	private transient float[] work;
	private transient Cmplx[] spectrum;

	public FrequenciesFFT() {
		super("audio.convert.format.advanced.frequenciesfft", "Convert audio wave to frequencies");
		super.setSkillType(SkillType.EXPERT);
	}

	@Override
	public void cycle() {
		WaveData input = inAudio.read();
		int size = input.nbFrames;
		// For example, a 1024 frame block gives 513 bins, from DC up to Nyquist.
		int nbBins = size / 2 + 1;
		outFreqs.prepare(input.nbChannels, nbBins);
		FrequenciesData output = outFreqs.get();

		if (fft == null || fft.size() != size) {
			fft = BooFFT.getInstance(size);
			work = new float[size];
			// Allocated together with fft so that the spectrum length always matches the current
			// transform size.
			spectrum = Cmplx.newArray(nbBins);
		}
		for (int chan = 0; chan < input.nbChannels; chan++) {
			System.arraycopy(input.data[chan], 0, work, 0, size);
			fft.realForward(work, spectrum);
			float[] out = output.data[chan];
			for (int i = 0; i < nbBins; i++)
				out[i] = spectrum[i].mag();
		}
	}

}
