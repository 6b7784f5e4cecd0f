/*
 * Covers three io helpers. Prefs must store objects and read them back, including a 20000-byte
 * array well past the 8192-character cap java.util.prefs puts on one value. RandomFileInputStream
 * must let Java Sound probe a WAV header and still read from byte 0 afterwards. TempFileManager
 * must place files in the application's temp folder.
 */
package org.welrano.common.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Random;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.welrano.common.utils.AppUtils;

public class PrefsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void objectsRoundTripSmallAndInParts() {
        byte[] large = new byte[20000];
        // Seeded random bytes give content with no repeating pattern, and a failure reproduces run
        // after run.
        new Random(1).nextBytes(large);
        try {
            Prefs.putObject(PrefsTest.class, "small", "value");
            Prefs.putObject(PrefsTest.class, "large", large);
            assertEquals("value", Prefs.getObject(PrefsTest.class, "small", null, String.class));
            assertArrayEquals(large, Prefs.getObject(PrefsTest.class, "large", null, byte[].class));
            // An absent key returns the given default, here null.
            assertNull(Prefs.getObject(PrefsTest.class, "missing", null, String.class));
        } finally {
            // Removal in finally keeps these entries from staying in the user's preference store
            // after the test.
            Prefs.remove(PrefsTest.class, "small");
            Prefs.remove(PrefsTest.class, "large");
        }
    }

    @Test
    public void randomFileInputStreamLetsJavaSoundMarkAndReset() throws Exception {
        File wav = folder.newFile("silence.wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[4000]), new AudioFormat(8000, 16, 1, true, false), 2000),
                AudioFileFormat.Type.WAVE, wav);
        RandomFileInputStream in = new RandomFileInputStream(wav);
        try {
            // Java Sound marks the stream, reads the header and resets; the next read must still
            // begin at byte 0, which is why "RIFF" follows.
            assertEquals(2000, AudioSystem.getAudioFileFormat(in).getFrameLength());
            byte[] riff = new byte[4];
            assertEquals(4, in.read(riff));
            assertEquals("RIFF", new String(riff, "US-ASCII"));
            // Skipping far past the end returns only what is left: the file length minus the 4
            // bytes already read. After that, available is 0.
            assertEquals(wav.length() - 4, in.skip(Long.MAX_VALUE / 2));
            assertEquals(0, in.available());
        } finally {
            in.close();
        }
    }

    @Test
    public void tempFilesLiveInTheApplicationsTempFolder() throws Exception {
        File temp = TempFileManager.createTempFile("prefs", ".tmp");
        try {
            // The parent folder is the application name with "-temp" appended.
            assertEquals(AppUtils.getAppName() + "-temp", temp.getParentFile().getName());
        } finally {
            temp.delete();
        }
    }
}
