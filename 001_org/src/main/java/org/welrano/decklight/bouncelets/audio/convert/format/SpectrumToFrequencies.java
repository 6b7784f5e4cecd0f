/*
 * Turns each spectrum into per-bin magnitudes. Every cycle reads the input spectrum, sizes the
 * output to the same channel and bin counts, and writes the magnitude of each complex bin into the
 * matching float slot.
 */
package org.welrano.decklight.bouncelets.audio.convert.format;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.FrequenciesData;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutFrequencies;
import org.welrano.decklight.bridge.SkillType;

public class SpectrumToFrequencies extends Bouncelet {
	public InSpectrum inSpectrum = new InSpectrum("in", "Input audio spectrum");

	public OutFrequencies outFreqs = new OutFrequencies("out", "Output frequencies");

	public SpectrumToFrequencies() {
		super("audio.convert.format.spectrum2frequencies", "Convert audio spectrum to frequencies");
		super.setSkillType(SkillType.ADVANCED);
	}

	@Override
	public void cycle() {
		SpectrumData input = inSpectrum.read();
		// Sizing from the input on every cycle keeps both loops below in range when the spectrum's
		// channel or bin count changes.
		outFreqs.prepare(input.nbChannels, input.nbBins);
		FrequenciesData output = outFreqs.get();

		for (int chan = 0; chan < input.nbChannels; chan++) {
			Cmplx[] in = input.data[chan];
			float[] out = output.data[chan];

			for (int i = 0; i < input.nbBins; i++) {
				out[i] = in[i].mag();
			}
		}
	}

}
