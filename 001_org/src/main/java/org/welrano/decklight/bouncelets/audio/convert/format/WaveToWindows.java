/*
 * Wires a BlockSize stage, whose block size serves as the shift between windows, into
 * SplitWindows, which builds windows of its own size. The shift size and the window size are
 * separate settings with nothing here linking them. setOverlap writes both, plus the window type,
 * into the inner ports.
 */
package org.welrano.decklight.bouncelets.audio.convert.format;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.SplitWindows;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * <pre>
 *   -----------    -------------
 * @--| blockSize |--| splitWaves |-->
 *   -----------    -------------
 * 
 * Convert an audio stream to windowed audio, 
 * using the needed overlapping to honor the 
 * specified windowing parameters.
 * 
 * blockSize: number of bins extracted at a time for FFT
 * </pre>
 */
public class WaveToWindows extends MacroBouncelet {

	private final BlockSize blockSize;
	private final SplitWindows split;

	public WaveToWindows() {
		super("audio.convert.format.wave2windows", "Convert audio wave to audio windows");

		// temporary values
		this.blockSize = new BlockSize(PowerOf2.p64, "shiftSize", "Overlapping shift");
		this.split = new SplitWindows(PowerOf2.p128);

		super.setSkillType(SkillType.EXPERT);
	}

	/**
	 * These getters return the inner ports of the first and last stage, so callers connect to them
	 * directly.
	 */
	public InAudio getInAudio() {
		return blockSize.inAudio;
	}

	public OutAudio getOutAudio() {
		return split.outAudio;
	}

	/**
	 * Configure the overlapping windows generation.
	 */
	public void setOverlap(PowerOf2 windowSize, PowerOf2 shiftSize, WindowType wType) {
		// The writes go into the same inner ports that are exposed as macro inputs, so this sets
		// the values a caller could otherwise set through those inputs.
		this.blockSize.inBlockSize.write(shiftSize);
		this.split.inWindowSize.write(windowSize);
		this.split.inWindowType.write(wType);
	}

	@Override
	public Bouncelet[] getParts() {
		return new Bouncelet[] { blockSize, split };
	}

	@Override
	public void createInternalConnections(Connector connector) {
		connector.connect(blockSize.outAudio, split.inAudio);
	}

	@Override
	protected InputPort<?>[] getMacroInputPorts() {
		// Shift size and window size are exposed as two independent inputs, unlike WaveToSpectrum
		// where the block size is derived.
		return new InputPort[] { //
				blockSize.inAudio, //
				blockSize.inBlockSize, //
				split.inWindowSize, //
				split.inWindowType, //
		};
	}

	@Override
	protected OutputPort<?>[] getMacroOutputPorts() {
		return new OutputPort[] { split.outAudio };
	}
}
