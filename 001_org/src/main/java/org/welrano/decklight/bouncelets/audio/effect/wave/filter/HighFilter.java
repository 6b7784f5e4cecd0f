/*
 * Smooths each channel by averaging every input sample with the sample before it, once per cycle.
 * The last input sample of each channel is kept between cycles, so the average runs across block
 * boundaries.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;

public class HighFilter extends Bouncelet {

    public InAudio inAudio = new InAudio("in", "Input audio wave");

    public OutAudio outAudio = new OutAudio("out", "Output audio wave");

    /**
     * Last input sample of each channel from the previous block. It is replaced with a zeroed
     * array whenever outAudio.prepare returns true.
     */
    private float[] last;

    public HighFilter() {
        super("audio.effect.wave.filter.highfilter", "Filter high frequencies");
        super.setSkillType(SkillType.ADVANCED);
    }

    @Override
    public void cycle() {
        WaveData inWave = inAudio.read();
        if (outAudio.prepare(inWave.nbChannels,
                inWave.nbFrames,
                inWave.windowing)) {
            last = new float[inWave.nbChannels];
        }

        WaveData outWave = outAudio.get();

        for (int chan = 0; chan < inWave.nbChannels; chan++) {
            float[] input = inWave.data[chan];
            float[] output = outWave.data[chan];

            // Average each sample with the previous one
            float prev = last[chan];
            for (int i = 0; i < input.length; i++) {
                // With prev 0.2 and input 0.6 the output is 0.4. A constant signal passes
                // unchanged, while a sign flip between neighbouring samples cancels to zero.
                output[i] = (input[i] + prev) / 2;
                prev = input[i];
            }
            last[chan] = prev;
        }
    }
}
