/*
 * Writes a 200-frame mono WAV, reads its format through AudioFiles, then walks the process's open
 * descriptors under /proc/self/fd to check that none still refers to the file.
 */
package org.welrano.common.audio.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class AudioFilesTest {

	@Test
	public void readingTheFormatOfAFileClosesIt() throws Exception {
		File wav = File.createTempFile("audiofiles", ".wav");
		wav.deleteOnExit();
		// 400 zero bytes at 2 bytes per frame give the 200 frames the reported format must show.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[400]),
				new AudioFormat(8000, 16, 1, true, false), 200), AudioFileFormat.Type.WAVE, wav);
		assertEquals(200, AudioFiles.instance().getAudioFileFormat(wav).getFrameLength());
		// the files this process holds open
		for (File fd : new File("/proc/self/fd").listFiles()) {
			// Each /proc/self/fd entry is a link; its canonical path is the file that descriptor
			// holds open.
			assertFalse(fd.getCanonicalPath(), fd.getCanonicalPath().equals(wav.getCanonicalPath()));
		}
	}
}
