/*
 * Wraps a BlockSize stage feeding a frequencies FFT so a wave stream becomes frequency data in one
 * node. Audio is regrouped into blocks of the requested size, each block goes to the FFT, and the
 * FFT's frequency output is the macro's only output.
 */
package org.welrano.decklight.bouncelets.audio.convert.format;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.FrequenciesFFT;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

public class WaveToFrequencies extends MacroBouncelet {

	private final BlockSize blockSize;
	private final FrequenciesFFT powerFFT;

	public WaveToFrequencies() {
		super("audio.convert.format.wave2frequencies", "Convert audio wave to frequencies");

		this.blockSize = new BlockSize();
		this.powerFFT = new FrequenciesFFT();

		super.setSkillType(SkillType.ADVANCED);
	}

	@Override
	public void createInternalConnections(Connector connector) {
		connector.connect(blockSize.outAudio, powerFFT.inAudio);
	}

	@Override
	public Bouncelet[] getParts() {
		return new Bouncelet[] { blockSize, powerFFT };
	}

	@Override
	protected InputPort<?>[] getMacroInputPorts() {
		// Both exposed inputs belong to the BlockSize stage. The FFT's input is reached only
		// through the inner link.
		return new InputPort[] { //
				blockSize.inAudio, //
				blockSize.inBlockSize, //
		};
	}

	@Override
	protected OutputPort<?>[] getMacroOutputPorts() {
		return new OutputPort[] { powerFFT.outFreqs };
	}

}
