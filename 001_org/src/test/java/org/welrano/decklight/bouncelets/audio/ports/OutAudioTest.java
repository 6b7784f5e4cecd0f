/*
 * Checks that preparing an OutAudio port with null windowing keeps the WindowInfo from the
 * previous prepare, and that the data can still be cloned afterwards.
 */
package org.welrano.decklight.bouncelets.audio.ports;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;

public class OutAudioTest {

	@Test
	public void prepareWithoutWindowingKeepsTheCurrentOne() {
		OutAudio port = new OutAudio("out", "Output");
		WindowInfo windowing = WindowInfo.noWindow(64);
		port.prepare(2, 64, windowing);
		port.prepare(2, 64, null);
		assertSame(windowing, port.get().windowing);
		// the data is still cloned for a second target
		port.get().clone();
	}

}
