/*
 * Output port for SpectrumData. Each prepare overload reduces its argument to channel count, bin
 * count, layer count, hqx mode and windowing, then calls the five-argument prepare, which
 * reallocates only when channels or bins change. Layers and hqx mode are always overwritten, while
 * windowing is replaced only when non-null.
 */
package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.HqxMode;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.StructOutputPort;

public class OutSpectrum extends StructOutputPort<SpectrumData> {

	public OutSpectrum(String name, String description) {
		super(SpectrumData.class, name, description);
		setSkillType(SkillType.SIMPLIFIED);
	}

	public boolean prepare(WaveData input) {
		return prepare(input, input.windowing);
	}

	public boolean prepare(WaveData input, WindowInfo windowing) {
		// A wave source gives one layer and no hqx mode, with the bin count taken from
		// getNbBins(PowerOf2.p1).
		return prepare(input.nbChannels, input.getNbBins(PowerOf2.p1), 1, null, windowing);
	}

	public boolean prepare(SpectrumData input) {
		return prepare(input, input.windowing);
	}

	public boolean prepare(SpectrumData input, WindowInfo windowing) {
		return prepare(input.nbChannels, input.nbBins, input.nbLayers, input.hqxMode, windowing);
	}

	public boolean prepare(int nbChannels, int nbBins, int nbLayers, HqxMode hqxMode, WindowInfo windowing) {
		setModified(true);
		boolean result = false;
		// nbLayers is not compared, so a change in layer count alone keeps the buffer and returns
		// false.
		if ((data==null)||(data.nbChannels!=nbChannels)||(data.nbBins!=nbBins)) {
			data = new SpectrumData(nbChannels, nbBins);
			result = true;
		}
		data.nbLayers = nbLayers;
		data.hqxMode = hqxMode;
		if (windowing != null) data.windowing = windowing;
		return result;
	}

}
