/*
 * Plays a one-second stereo WAV through the spectrum bouncelets with SimpleEngine and checks the
 * results. A wave to spectrum to wave round trip returns the input after a fixed delay. Wave to
 * frequencies puts its peaks at the bins of the two tones with the expected magnitude. Spectrum to
 * frequencies takes the magnitude of each complex bin. setUp fixes the global sample rate and
 * block size and writes the input file before each test; reader attaches that file to a
 * non-real-time FileReader.
 */
package org.welrano.decklight.bouncelets.audio.convert.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.AudioGraphs;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.FrequenciesData;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SampleRate;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.line.FileReader;
import org.welrano.decklight.bouncelets.audio.ports.InFrequencies;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;
import org.welrano.tools.SimpleEngine;

public class SpectrumMacrosTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private float[] left;
	private float[] right;
	private File file;

	@Before
	public void setUp() throws Exception {
		// AudioConfig is global, so it is set before every test; the bin and latency numbers below
		// assume 44100 Hz and 512-frame blocks.
		AudioConfig.setSampleRate(SampleRate.r44100);
		AudioConfig.setBlockSize(PowerOf2.p512);
		int n = 44100;
		left = new float[n];
		right = new float[n];
		// A fixed seed keeps the noise, and so the expected peaks, the same on each run.
		Random random = new Random(4);
		for (int i = 0; i < n; i++) {
			// Left is 1000 Hz at 0.4 plus noise within ±0.1; right is a clean 5000 Hz at 0.5.
			left[i] = (float) (0.4 * Math.sin(2 * Math.PI * 1000 * i / 44100.0) + 0.2 * (random.nextDouble() - 0.5));
			right[i] = (float) (0.5 * Math.sin(2 * Math.PI * 5000 * i / 44100.0));
		}
		file = AudioGraphs.writeWav(folder.newFile("in.wav"), left, right);
	}

	private FileReader reader(SimpleEngine engine) throws Exception {
		FileReader reader = new FileReader();
		reader.setRealTime(false);
		engine.addBouncelets(reader);
		engine.setInput(reader.inFile, file.toURI().toURL());
		return reader;
	}

	/** Smallest lag at which out matches in, or -1. */
	private static int lagOf(float[] in, float[] out, int maxLag) {
		for (int lag = 0; lag <= maxLag; lag++) {
			boolean match = true;
			for (int i = 0; match && i < in.length && i + lag < out.length; i++)
				match = Math.abs(out[i + lag] - in[i]) < 1e-3;
			if (match)
				return lag;
		}
		return -1;
	}

	@Test
	public void spectrumRoundTripGivesTheInputBackAfterTheLatency() throws Exception {
		SimpleEngine engine = new SimpleEngine();
		engine.init();
		FileReader reader = reader(engine);
		WaveToSpectrum toSpectrum = new WaveToSpectrum();
		SpectrumToWave toWave = new SpectrumToWave();
		AudioGraphs.Capture capture = new AudioGraphs.Capture();
		AudioGraphs.Capture input = new AudioGraphs.Capture();
		engine.addBouncelets(toSpectrum, toWave, capture, input);
		engine.connect(reader.outAudio, toSpectrum.inAudio());
		// A second capture of the raw reader output is the reference the lag is measured against.
		engine.connect(reader.outAudio, input.inAudio);
		engine.connect(toSpectrum.outSpectrum(), toWave.inSpectrum());
		engine.connect(toWave.outAudio(), capture.inAudio);
		// window 1024, overlap 4 (shift 256), Blackman analysis and Hann synthesis
		engine.setInput(toSpectrum.inWindowSize(), PowerOf2.p1024);
		engine.setInput(toSpectrum.inWindowType(), WindowType.Blackmann);
		engine.setInput(toWave.inWindow(), WindowType.Hann);
		engine.commitPlayAndWaitForStop();
		engine.dispose();

		// latency: window - shift, plus 256 to fill the first 512 frames output block
		assertTrue(capture.channel(0).length > left.length);
		// 1024 - 256 + 256 = 1024 frames for the left channel, noise included.
		assertEquals(1024 - 256 + 256, lagOf(input.channel(0), capture.channel(0), 4096));
		assertEquals(1024, lagOf(input.channel(1), capture.channel(1), 4096));
	}

	public static class FrequenciesCapture extends Bouncelet {
		public InFrequencies inFreqs = new InFrequencies("in", "Captured frequencies");
		/**
		 * Copy of the 40th block read, or null if fewer arrived.
		 */
		private float[][] middle;
		private int count;

		public FrequenciesCapture() {
			super("test.frequencies", "Keep one block of frequencies", true);
		}

		@Override
		public boolean isSink() {
			return true;
		}

		@Override
		public void cycle() {
			FrequenciesData data = inFreqs.read();
			// The 40th block starts 39 × 512 = 19968 frames in, well inside the one-second input;
			// clone keeps it apart from later writes.
			if (++count == 40)
				middle = data.clone().data;
		}
	}

	private static int peak(float[] values) {
		// Index of the first largest value; ties keep the earlier index.
		int result = 0;
		for (int i = 0; i < values.length; i++)
			if (values[i] > values[result])
				result = i;
		return result;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void waveToFrequenciesGivesTheMagnitudesOfEachChannel() throws Exception {
		SimpleEngine engine = new SimpleEngine();
		engine.init();
		FileReader reader = reader(engine);
		WaveToFrequencies toFrequencies = new WaveToFrequencies();
		FrequenciesCapture capture = new FrequenciesCapture();
		engine.addBouncelets(toFrequencies, capture);
		// The ports are taken by index, the first input and the first output, and cast to their
		// data types.
		engine.connect(reader.outAudio, (InputPort<WaveData>) toFrequencies.getInputPorts().get(0));
		engine.connect((OutputPort<FrequenciesData>) toFrequencies.getOutputPorts().get(0), capture.inFreqs);
		engine.commitPlayAndWaitForStop();
		engine.dispose();

		// 512 frames: 257 bins of 86.13 Hz; 1000 Hz is near bin 12, 5000 Hz near bin 58
		assertEquals(257, capture.middle[0].length);
		// 1000 / 86.13 ≈ 11.6 gives bin 12 and 5000 / 86.13 ≈ 58.05 gives bin 58; the left noise
		// must not move the left peak.
		assertEquals(12, peak(capture.middle[0]));
		assertEquals(58, peak(capture.middle[1]));
		// a 0.5 sine over 512 frames gives about 0.5 * 512 / 2 in its bins, whatever the channel count
		float around = capture.middle[1][57] + capture.middle[1][58] + capture.middle[1][59];
		// About 128 is expected; the wide 80 to 180 band allows for energy spread past these three
		// bins.
		assertTrue("magnitude " + around, around > 80 && around < 180);
	}

	@Test
	public void spectrumToFrequenciesKeepsEachChannelsMagnitudes() {
		SpectrumData stereo = new SpectrumData(2, 5);
		// Bin 2 of channel 1 gets 3 and 4, whose magnitude is sqrt(9 + 16) = 5.
		stereo.data[1][2].set(3f, 4f);
		SpectrumToFrequencies toFrequencies = new SpectrumToFrequencies();
		// Driven without an engine: write the input, cycle once, read the output.
		toFrequencies.inSpectrum.write(stereo);
		toFrequencies.cycle();
		assertEquals(5f, toFrequencies.outFreqs.get().data[1][2], 1e-6f);
	}

}
