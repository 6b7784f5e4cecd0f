/*
 * Captures System.out and System.err while Log prints an info, a warning and an error, then checks
 * what each stream received.
 */
package org.welrano.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LogTest {

	@Test
	public void warningsGoToStdoutErrorsToStderrAndInfoIsBelowTheDefaultLevel() {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(outBytes, true));
		System.setErr(new PrintStream(errBytes, true));
		// The streams are restored in finally so later output reaches the console even if Log
		// throws.
		try {
			Log.info("Entering realtime priority");
			Log.warning("Capture rate {1} != Playback rate {0}", 44100, 48000);
			Log.error("Failed to close audio device: {0}", "busy");
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		String nl = System.getProperty("line.separator");
		// {1} is the second argument, so 48000 comes first; the info line appears in neither
		// stream.
		assertEquals("Warning: Capture rate 48000 != Playback rate 44100" + nl, outBytes.toString());
		assertEquals("Error: Failed to close audio device: busy" + nl, errBytes.toString());
	}
}
