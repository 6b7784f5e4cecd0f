/*
 * Pulls numbered blocks from one reader slot of an Exporter and writes them to its own audio
 * output, so a graph on another engine can replay the exporter's input. Each cycle asks for the
 * next number in sequence and blocks inside the exporter until that block exists.
 */
package org.welrano.tools;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;

/**
 * Outputs the audio blocks handed out by an exporter
 */
public class Importer extends Bouncelet {

	// PORTS -----------------------------------------------------------------

	public OutAudio outAudio = new OutAudio("out", "Imported Audio Wave");

	// CODE ------------------------------------------------------------------

	private final Exporter exporter;
	private final int readerNum;
	
	private long blockNum = 0;
	private WindowInfo noWindow;
	
	public Importer(Exporter exporter, int readerNum) {
		super("audio.line.importer", "Import");
		this.exporter = exporter;
		this.readerNum = readerNum;
		super.setSkillType(SkillType.EXPERT);
	}

	@Override
	public void cycle() {
		// The returned array is the exporter's buffer for this reader and is copied out before the
		// next request can overwrite it. A null after terminate leaves the output unprepared for
		// this cycle.
		float[][] data = exporter.readNextBlock(blockNum++, readerNum);
		if (data == null) {
			return;
		}
		
		if (noWindow == null || noWindow.windowLength() != data[0].length) {
			noWindow = WindowInfo.noWindow(data[0].length);
		}
		outAudio.prepare(data.length, data[0].length, noWindow);
		WaveData output = outAudio.get();
		for (int c = 0; c < data.length; ++c) {
			System.arraycopy(data[c], 0, output.data[c], 0, data[c].length);
		}
	}
}
