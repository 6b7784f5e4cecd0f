/*
 * Applies a lowpass filter to every channel of an audio wave, keeping one FilterEngine per channel
 * as state. The design is Butterworth, Chebyshev type 1 or Chebyshev type 2, and each engine is
 * built with twice the strength value. checkForChanges reports whether any filter parameter
 * changed, and createStates builds new engines from the current inputs. When only the frequency
 * moved, createStates copies the old engines' history into the new ones, so a frequency sweep
 * continues instead of restarting from silence. process hands each channel's samples to its
 * engine.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InInt;
import org.welrano.decklight.ports.InputPort;

public class LowpassFilter extends AudioStateWaveBouncelet<FilterEngine> {

    public InAudio inAudio = new InAudio(
            "in",               // IP name
            "Input audio wave"  // Description
    );

    public InDouble inFrequency = new InDouble(
            "frequency",                        // IP name
            "Band center frequency [Hz]",       // Description
            700,                                // Default value
            FilterEngine.getMinFrequency(),     // Minimum value
            FilterEngine.getMaxFrequency()      // Maximum value
    );

    /**
     * createStates doubles this value before passing it to FilterEngine, so the range 1 to 5
     * becomes 2 to 10.
     */
    public InInt inStrength = new InInt(
            "strength",                 // IP name
            "Filter strength",          // Description
            2,                          // Default value
            1, 5                        // Minimum and maximum value
    );

    public InputPort<FilterType> inType = new InputPort<>(
            FilterType.class,           // Port value data type
            "type",                     // IP name
            "Filter type",              // Description
            FilterType.Butterworth      // Initial value
    );

    /**
     * Read for every filter type but used only by the Chebyshev1 design; the attenuation input
     * below likewise matters only for Chebyshev2.
     */
    public InDouble inRipple = new InDouble(
            "ripple",                   // IP name
            "Pass-band ripple (Chebyshev1) [dB]",   // Description
            FilterEngine.DEFAULT_PASS_BAND_RIPPLE, // Initial value
            0.0, 10.0                   // Bounds
    );

    public InDouble inAttenuation = new InDouble(
            "attenuation",                  // IP name
            "Stop-band attenuation (Chebyshev2) [dB]", // Description
            FilterEngine.DEFAULT_STOP_BAND_ATTENUATION, // Initial value
            -100.0, -1.0                    // Bounds
    );

    public OutAudio outAudio = new OutAudio(
            "out",                  // IP name
            "Output audio wave"     // Description
    );

    public LowpassFilter() {
        super(
                "audio.effect.wave.filter.lowpass", // Bouncelet type name
                "Lowpass filter",                   // Bouncelet type description
                true                                // inPlaceCapable
        );

        super.setSkillType(SkillType.NORMAL);
        inFrequency.setScaleType(ScaleType.LOG2);
        inFrequency.setSkillType(SkillType.SIMPLIFIED);
        inType.setSkillType(SkillType.ADVANCED);
        inRipple.setSkillType(SkillType.ADVANCED);
        inAttenuation.setSkillType(SkillType.ADVANCED);
    }

    @Override
    protected FilterEngine[] createStates(int nbChans) {
        // True only when the frequency is the one input that may have changed. If any other
        // parameter changed, the new engines start without the previous history.
        boolean sweep = !inStrength.isModified()  &&
                        !inType.isModified()      &&
                        !inRipple.isModified()    &&
                        !inAttenuation.isModified();

        // Captured before the new array is built, because these are the engines whose history may
        // be carried over.
        FilterEngine[] prev = this.states;

        FilterEngine[] result = new FilterEngine[nbChans];
        double frequency = inFrequency.read();
        double ripple = inRipple.read();
        double attenuation = inAttenuation.read();
        double sampleRate = AudioConfig.getSampleRate();

        for (int i = 0; i < result.length; i++) {
            // Each channel gets its own engine built with the doubled strength, so a strength of 3
            // gives 6.
            result[i] = new FilterEngine(2*inStrength.read());

            switch (inType.read()) {
                case Butterworth:
                    result[i].initButterworthLow(sampleRate, frequency);
                    break;

                case Chebyshev1:
                    result[i].initChebyshev1Low(sampleRate, frequency, ripple);
                    break;

                case Chebyshev2:
                    result[i].initChebyshev2Low(sampleRate, frequency, attenuation);
                    break;
            }

            // The length check guarantees that prev[i] exists. Matching section counts limit
            // copyHistory to engines with the same layout.
            if (sweep && prev != null &&
                    prev.length == result.length &&
                    prev[i].getNbSections() == result[i].getNbSections()) {
                result[i].copyHistory(prev[i]);
            }
        }

        return result;
    }

    @Override
    public boolean checkForChanges() {
        // Returns true if any one of the five parameter inputs was modified. A frequency change
        // alone is enough, and that is the case that lets createStates take the sweep path.
        if (!inFrequency.isModified() &&
            !inStrength.isModified() &&
            !inType.isModified() &&
            !inRipple.isModified() &&
            !inAttenuation.isModified()) {
            return false;
        }

        return true;
    }

    @Override
    public void process(FilterEngine state, float[] input, float[] output) {
        state.process(input, output);
    }
}
