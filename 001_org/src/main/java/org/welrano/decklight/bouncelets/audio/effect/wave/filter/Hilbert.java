/*
 * Runs each channel of an incoming audio wave through its own HilbertEngine and writes two
 * filtered versions of the same signal to the "re" and "im" outputs. cycle reads the input and
 * makes sure there is one engine per channel. It then sizes both outputs to the input's channel
 * count, frame count and windowing, and passes each channel's samples through its engine. Engines
 * are kept across cycles, so filter history carries on from one block to the next.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;

public class Hilbert extends Bouncelet {

    public InAudio inAudio = new InAudio(
	    "in",               // IP name
	    "Input Audio Wave"  // Description
    );

    public OutAudio outAudioRe = new OutAudio(
            "re",                       // IP name
	    "Output Audio Wave (+45°)"  // Description
    );

    public OutAudio outAudioIm = new OutAudio(
            "im",                       // IP name
            "Output Audio Wave (-45°)"  // Description
    );

    /**
     * Holds one engine per input channel. It is null until the first cycle, and it is rebuilt with
     * empty history whenever the channel count changes, for example from mono to stereo.
     */
    private HilbertEngine[] engines;

    public Hilbert() {
        super(
            "audio.effect.wave.filter.hilbert", // Bouncelet type name
            "Hilbert transform"                 // Bouncelet type description
        );

        super.setSkillType(SkillType.ADVANCED);
    }

    @Override
    public void cycle() {
        WaveData inWave = inAudio.read();

        if (engines == null || engines.length != inWave.nbChannels) {
            engines = new HilbertEngine[inWave.nbChannels];

            for (int i = 0; i < engines.length; i++) {
                engines[i] = new HilbertEngine(AudioConfig.getSampleRate());
            }
        }

        // Both outputs are prepared before their per-channel arrays are fetched below, so the
        // arrays the engine writes into match the input's shape.
        outAudioRe.prepare(inWave.nbChannels, inWave.nbFrames, inWave.windowing);
        outAudioIm.prepare(inWave.nbChannels, inWave.nbFrames, inWave.windowing);

        for (int chan = 0; chan < inWave.nbChannels; chan++) {
            float[] input = inWave.data[chan];
            float[] outRe = outAudioRe.get().data[chan];
            float[] outIm = outAudioIm.get().data[chan];

            engines[chan].process(input, outRe, outIm);
        }
    }
}
