/*
 * Turns a stream of audio blocks into overlapping analysis windows. Each cycle shifts the
 * per-channel history left by the block length, appends the new block, and writes the history
 * times the analysis window to outAudio. A WindowInfo giving the window and overlapping goes with
 * the output. The history persists across cycles, so windows produced before windowSize frames
 * have arrived begin with zeros; reset drops it. The WindowInfo is rebuilt only when the window
 * array, compared by reference, or the overlapping changes.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.advanced;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowFactory;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.InWindowType;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;

/**
 * Keeps the last windowSize frames of each channel and, for every input block (the shift),
 * outputs them multiplied by the analysis window; the overlapping is windowSize / shift.
 */
public class SplitWindows extends Bouncelet {
	public InAudio inAudio = new InAudio("in", "Input audio wave");
	/**
	 * Created in the constructor so that the caller can choose its default size.
	 */
	public InPowerOf2 inWindowSize;
	public InWindowType inWindowType = new InWindowType("window", "Analysis window", WindowType.Hann);

	public OutAudio outAudio = new OutAudio("out", "Output audio windows");

	private transient float[][] history;
	private transient WindowInfo windowing;

	public SplitWindows() {
		this(PowerOf2.p2048);
	}

	public SplitWindows(PowerOf2 defaultWindowSize) {
		super("audio.convert.format.advanced.splitwindows", "Split audio wave into overlapping windows");
		inWindowSize = new InPowerOf2(false, "windowSize", "Window size [frames]", defaultWindowSize);
		super.setSkillType(SkillType.EXPERT);
	}

	@Override
	public void cycle() {
		WaveData input = inAudio.read();
		int size = inWindowSize.read().intValue();
		// The length of the input block becomes the hop between successive windows.
		int shift = input.nbFrames;

		if (history == null || history.length != input.nbChannels || history[0].length != size)
			history = new float[input.nbChannels][size];

		float[] window = WindowFactory.getWindow(inWindowType.read(), size);
		// For example, windowSize 2048 with 512 frame blocks gives an overlapping of 4. A block as
		// long as or longer than the window makes size / shift 0 or 1, so the overlapping is 1.
		PowerOf2 overlapping = PowerOf2.fromInt(Math.max(1, size / shift));
		if (windowing == null || windowing.getWindow() != window || windowing.getOverlapping() != overlapping)
			windowing = new WindowInfo(window, overlapping);

		outAudio.prepare(input.nbChannels, size, windowing);
		WaveData output = outAudio.get();

		for (int chan = 0; chan < input.nbChannels; chan++) {
			float[] hist = history[chan];
			float[] in = input.data[chan];
			// Drop the oldest frames and append the new block (only its end if it is longer than
			// the window).
			if (shift < size) {
				System.arraycopy(hist, shift, hist, 0, size - shift);
				System.arraycopy(in, 0, hist, size - shift, shift);
			} else {
				// For example, a 4096 frame block with a 2048 frame window keeps input frames 2048
				// to 4095.
				System.arraycopy(in, shift - size, hist, 0, size);
			}
			float[] out = output.data[chan];
			for (int i = 0; i < size; i++)
				out[i] = hist[i] * window[i];
		}
	}

	@Override
	protected void reset() {
		super.reset();
		history = null;
	}

}
