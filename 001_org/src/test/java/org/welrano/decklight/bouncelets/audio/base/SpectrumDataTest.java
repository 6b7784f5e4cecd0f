/*
 * Checks that copyTo into a SpectrumData of the same shape carries nbLayers over, so the target
 * reports 2 audio channels.
 */
package org.welrano.decklight.bouncelets.audio.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SpectrumDataTest {

	@Test
	public void copyToASameShapedTargetCopiesTheLayers() {
		SpectrumData layered = new SpectrumData(4, 5);
		layered.nbLayers = 2;
		SpectrumData target = new SpectrumData(4, 5);
		layered.copyTo(target);
		assertEquals(2, target.audioChannels());
	}

}
