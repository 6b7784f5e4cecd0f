/*
 * Builds a spectrum-to-wave converter from three inner stages chained in order: a backward FFT, a
 * window merger and a BlockSize regrouper. Spectra enter the FFT, its audio passes through the
 * merger, and the merger's output is cut into blocks. The block size defaults to the configured
 * audio block size. The accessor methods hand out the inner ports so callers can wire the macro as
 * a single node.
 */
package org.welrano.decklight.bouncelets.audio.convert.format;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.BackwardFFT;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.MergeWindows;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.InWindowType;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

public class SpectrumToWave extends MacroBouncelet {

	private final BackwardFFT backFFT;
	private final MergeWindows merge;
	private final BlockSize blockSize;

	public SpectrumToWave() {
		super("audio.convert.format.spectrum2wave", "Convert audio spectrum to audio wave");

		this.backFFT = new BackwardFFT();
		this.merge = new MergeWindows();
		this.blockSize = new BlockSize(AudioConfig.getBlockSize(), "blockSize", "Output block size");

		super.setSkillType(SkillType.ADVANCED);
		// The block-size port is marked expert while the macro itself stays advanced.
		blockSize.getInBlockSize().setSkillType(SkillType.EXPERT);
	}

	/**
	 * This replaces the inner output port object, so an OutAudio obtained earlier from outAudio()
	 * still refers to the old one.
	 */
	public void setOutAudioPort(String name, String description) {
		blockSize.setOutAudioPort(name, description);
	}

	public InSpectrum inSpectrum() {
		return backFFT.inSpectrum;
	}

	public OutAudio outAudio() {
		return blockSize.outAudio;
	}

	public InWindowType inWindow() {
		return merge.inPostWindow;
	}

	public InPowerOf2 inBlockSize() {
		return blockSize.inBlockSize;
	}

	@Override
	public Bouncelet[] getParts() {
		return new Bouncelet[] { backFFT, merge, blockSize };
	}

	@Override
	public void createInternalConnections(Connector connector) {
		connector.connect(backFFT.outAudio, merge.inAudio);
		connector.connect(merge.outAudio, blockSize.inAudio);
	}

	@Override
	protected InputPort<?>[] getMacroInputPorts() {
		// The exposed inputs are the FFT's spectrum, the merger's post window and the block size.
		// The links between stages stay internal.
		return new InputPort[] { //
				backFFT.inSpectrum, //
				merge.inPostWindow, //
				blockSize.inBlockSize, //
		};
	}

	@Override
	protected OutputPort<?>[] getMacroOutputPorts() {
		return new OutputPort[] { blockSize.outAudio };
	}
}
