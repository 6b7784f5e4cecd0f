/*
 * Reads two audio inputs each cycle and sizes one output from them. The output takes the larger
 * channel count and the smaller block size. Each output channel, together with its matching input
 * channels, is handed to the subclass's process method. The narrower input's channels are reused
 * by modulo, so a mono input pairs with every channel of a stereo one.
 */
package org.welrano.decklight.bouncelets.audio.effect.base;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.utils.Severity;

/**
 * A Bouncelet that takes two audio inputs.
 * 
 *
 */
public abstract class BinaryAudioBouncelet extends Bouncelet {

	// input/output
	public InAudio inAudio1 = new InAudio("in0", "First input audio wave");
	public InAudio inAudio2 = new InAudio("in1", "Second input audio wave");
	public OutAudio outAudio = new OutAudio("out", "Sum of first and second audio wave");

	/**
	 * Create the bouncelet.
	 * @param name
	 * @param description
	 */
	public BinaryAudioBouncelet(String name, String description) {
		super(name, description);
	}

	@Override
	public void cycle() {
		// read input
		WaveData inWave1 = inAudio1.read();
		WaveData inWave2 = inAudio2.read();
	
		// prepare output
		int nbChannels = (inWave1.nbChannels>inWave2.nbChannels)?inWave1.nbChannels:inWave2.nbChannels;
		// The smaller of the two block sizes is used, so inputs of 512 and 256 frames give a
		// 256-frame output.
		int nbFrames = (inWave1.nbFrames>inWave2.nbFrames)?inWave2.nbFrames:inWave1.nbFrames;
		if (outAudio.prepare(nbChannels, nbFrames, inWave1.windowing)) {
			// The block size mismatch warning is only logged on cycles where prepare returns true.
			if (inWave1.nbFrames!=inWave2.nbFrames) {
				super.log(GraphErrorType.IllegalArgument, Severity.Warning, "Cannot combine waves with different block sizes: {0} and {1}", inWave1.nbFrames, inWave2.nbFrames);
			}
		}
		WaveData outWave = outAudio.get();

		// process
		for(int chan=0; chan<outWave.nbChannels; chan++) {
			// The modulo maps output channel 1 of a stereo output onto channel 0 of a mono input.
			float[] input1 = inWave1.data[chan%inWave1.nbChannels];
			float[] input2 = inWave2.data[chan%inWave2.nbChannels];
			float[] output = outWave.data[chan];
			process(input1, input2, output);		
		}
	}

	/**
	 * Process wave data.
	 * 
	 * @param input1 input1 wave
	 * @param input2 input2 wave
	 * @param output output wave
	 */
	public abstract void process(float[] input1, float[] input2, float[] output);
	
}
