/*
 * Checks the base bouncelet contract on single bouncelets and small graphs. Ports are found from
 * the current field values and get their owner. The input rate is copied, and reset empties
 * outputs only. An in-place effect hands on the same data, an input accepts one source, and a
 * queue input keeps every value. Value bouncelets compute block sizes and products, and latencies
 * come from the inputs. Graph tests build a BounceletGraph with true and add every bouncelet
 * before connecting. Those that run it call reset before a single cycleManual and dispose at the
 * end. The other tests write inputs and call cycle or the port methods directly.
 */
package org.welrano.decklight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.welrano.common.math.Fraction;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.BlockSize;
import org.welrano.decklight.bouncelets.audio.effect.base.AddWaves;
import org.welrano.decklight.bouncelets.audio.effect.base.Gain;
import org.welrano.decklight.bouncelets.audio.line.BlackHole;
import org.welrano.decklight.bouncelets.audio.line.Silence;
import org.welrano.decklight.bouncelets.signal.Mul;
import org.welrano.decklight.bouncelets.signal.PowerOf2Div;
import org.welrano.decklight.bouncelets.signal.values.PowerOfTwo;
import org.welrano.decklight.macro.IncarnatedBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.QueueInputPort;
import org.welrano.decklight.ports.QueueOutputPort;

/**
 * The rules the engine rests on: port discovery, rates, latency, reset, in-place sharing,
 * connections and the value bouncelets.
 */
public class BounceletTest {

	@Test
	public void portsAreFoundAfterConstructionAndOwnedInOnePass() {
		// this constructor and setInAudioPort replace port fields after super(..)
		BlockSize blockSize = new BlockSize(PowerOf2.p1024, "size", "Size");
		blockSize.setInAudioPort("wave", "Wave");
		// Expects the list to hold the port objects now in the fields, inAudio then inBlockSize,
		// so discovery must read the fields after the constructor and setInAudioPort have run.
		assertEquals(Arrays.asList(blockSize.inAudio, blockSize.inBlockSize), blockSize.getInputPorts());
		// outputs get their owner together with the inputs
		assertSame(blockSize, blockSize.outAudio.getBouncelet());
		assertEquals(Arrays.asList(blockSize.outAudio), blockSize.getOutputPorts());
	}

	@Test
	public void inputRateIsKeptAsCopy() {
		Bouncelet silence = new Silence();
		Fraction rate = new Fraction(512);
		silence.setInpRate(rate);
		// Changing the caller's Fraction afterwards must leave the stored rate at 512, which holds
		// only if setInpRate keeps its own copy.
		rate.set(7);
		assertEquals(new Fraction(512), silence.getInpRate());
		// Passing null makes the rate count as unknown.
		silence.setInpRate(null);
		assertFalse(silence.isInpRateKnown());
	}

	@Test
	public void resetClearsOutputsButKeepsInputs() {
		Silence silence = new Silence();
		silence.inChannels.write(3);
		// One cycle with 3 written to inChannels gives a wave with 3 channels.
		silence.cycle();
		assertEquals(3, silence.outAudio.get().nbChannels);
		// After reset the output holds nothing while the input still peeks as 3, so reset must not
		// wipe values set from outside.
		silence.reset();
		assertNull(silence.outAudio.get());
		assertEquals(3, silence.inChannels.peek().intValue());
	}

	@Test
	public void inPlaceOutputSharesInputData() {
		BounceletGraph graph = new BounceletGraph(true);
		Silence silence = new Silence();
		Gain gain = new Gain();
		BlackHole hole = new BlackHole();
		graph.addBouncelet(silence);
		graph.addBouncelet(gain);
		graph.addBouncelet(hole);
		graph.addConnection(silence.outAudio, gain.inAudio);
		graph.addConnection(gain.outAudio, hole.inAudio);
		graph.reset();
		graph.cycleManual();
		// The hole's input holds the very object Silence produced, so Gain passed its input block
		// on as its output instead of making a new one.
		assertSame(silence.outAudio.get(), hole.inAudio.peek());
		graph.dispose();
	}

	@Test
	public void inputTakesOnlyOneSource() {
		BounceletGraph graph = new BounceletGraph(true);
		Silence first = new Silence();
		Silence second = new Silence();
		BlackHole hole = new BlackHole();
		graph.addBouncelet(first);
		graph.addBouncelet(second);
		graph.addBouncelet(hole);
		assertTrue(graph.addConnection(first.outAudio, hole.inAudio));
		// A second source for an input that is already connected is refused with false and leaves
		// the first connection in place.
		assertFalse(graph.addConnection(second.outAudio, hole.inAudio));
		assertSame(first.outAudio, hole.inAudio.getSource());
		graph.dispose();
	}

	/** A queue output and a queue input. */
	private static class Queues extends Bouncelet {
		/**
		 * Both ports carry Integer values; the test connects one instance's output to another
		 * instance's input.
		 */
		public QueueOutputPort<Integer> outValue = new QueueOutputPort<Integer>(Integer.class, "out", "Out");
		public QueueInputPort<Integer> inValue = new QueueInputPort<Integer>(Integer.class, "in", "In");

		Queues() {
			super("queues", "Queues");
		}

		@Override
		public void cycle() {
		}
	}

	@Test
	public void queueInputTakesEachSourceValueOnce() {
		Queues source = new Queues();
		Queues target = new Queues();
		// Asks for the output ports first, which, as the first test shows, is when ports get their
		// owning bouncelet; only then is the connection made.
		source.getOutputPorts();
		target.inValue.connect(source.outValue);
		// two pulls within one source cycle
		source.outValue.write(1);
		// Each readFromSource pulls the value just written, with no source cycle run between the
		// two pulls.
		target.inValue.readFromSource();
		source.outValue.write(2);
		target.inValue.readFromSource();
		// Both values wait in write order: read returns 1 and then 2, and isModified turns false
		// once the queue is empty.
		assertTrue(target.inValue.isModified());
		assertEquals(1, target.inValue.read().intValue());
		assertEquals(2, target.inValue.read().intValue());
		assertFalse(target.inValue.isModified());
	}

	@Test
	public void latencyBoundsComeFromFastestAndSlowestInput() {
		BounceletGraph graph = new BounceletGraph(true);
		Silence fast = new Silence();
		// Reports a latency of 100 while fast keeps the default, which the checks below take as 0.
		Silence slow = new Silence() {
			@Override
			public int getLatency() {
				return 100;
			}
		};
		AddWaves add = new AddWaves();
		BlackHole hole = new BlackHole();
		graph.addBouncelet(fast);
		graph.addBouncelet(slow);
		graph.addBouncelet(add);
		graph.addBouncelet(hole);
		graph.addConnection(fast.outAudio, add.inAudio1);
		graph.addConnection(slow.outAudio, add.inAudio2);
		graph.addConnection(add.outAudio, hole.inAudio);
		graph.reset();
		graph.cycleManual();
		// package-private bookkeeping, reached through the base type
		Bouncelet b = add;
		// The minimum over add's inputs comes from fast (0) and the maximum comes from slow (100).
		assertEquals(0, b.getMinInLatency());
		assertEquals(100, b.getMaxInLatency());
		graph.dispose();
	}

	@Test
	public void valueBounceletsPassAndComputeValues() {
		BounceletGraph graph = new BounceletGraph(true);
		Silence silence = new Silence();
		// A window value of p2048, with p32 and p65536 also given.
		PowerOfTwo window = new PowerOfTwo("blockSize", "Window", PowerOf2.p2048, PowerOf2.p32, PowerOf2.p65536);
		PowerOfTwo overlap = new PowerOfTwo("overlap", "Overlap", PowerOf2.p4);
		PowerOf2Div div = new PowerOf2Div();
		BlockSize blockSize = new BlockSize();
		for (Bouncelet b : new Bouncelet[] { silence, window, overlap, div, blockSize }) {
			graph.addBouncelet(b);
		}
		graph.addConnection(window.outData, div.inValue1);
		graph.addConnection(overlap.outData, div.inValue2);
		// div's result, 2048 / 4 = 512, feeds the block size input of blockSize.
		graph.addConnection(div.outResult, blockSize.inBlockSize);
		graph.addConnection(silence.outAudio, blockSize.inAudio);
		graph.reset();
		graph.cycleManual();
		// The silent audio leaves in blocks of 512 frames, the quotient computed above.
		assertEquals(512, blockSize.outAudio.get().nbFrames);
		// the input port is named after the value bouncelet, so macros can expose several
		assertEquals("overlap", overlap.inData.getName());
		graph.dispose();

		Mul mul = new Mul();
		mul.inValue1.write(-30.0);
		mul.inValue2.write(1.0 / 3);
		// Runs without a graph: -30 × (1/3) = -10, checked within 1e-9 because 1/3 is not exact in
		// binary.
		mul.cycle();
		assertEquals(-10.0, mul.outResult.get(), 1e-9);
	}

	@Test
	public void incarnatedCopyKeepsChangedBlockSize() {
		IncarnatedBouncelet macro = new IncarnatedBouncelet(Gain.class);
		macro.setBlockSize(PowerOf2.p4096);
		BounceletBase copy = macro.newInstance();
		for (InputPort<?> port : copy.getInputPorts()) {
			if (port.getName().equals("blockSize")) {
				// The copy's blockSize port must peek p4096 rather than its default, so
				// newInstance carries the changed value over.
				assertEquals(PowerOf2.p4096, port.peek());
				return;
			}
		}
		// Reached only if the copy has no input named blockSize.
		throw new AssertionError("no blockSize port");
	}
}
