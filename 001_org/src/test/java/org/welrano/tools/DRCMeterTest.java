package org.welrano.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.Collection;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.welrano.common.audio.file.AudioFiles;
import org.welrano.common.utils.ClassLoaderUtils;

public class DRCMeterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes a 16-bit stereo sine of the given amplitude, 3 seconds at 44.1 kHz.
	 */
	private static File writeSine(File file, double amplitude) throws Exception {
		// Three seconds of 44.1 kHz stereo at 16 bits is 4 bytes per frame.
		int frames = 3 * 44100;
		byte[] data = new byte[frames * 4];
		for (int i = 0; i < frames; i++) {
			short s = (short) (amplitude * 32767 * Math.sin(2 * Math.PI * 440 * i / 44100));
			for (int c = 0; c < 2; c++) {
				// The low byte comes first (little endian), and both channels get the same sample.
				data[i * 4 + c * 2] = (byte) s;
				data[i * 4 + c * 2 + 1] = (byte) (s >> 8);
			}
		}
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), new AudioFormat(44100, 16, 2, true, false), frames),
				AudioFileFormat.Type.WAVE, file);
		return file;
	}

	@Test(timeout = 60000)
	public void engineMeasuresAWaveFile() throws Exception {
		double result = new DRCMeterEngine(writeSine(folder.newFile("sine.wav"), 0.5)).process();
		// Only a loose range is checked.
		assertTrue("result " + result, result > 0.5 && result < 2.0);
	}

	@Test(timeout = 60000)
	public void consoleRunReportsEachFileAndGoesOnAfterAnUnreadableOne() throws Exception {
		File dir = folder.newFolder("music");
		File bad = new File(dir, "a-bad.wav");
		FileWriter text = new FileWriter(bad);
		text.write("not audio");
		text.close();
		File sub = new File(dir, "sub");
		sub.mkdir();
		File good = writeSine(new File(sub, "b-good.wav"), 0.5);
		File unsupported = folder.newFile("notes.txt");
		File missing = new File(dir, "missing.wav");
		// as a folder without read permission lists, also for root
		File locked = new File(folder.newFolder("locked").getPath()) {
			@Override
			public File[] listFiles(FileFilter filter) {
				return null;
			}
		};

		PrintStream err = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DRCMeter meter = new DRCMeter();
		// Skip messages go to stderr. It is captured here and restored in finally so that later
		// tests write to the real stream.
		System.setErr(new PrintStream(errors, true));
		try {
			meter.addFiles(dir, unsupported, locked, missing);
			meter.process(new PrintStream(out, true));
		} finally {
			System.setErr(err);
		}
		// folder order is the file system's
		String result = out.toString();
		// Only the two audio files print a line. The unsupported, missing and locked entries
		// report on stderr only.
		assertEquals(2, result.trim().split("\\R").length);
		assertTrue(result, result.contains("\"" + bad.getPath() + "\": Error reading file"));
		assertTrue(result, result.contains("\"" + good.getPath() + "\": +1."));
		assertTrue(errors.toString().contains("Skipping unsupported file: " + unsupported));
		assertTrue(errors.toString().contains("File not found: " + missing));
		assertTrue(errors.toString().contains("Cannot read folder: " + locked));
	}

	@Test(timeout = 10000)
	public void importersGetNoBlockOnceTheExporterEndsWithoutOne() {
		Exporter exporter = new Exporter(1);
		// With no block ever exported, readNextBlock must return null rather than wait; the
		// timeout catches a hang.
		exporter.terminate();
		assertNull(exporter.readNextBlock(0, 0));
	}

	@Test
	public void pushedDecodersAddTheirExtensions() throws Exception {
		ClassLoaderUtils.pushAllJarFiles("javasound-spi", new File("target/javasound-spi"));
		// The array carries the result out of the thread, and join() makes it visible here.
		final Collection<?>[] extensions = new Collection<?>[1];
		// a new thread gets its own AudioFiles, which reads the decoders' resource
		Thread thread = new Thread() {
			@Override
			public void run() {
				extensions[0] = AudioFiles.instance().getSupportedReadExtensions();
			}
		};
		thread.start();
		thread.join();
		assertTrue(String.valueOf(extensions[0]), extensions[0].containsAll(java.util.Arrays.asList(".mp3", ".ogg", ".flac", ".wav")));
	}
}
