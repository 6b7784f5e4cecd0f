package org.welrano.decklight.audio.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class RtAudioDeviceTest {

	@Test
	public void withoutPyrotechnixAudioIOFallsBackToJavaSound() {
		// the first attempt fails in the loader, a later one at the first native call
		for (int i = 0; i < 2; i++) {
			try {
				new RtAudioDevice();
				fail("no native library here");
			} catch (UnsatisfiedLinkError expected) {
			}
		}
		// After both failures AudioIO must hand out the Java Sound device, recognised here by its
		// preferred frame size.
		assertEquals(new JavaSoundDevice().preferredFrameSize(), AudioIO.instance().preferredFrameSize());
	}
}
