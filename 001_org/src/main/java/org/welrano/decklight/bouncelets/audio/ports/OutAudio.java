/*
 * Output port for WaveData whose prepare keeps the existing buffer when channel and frame counts
 * match and allocates a new one otherwise. It returns true only when it allocated.
 */
package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.StructOutputPort;

public class OutAudio extends StructOutputPort<WaveData> {

	public OutAudio(String name, String description) {
		super(WaveData.class, name, description);
		setSkillType(SkillType.SIMPLIFIED);
	}

	public boolean prepare(int nbChannels, int nbFrames, WindowInfo windowing) {
		if (nbChannels<1) throw new IllegalArgumentException("nbChannels < 1");
		// The port is marked modified even when the buffer is kept, so each call that passes the
		// channel check flags new output.
		setModified(true);
		if ((data!=null)&&(data.nbChannels==nbChannels)&&(data.nbFrames==nbFrames)) {
			// Windowing is swapped when the buffer is kept; a null windowing keeps the current one.
			if (windowing!=null) {
				data.windowing = windowing;
				// keep windowing as unmodified
				windowing.setWindowModified(false);
			}
			return false;
		}
		data = new WaveData(nbChannels, nbFrames, windowing);
		return true;
	}

}
