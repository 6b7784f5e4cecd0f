package org.welrano.decklight.bouncelets.audio.convert.format.advanced;

import java.util.Arrays;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowFactory;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.InWindowType;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;

/**
 * Overlap-adds windowed audio back into a wave: each input window is multiplied by the synthesis
 * window and added to the running sum, and the first windowSize / overlapping frames, now
 * complete, are output. They are divided by the sum of analysis times synthesis window over the
 * overlapping windows, so split then merge gives the input back, delayed by windowSize - shift.
 */
public class MergeWindows extends Bouncelet {
	public InAudio inAudio = new InAudio("in", "Input audio windows");
	public InWindowType inPostWindow = new InWindowType("postWindow", "Synthesis window", WindowType.Hann);

	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	private transient float[][] sums;
	private transient float[] norm;
	private transient float[] normPre;
	private transient float[] normPost;
	private transient WindowInfo windowing;
	private transient int latency;

	public MergeWindows() {
		super("audio.convert.format.advanced.mergewindows", "Merge overlapping windows into an audio wave");
		super.setSkillType(SkillType.EXPERT);
	}

	@Override
	public void cycle() {
		WaveData input = inAudio.read();
		int size = input.nbFrames;
		// The hop between windows, e.g. 2048 frames with an overlapping of 4 give 512.
		int shift = size / input.windowing.getOverlapping().intValue();
		float[] pre = input.windowing.getWindow();
		float[] post = WindowFactory.getWindow(inPostWindow.read(), size);

		if (sums == null || sums.length != input.nbChannels || sums[0].length != size)
			sums = new float[input.nbChannels][size];
		// The windows are compared by identity, so a new array with the same content also
		// recomputes the normalisation.
		if (norm == null || norm.length != shift || pre != normPre || post != normPost) {
			norm = new float[shift];
			for (int i = 0; i < shift; i++) {
				double sum = 0;
				// Output frame i collects window frames i, i + shift, i + 2 * shift and so on, one
				// from each overlapping window. With all-one windows and an overlapping of 4 the
				// sum is 4 and norm 0.25.
				for (int j = i; j < size; j += shift)
					sum += pre[j] * post[j];
				// Where both windows are zero nothing was kept, so nothing is given back.
				norm[i] = (sum > 1e-6) ? (float) (1.0 / sum) : 0f;
			}
			normPre = pre;
			normPost = post;
		}
		// The output is plain audio of shift frames, with no window.
		if (windowing == null || windowing.windowLength() != shift)
			windowing = WindowInfo.noWindow(shift);
		// E.g. 2048 - 512 = 1536 frames.
		latency = size - shift;

		outAudio.prepare(input.nbChannels, shift, windowing);
		WaveData output = outAudio.get();

		for (int chan = 0; chan < input.nbChannels; chan++) {
			float[] sum = sums[chan];
			float[] in = input.data[chan];
			float[] out = output.data[chan];
			for (int i = 0; i < size; i++)
				sum[i] += in[i] * post[i];
			for (int i = 0; i < shift; i++)
				out[i] = sum[i] * norm[i];
			// Moves the running sum on by one hop and clears the freed end, so the next window
			// lines up with it.
			System.arraycopy(sum, shift, sum, 0, size - shift);
			Arrays.fill(sum, size - shift, size, 0f);
		}
	}

	@Override
	protected void reset() {
		super.reset();
		// Drops the partial overlap sums so nothing from before the reset is added in; the
		// normalisation is kept.
		sums = null;
	}

	@Override
	public int getLatency() {
		return latency;
	}

}
