/*
 * Output port for FrequenciesData whose prepare marks the port modified. It keeps the buffer when
 * channel and bin counts match and returns true only when it allocated a new one.
 */
package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.FrequenciesData;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.StructOutputPort;

public class OutFrequencies extends StructOutputPort<FrequenciesData> {

	public OutFrequencies(String name, String description) {
		super(FrequenciesData.class, name, description);
		setSkillType(SkillType.SIMPLIFIED);
	}

	public boolean prepare(int nbChannels, int nbBins) {
		setModified(true);
		if ((data!=null)&&(data.nbBins==nbBins)&&(data.nbChannels==nbChannels)) {
			return false;
		}
		data = new FrequenciesData(nbChannels, nbBins);
		return true;
	}

}
