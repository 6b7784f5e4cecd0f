/*
 * Holds the audio settings shared by every line: sample rate, block size in frames and buffer
 * count. They live in static fields, so every instance and every static caller sees the same
 * values. Class loading seeds the block size and buffer count from the audio device's preferred
 * values. After that, cycle() copies any modified input port into the statics, and the static
 * setters can change them directly.
 */
package org.welrano.decklight.bouncelets.audio.base;

import org.welrano.common.math.Fraction;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.BounceletPriority;
import org.welrano.decklight.audio.device.AudioIO;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InInt;
import org.welrano.decklight.ports.InputPort;

public class AudioConfig extends Bouncelet {

    static final PowerOf2 DEFAULT_BLOCK_SIZE;
    static final int DEFAULT_BUFFERS;
    static final SampleRate DEFAULT_SAMPLE_RATE = SampleRate.r44100;
    public static final double MIN_FREQUENCY = 1;
    /**
     * Derived from the default rate, not the current one: 44100 / 2.0 - 1.0 = 21049.0.
     */
    public static final double MAX_FREQUENCY = DEFAULT_SAMPLE_RATE.value() / 2.0 - 1.0;

    public InputPort<SampleRate> inSampleRate = new InputPort<SampleRate>(true, SampleRate.class, "sampleRate", "Sample rate [Hz]", DEFAULT_SAMPLE_RATE);
    public InPowerOf2 inBlockSize = new InPowerOf2(true, "blockSize", "Audio blocks size [frames]", DEFAULT_BLOCK_SIZE);
    public InInt inBuffers = new InInt(true, "buffers", "Number of buffers", DEFAULT_BUFFERS, 2, 16);

    /**
     * Initialised after DEFAULT_SAMPLE_RATE because static initialisers run in text order.
     */
    private static SampleRate sampleRate = DEFAULT_SAMPLE_RATE;
    private static PowerOf2 blockSize;
    /**
     * Sealed copy of blockSize as a Fraction; it is returned as the cycle speed and must be
     * rebuilt whenever blockSize changes.
     */
    private static Fraction blockSizeFraction;
    private static int buffers;

    static {
        AudioIO device = AudioIO.instance();
        // PowerOf2.fromInt throws IllegalArgumentException if the device reports a size that is
        // not a power of two, which makes class initialisation fail.
        DEFAULT_BLOCK_SIZE = PowerOf2.fromInt(device.preferredFrameSize());
        DEFAULT_BUFFERS = device.preferredNumberOfBuffers();
        blockSize = DEFAULT_BLOCK_SIZE;
        blockSizeFraction = new Fraction(blockSize.intValue()).seal();
        buffers = DEFAULT_BUFFERS;
    }

    public AudioConfig() {
        super("audio.config", "Provide common parameters for all lines", true);
        inSampleRate.setSkillType(SkillType.NORMAL);
        inBlockSize.setSkillType(SkillType.NORMAL);
        inBuffers.setSkillType(SkillType.NORMAL);
    }

    @Override
    public BounceletPriority getPriority() {
        return BounceletPriority.CONFIG;
    }

    @Override
    public Fraction cycleSpeed() {
        // Ties the scheduling rate to the current block size, for example 512 for a 512-frame
        // block.
        return blockSizeFraction;
    }

    @Override
    public void cycle() {
        // Only modified ports are copied, so a value set through a static setter stays in force
        // until its port changes again.
        if (inSampleRate.isModified()) {
            sampleRate = inSampleRate.read();
        }
        if (inBlockSize.isModified()) {
            blockSize = inBlockSize.read();
            // Rebuilt together with blockSize so that cycleSpeed() and blockSizeFraction() stay
            // consistent.
            blockSizeFraction = new Fraction(blockSize.intValue()).seal();
        }
        if (inBuffers.isModified()) {
            buffers = inBuffers.read();
        }
    }

    public static int getSampleRate() {
        return sampleRate.value();
    }

    public static void setSampleRate(SampleRate value) {
        sampleRate = value;
    }

    public static PowerOf2 getBlockSize() {
        return blockSize;
    }

    public static void setBlockSize(PowerOf2 value) {
        blockSize = value;
        // Keeps the fraction in step with the new size, as cycle() does.
        blockSizeFraction = new Fraction(blockSize.intValue()).seal();
    }

    public static int blockSize() {
        return blockSize.intValue();
    }

    public static Fraction blockSizeFraction() {
        return blockSizeFraction;
    }

    public static int getBuffers() {
        return buffers;
    }

    public static void setBuffers(int nbBuffers) {
        buffers = nbBuffers;
    }
}
