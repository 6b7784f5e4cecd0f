/*
 * Reads audio windows, zero pads each channel to nbFrames times the zero padding factor, and runs
 * a forward real FFT into the prepared spectrum. The output is prepared with the input's channel
 * count, its bin count for that padding, the layer argument 1 and a null high quality mode. The
 * FFT and work buffer are kept between cycles and rebuilt only when the transform size changes.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.advanced;

import java.util.Arrays;

import org.welrano.common.dsp.BooFFT;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;

/**
 * Real FFT of each channel of the (windowed) input, zero padded as its windowing says; the
 * windowing is passed on with the spectrum.
 */
public class ForwardFFT extends Bouncelet {
	public InAudio inAudio = new InAudio("in", "Input audio windows");

	public OutSpectrum outAudio = new OutSpectrum("out", "Output audio spectrum");

	private transient BooFFT fft;
	private transient float[] work;

	public ForwardFFT() {
		super("audio.convert.format.advanced.forwardfft", "Convert audio windows to audio spectrum");
		super.setSkillType(SkillType.EXPERT);
	}

	@Override
	public void cycle() {
		WaveData input = inAudio.read();
		// For example, 512 frames with a zero padding of 4 give a 2048 point transform.
		int size = input.nbFrames * input.windowing.getZeroPadding().intValue();
		outAudio.prepare(input.nbChannels, input.getNbBins(input.windowing.getZeroPadding()), 1, null,
				input.windowing);
		SpectrumData output = outAudio.get();

		if (fft == null || fft.size() != size) {
			fft = BooFFT.getInstance(size);
			work = new float[size];
		}
		for (int chan = 0; chan < input.nbChannels; chan++) {
			System.arraycopy(input.data[chan], 0, work, 0, input.nbFrames);
			// The work buffer is shared by all channels and cycles, so the padding region is
			// zeroed on every pass rather than relying on its earlier contents.
			Arrays.fill(work, input.nbFrames, size, 0f);
			fft.realForward(work, output.data[chan]);
		}
	}

}
