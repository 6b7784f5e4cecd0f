/*
 * Merges windowed audio back into a stream and regroups it into output blocks. A MergeWindows
 * stage feeds a BlockSize whose default size is 64 frames. The BlockSize output is the macro's
 * only output, and getMerger gives direct access to the merger for further setup.
 */
package org.welrano.decklight.bouncelets.audio.convert.format;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.MergeWindows;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * -----------    -------------
 * @--|mergeWaves|--| blockSize |-->
 * -----------    -------------
 * 
 * Merge windowed audio to an audio stream.
 */
public class WindowsToWave extends MacroBouncelet {

	private final MergeWindows merge;
	private final BlockSize blockSize;

	public WindowsToWave() {
		super("audio.convert.format.windows2wave", "Convert audio windows to audio wave");

		this.merge = new MergeWindows();
		// Unlike SpectrumToWave, the default block size here is fixed at 64 rather than taken from
		// AudioConfig.
		this.blockSize = new BlockSize(PowerOf2.p64, "blockSize", "Output block size");

		super.setSkillType(SkillType.EXPERT);
	}

	public InAudio getInAudio() {
		return merge.inAudio;
	}

	public OutAudio getOutAudio() {
		return blockSize.outAudio;
	}

	public MergeWindows getMerger() {
		return merge;
	}

	@Override
	public Bouncelet[] getParts() {
		return new Bouncelet[] { merge, blockSize };
	}

	@Override
	public void createInternalConnections(Connector connector) {
		connector.connect(merge.outAudio, blockSize.inAudio);

		// The post window is written as rectangular each time the internal connections are made,
		// so any earlier write to this port is replaced at that point. The port stays an exposed
		// input.
		merge.inPostWindow.write(WindowType.Rectangular);
	}

	@Override
	protected InputPort<?>[] getMacroInputPorts() {
		return new InputPort[] { //
				merge.inAudio, //
				merge.inPostWindow, //
				blockSize.inBlockSize, //
		};
	}

	@Override
	protected OutputPort<?>[] getMacroOutputPorts() {
		return new OutputPort[] { blockSize.outAudio };
	}
}
