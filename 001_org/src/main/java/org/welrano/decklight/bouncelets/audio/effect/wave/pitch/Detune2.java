package org.welrano.decklight.bouncelets.audio.effect.wave.pitch;

import java.util.Arrays;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

/** Manually detune a wave by shifting the frequency. */
public class Detune2 extends Bouncelet {

    public InAudio inAudio1 = new InAudio("in1", "1st Input Audio Wave");
    public InAudio inAudio2 = new InAudio("in2", "2nd Input Audio Wave");
    public InDouble inShift = new InDouble("shift",
                                           "Frequency shift amount [Hz]",
                                           0.0, -1000.0, 1000.0);
    public OutAudio outAudio = new OutAudio("out", "Output Audio wave");

    /**
     * One engine per channel of the first input, rebuilt whenever that channel count changes.
     */
    private DetuneEngine2[] engines;

    // TODO min. 15Hz out
    // TODO differentiate default from setup (for example filter)
    // TODO store common state in base class
    public Detune2() {
        super("audio.effect.wave.pitch.detune2",
              "Detune by shifting the frequencies", true);
        // The bouncelet is expert-only, while its shift port stays at the simplified level.
        super.setSkillType(SkillType.EXPERT);
        inShift.setScaleType(ScaleType.CUBEROOT);
        inShift.setSkillType(SkillType.SIMPLIFIED);
    }

    @Override
    public void cycle() {
        setup();
        process();
    }

    private void setup() {
        final WaveData wave = inAudio1.peek();
        // Peeked rather than read, so the wave is still available to process() in the same cycle.
        if (engines == null || engines.length != wave.nbChannels) {
            engines = new DetuneEngine2[wave.nbChannels];
            for (int i = 0; i < engines.length; i++) {
                engines[i] = new DetuneEngine2(AudioConfig.getSampleRate());
            }
            // New engines start at zero shift and must get the current shift before their first
            // block.
            setupEngines();
        } else if (inShift.isModified()) {
            setupEngines();
        }
    }

    private void setupEngines() {
        for (DetuneEngine2 engine : engines) {
            engine.setShift(inShift.read().doubleValue());
        }
    }

    private void process() {
        final WaveData inWave1 = inAudio1.read();
        final WaveData inWave2 = inAudio2.read();

        // The output covers only what both inputs share. For example, 2 and 1 channels with 512
        // and 256 frames give 1 channel of 256 frames.
        outAudio.prepare(Math.min(inWave1.nbChannels, inWave2.nbChannels),
                         Math.min(inWave1.nbFrames, inWave2.nbFrames),
                         inWave1.windowing);
        final WaveData outWave = outAudio.get();

        for (int chan = 0; chan < outWave.nbChannels; chan++) {
            // The engine takes inputs of the output's length, so a longer input is cut to it.
            final float[] input1 = inWave1.nbFrames == outWave.nbFrames ? inWave1.data[chan]
                                   : Arrays.copyOf(inWave1.data[chan], outWave.nbFrames);
            final float[] input2 = inWave2.nbFrames == outWave.nbFrames ? inWave2.data[chan]
                                   : Arrays.copyOf(inWave2.data[chan], outWave.nbFrames);
            final float[] output = outWave.data[chan];
            // The loop is bounded by the output's channel count, which never exceeds the first
            // input's, so every chan has an engine.
            engines[chan].process(input1, input2, output);
        }
    }

}
