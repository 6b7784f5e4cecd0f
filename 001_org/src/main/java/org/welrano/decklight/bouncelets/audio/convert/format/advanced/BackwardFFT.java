/*
 * Converts each spectrum read from inSpectrum into audio windows written to outAudio. Multi-layer
 * input is first collapsed into one spectrum per channel. Each channel then goes through an
 * inverse real FFT into a shared work buffer, and its leading frames are copied to the output. The
 * FFT, work buffer and layer sums are kept across cycles and rebuilt only when their sizes change.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.advanced;

import org.welrano.common.dsp.BooFFT;
import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;

/**
 * Inverse real FFT of each audio channel (layers are summed first); the zero padding is dropped
 * and the windowing passed on.
 */
public class BackwardFFT extends Bouncelet {
	public InSpectrum inSpectrum = new InSpectrum("in", "Input audio spectrum");

	public OutAudio outAudio = new OutAudio("out", "Output audio windows");

	private transient BooFFT fft;
	private transient float[] work;
	private transient Cmplx[][] layerSums;

	public BackwardFFT() {
		super("audio.convert.format.advanced.backwardfft", "Convert audio spectrum to audio windows");
		super.setSkillType(SkillType.EXPERT);
	}

	@Override
	public void cycle() {
		SpectrumData input = inSpectrum.read();
		int nbChannels = input.audioChannels();
		Cmplx[][] spectra = input.data;
		if (input.nbLayers > 1) {
			// Reallocated only when the channel count or bin count differs from the previous
			// cycle.
			if (layerSums == null || layerSums.length != nbChannels || layerSums[0].length != input.nbBins)
				layerSums = Cmplx.newArray(nbChannels, input.nbBins);
			input.fillSumByLayer(layerSums);
			spectra = layerSums;
		}

		// A real FFT of n samples gives n/2+1 bins, so 1025 bins give a 2048 sample transform.
		int size = (input.nbBins - 1) * 2;
		int nbFrames = input.getNbFrames();
		outAudio.prepare(nbChannels, nbFrames, input.windowing);
		WaveData output = outAudio.get();

		if (fft == null || fft.size() != size) {
			fft = BooFFT.getInstance(size);
			work = new float[size];
		}
		for (int chan = 0; chan < nbChannels; chan++) {
			fft.realInverse(spectra[chan], work);
			System.arraycopy(work, 0, output.data[chan], 0, nbFrames);
		}
	}

}
