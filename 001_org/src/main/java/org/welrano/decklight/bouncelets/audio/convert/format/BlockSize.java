/*
 * Regroups a stream of audio waves into blocks of a chosen frame count. Each fullCycle runs
 * readParameters, setup and process in that order. The first fetches an input wave and the block
 * size, the second prepares the output and a rectangular window, and the third copies as many
 * frames as fit and advances the srcOffset and dstOffset cursors. The current wave and both
 * cursors persist across cycles, so one input can feed several output blocks or several inputs can
 * fill one. The output is marked ready only when a block is full.
 */
package org.welrano.decklight.bouncelets.audio.convert.format;

import org.welrano.common.math.Fraction;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.FlowEngine;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowFactory;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.utils.Severity;

public class BlockSize extends Bouncelet {
	public InAudio inAudio = new InAudio("in", "Input Audio Wave");
	public InPowerOf2 inBlockSize = new InPowerOf2(true, "blockSize", "Block size", PowerOf2.p512);

	public OutAudio outAudio = new OutAudio("out", "Output Audio Wave");

	private WindowInfo windowing;

	private transient WaveData srcWave;
	private transient int srcOffset;
	private transient int dstOffset;
	private transient int inputSize;
	private transient int outputSize;

	private transient boolean isDirty;
	private transient boolean isWaveRead;

	private transient Fraction timeSkew;

	public BlockSize() {
		super("audio.convert.format.blocksize", "Change the size of audio blocks", true);
		super.setSkillType(SkillType.ADVANCED);
	}

	protected BlockSize(String name, String description) {
		super(name, description, true);
	}

	protected BlockSize(String name, String description, boolean isTarget) {
		super(name, description, isTarget);
	}

	public BlockSize(PowerOf2 size, String name, String description) {
		this();
		inBlockSize = new InPowerOf2(true, name, description, size);
	}

	public InPowerOf2 getInBlockSize() {
		return inBlockSize;
	}

	public void setInAudioPort(String name, String description) {
		inAudio = new InAudio(name, description);
	}

	public void setOutAudioPort(String name, String description) {
		outAudio = new OutAudio(name, description);
	}

	@Override
	public void fullCycle(FlowEngine engine) {
		isWaveRead = false;
		readParameters(engine);
		setup();
		process(engine);
	}

	private void readParameters(FlowEngine engine) {
		if (srcWave == null) {
			engine.requestData(inAudio);
			srcWave = inAudio.read();
			srcOffset = 0;
			isWaveRead = true;
		}
		inputSize = srcWave.nbFrames;
		// The block size is read only while srcOffset is 0. After the first cycle following a
		// reset, that happens only when a cycle moved no frames, so a block in progress keeps its
		// size.
		if (srcOffset == 0) {
			ensureInput(inBlockSize, engine);
			outputSize = inBlockSize.read().intValue();
		}
	}

	private void setup() {
		boolean changes = outAudio.prepare(srcWave.nbChannels, outputSize, windowing);

		if (changes || isDirty) {

			if (!srcWave.windowing.getOverlapping().equals(PowerOf2.p1)) {
				super.log(GraphErrorType.IllegalArgument, Severity.Warning, "Warning: input is windowed. This is not supported");
			}

			float[] window = WindowFactory.getWindow(WindowType.Rectangular, outputSize);
			windowing = new WindowInfo(window, PowerOf2.p1);
			dstOffset = 0;
			// Starting the first block part-way in makes the first input fill its tail. For
			// example, input 128 and output 512 give dstOffset 384: the first cycle completes a
			// block and each later block takes four inputs. The same 384 is what getLatency
			// reports.
			if (outputSize > inputSize) {
				dstOffset = outputSize - inputSize;
			}

			isDirty = false;
		}
	}

	private void process(FlowEngine engine) {
		WaveData dstWave = outAudio.get();
		dstWave.windowing = windowing;

		if (srcOffset >= srcWave.nbFrames) {
			// readParameters may already have requested data in this cycle, and isWaveRead stops a
			// second request. An unconnected port is read without any request.
			if (inAudio.isConnected() && !isWaveRead) {
				engine.requestData(inAudio);
				isWaveRead = true;
			}
			srcWave = inAudio.read();
			srcOffset = 0;
		}

		int remaining = outputSize - dstOffset;
		int available = srcWave.nbFrames - srcOffset;
		int count = available < remaining ? available : remaining;

		for (int chan = 0; chan < srcWave.nbChannels; chan++) {
			float[] in = srcWave.data[chan];
			// The modulo keeps the index in range if a wave fetched above has more channels than
			// the output was prepared for.
			float[] out = dstWave.data[chan % dstWave.nbChannels];

			for (int i = 0; i < count; i++) {
				out[dstOffset + i] = in[srcOffset + i];
			}
		}
		dstOffset += count;
		srcOffset += count;

		outAudio.setReady(false);
		if (dstOffset >= outputSize) {
			dstOffset = 0;
			outAudio.setReady(true);
		}
	}

	@Override
	public void cycle() {
		// does nothing - everything is done on fullCycle
	}

	@Override
	protected void reset() {
		super.reset();
		srcWave = null;

		// isDirty makes the next setup rebuild the window and the start offset even when prepare
		// reports no change in output shape.
		isDirty = true;
		srcOffset = 0;
		dstOffset = 0;
	}

	@Override
	public Fraction timeSkew() {
		// The skew is output size over input size, e.g. 512/128 is 4/1. Before the first input
		// wave it is unknown, yet the scheduler may ask while inferring rates over the whole
		// graph, so 1/1 is given until then.
		if (inputSize == 0)
			return Fraction.ONE;
		// The sealed fraction is cached and rebuilt only when the output/input pair differs from
		// the one it holds.
		if (timeSkew == null || !timeSkew.equals(outputSize, inputSize)) {
			timeSkew = new Fraction(outputSize, inputSize).seal();
		}
		return timeSkew;
	}

	@Override
	public int getLatency() {
		if (outputSize > inputSize) {
			return outputSize - inputSize;
		}
		return 0;
	}
}
