/*
 * Frequency-shifts each channel of an audio wave by a set number of hertz, keeping one
 * DetuneEngine per channel as that channel's state. createStates builds the engines sized to the
 * current input block and applies the current shift to each. setup re-applies a changed shift to
 * engines that already exist. process hands each channel's samples to its engine together with the
 * filter flag, which decides whether the engine's Butterworth pre-filter runs before its Hilbert
 * step.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.pitch;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.decklight.ports.InDouble;

/** Manually detune a wave by shifting the frequency. */
public class Detune extends AudioStateWaveBouncelet<DetuneEngine> {
    /**
     * Passed to every engine as the FilterEngine strength used by its anti-wrap pre-filter.
     */
    private static final int STRENGTH = 5;

    public InAudio inAudio = new InAudio("in", "Input Audio Wave");
    public InDouble inShift = new InDouble("shift",
                                           "Frequency shift amount [Hz]",
                                           0.0, -1000.0, 1000.0);
    public InBoolean inFilter = new InBoolean("filter",
                                              "Filter wrapped frequencies",
                                              true);
    public OutAudio outAudio = new OutAudio("out", "Output Audio wave");
    // TODO min. 15Hz out
    // TODO differentiate default from setup (for example filter)
    // TODO store common state in base class
    public Detune() {
        super("audio.effect.wave.pitch.detune",
              "Detune by shifting the frequencies", true);
        super.setSkillType(SkillType.SIMPLIFIED);
        inShift.setScaleType(ScaleType.CUBEROOT);
        inShift.setSkillType(SkillType.SIMPLIFIED);
    }


    @Override
    public boolean checkForChanges() {
        // Only the filter input is reported here, since shift changes are pushed into the existing
        // engines by setup instead.
        return inFilter.isModified();
    }


    @Override
    protected DetuneEngine[] createStates(int nbChans) {
        final WaveData wave = inAudio.peek();
        final DetuneEngine[] result = new DetuneEngine[nbChans];

        final double shift = inShift.read().doubleValue();
        for (int i = 0; i < nbChans; i++) {
            // Each engine's Hilbert buffers are sized to the block length seen now, and
            // DetuneEngine.process throws IllegalArgumentException for any block of another
            // length.
            result[i] = new DetuneEngine(AudioConfig.getSampleRate(),
                                         wave.nbFrames,
                                         STRENGTH);
            // The first setShift on a fresh engine always builds its filter, because its sine and
            // cosine still start at zero.
            setup(result[i], shift);
        }
        return result;
    }

    @Override
    public void setup(final boolean force) {
        super.setup(force);

        // With no states yet there is nothing to update, and createStates applies the shift itself
        // when it builds them.
        if (inShift.isModified() && states != null) {
            final double shift = inShift.read().doubleValue();
            for (int i = 0; i < states.length; i++) {
                setup(states[i], shift);
            }
        }
    }

    private void setup(DetuneEngine engine, double shift) {
        engine.setShift(shift);
    }

    @Override
    public void process(final DetuneEngine state,
                        final float[] input,
                        final float[] output) {
        // The filter flag is read on every block, so toggling it takes effect at once without
        // rebuilding any engine.
        state.process(input, output, inFilter.read().booleanValue());
    }

}
