/*
 * Turns a wave stream into a spectrum through six inner parts. Window size and overlap come from
 * two power-of-two value nodes, and the divisor node combines them into the BlockSize's block
 * size. SplitWindows builds windows of the full window size from those blocks, and ForwardFFT
 * transforms each window into the spectrum output.
 */
package org.welrano.decklight.bouncelets.audio.convert.format;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.ForwardFFT;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.SplitWindows;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.InWindowType;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bouncelets.signal.PowerOf2Div;
import org.welrano.decklight.bouncelets.signal.values.PowerOfTwo;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

public class WaveToSpectrum extends MacroBouncelet {

	private final PowerOfTwo overlap;
	private final PowerOfTwo windowSize;
	private final PowerOf2Div divisor;
	private final BlockSize blockSize;
	private final SplitWindows split;
	private final ForwardFFT forwFFT;

	public WaveToSpectrum() {
		super("audio.convert.format.wave2spectrum", "Convert audio wave to audio spectrum");

		this.overlap = new PowerOfTwo("overlap", "Overlapping factor", PowerOf2.p4, PowerOf2.p1, PowerOf2.p64);
		// This value node's port is also named blockSize, yet it sets the FFT window size. The
		// inner BlockSize gets its own size from the divisor.
		this.windowSize = new PowerOfTwo("blockSize", "Window size for the FFT", PowerOf2.p2048, PowerOf2.p32, PowerOf2.p262144);
		this.divisor = new PowerOf2Div();

		this.blockSize = new BlockSize();
		this.split = new SplitWindows();
		this.forwFFT = new ForwardFFT();

		super.setSkillType(SkillType.ADVANCED);
	}

	/**
	 * This replaces the inner input port object, so a reference taken earlier from inAudio() keeps
	 * pointing at the old one.
	 */
	public void setInAudioPort(String name, String description) {
		blockSize.setInAudioPort(name, description);
	}

	public InAudio inAudio() {
		return blockSize.inAudio;
	}

	public OutSpectrum outSpectrum() {
		return forwFFT.outAudio;
	}

	public InPowerOf2 inOverlap() {
		return overlap.inData;
	}

	public InPowerOf2 inWindowSize() {
		return windowSize.inData;
	}

	public InWindowType inWindowType() {
		return split.inWindowType;
	}

	@Override
	public Bouncelet[] getParts() {
		return new Bouncelet[] { overlap, windowSize, divisor, blockSize, split, forwFFT };
	}

	@Override
	public void createInternalConnections(Connector connector) {
		// Window size and overlap feed the divisor, whose result drives BlockSize's block size in
		// place of a user-set value.
		connector.connect(windowSize.outData, divisor.inValue1);
		connector.connect(overlap.outData, divisor.inValue2);
		connector.connect(divisor.outResult, blockSize.inBlockSize);
		// The same window size also goes straight to SplitWindows, so the block size and the
		// window length both follow it.
		connector.connect(windowSize.outData, split.inWindowSize);
		connector.connect(blockSize.outAudio, split.inAudio);
		connector.connect(split.outAudio, forwFFT.inAudio);
	}

	@Override
	protected InputPort<?>[] getMacroInputPorts() {
		// The inner block size is not exposed, since it is derived here. Callers set window size
		// and overlap instead.
		return new InputPort[] { //
				blockSize.inAudio, //
				overlap.inData, //
				windowSize.inData, //
				split.inWindowType, //
		};
	}

	@Override
	protected OutputPort<?>[] getMacroOutputPorts() {
		return new OutputPort[] { forwFFT.outAudio };
	}
}
