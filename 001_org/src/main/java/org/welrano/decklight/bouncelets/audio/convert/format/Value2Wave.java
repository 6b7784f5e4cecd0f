/*
 * Produces a constant audio wave. Each cycle reads the block size and channel count, prepares an
 * output of that shape with no windowing, and fills every frame of every channel with the input
 * value.
 */
package org.welrano.decklight.bouncelets.audio.convert.format;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InInt;

public class Value2Wave extends Bouncelet {

	public InDouble inValue = new InDouble("value", "Input value");
	public InPowerOf2 inBlockSize = new InPowerOf2(true, "blockSize", "Audio blocks size", PowerOf2.p64);
	public InInt inChannels = new InInt("channels", "Number of channels to generate", 2, 1, 10);

	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	public Value2Wave() {
		super("audio.convert.format.value2wave", "Convert a value to a wave");
		super.setSkillType(SkillType.ADVANCED);
	}

	@Override
	public void cycle() {
		int blockSize = inBlockSize.read().intValue();
		outAudio.prepare(inChannels.read().intValue(), blockSize, null);
		WaveData outWave = outAudio.get();

		double value = inValue.read().doubleValue();

		for (int chan = 0; chan < outWave.nbChannels; chan++) {
			float[] output = outWave.data[chan];
			// The loop runs to output.length rather than blockSize, so the fill covers whatever
			// array length prepare allocated.
			for (int i = 0; i < output.length; i++) {
				// The double is narrowed to float, so a value such as 0.1 is stored as the nearest
				// float, not exactly.
				output[i] = (float) value;
			}
		}
	}

}
