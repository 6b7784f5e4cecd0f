/*
 * Runs each audio channel through its own high-pass FilterEngine chain whose coefficients come
 * from the port values. checkForChanges reports whether any of the five parameter ports changed,
 * createStates builds one engine per channel, and process filters one channel block through that
 * channel's engine. Each engine keeps its own history, so filtering continues smoothly across
 * blocks. When only the frequency moved, the old history is copied into the new engines.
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

/**
 * Highpass filter. The filter is implemented as a filter chain with twice as
 * many sections as the strength. Different filter types can be used; default
 * is Butterworth.
 */
public class HighpassFilter extends AudioStateWaveBouncelet<FilterEngine> {

    /** Input audio port */
    public InAudio inAudio = new InAudio("in", "Input audio wave");

    /** Cut off frequency */
    public InDouble inFrequency = new InDouble("frequency", "Band center frequency [Hz]", 700.0,
            FilterEngine.getMinFrequency(), FilterEngine.getMaxFrequency());

    /** Filter strength; the filter uses twice as many sections */
    public InInt inStrength = new InInt("strength", "Filter strength", 2, 1, 5);

    /** Filter type */
    public InputPort<FilterType> inType = new InputPort<>(FilterType.class,
            "type", "Filter type", FilterType.Butterworth);

    /** Ripple (Chebyshev1 only) */
    public InDouble inRipple = new InDouble("ripple", "Pass-band ripple (Chebyshev1) [dB]", FilterEngine.DEFAULT_PASS_BAND_RIPPLE, 0.0, 10.0);

    /** Stop band attenuation (Chebyshev2 only) */
    public InDouble inAttenuation = new InDouble("attenuation", "Stop-band attenuation (Chebyshev2) [dB]", FilterEngine.DEFAULT_STOP_BAND_ATTENUATION, -100.0, -1.0);

    /** Output audio port */
    public OutAudio outAudio = new OutAudio("out", "Output audio wave");

    public HighpassFilter() {
        super("audio.effect.wave.filter.highpass", "Highpass filter", true);
        super.setSkillType(SkillType.NORMAL);

        inFrequency.setScaleType(ScaleType.LOG2);
        inFrequency.setSkillType(SkillType.SIMPLIFIED);
        inType.setSkillType(SkillType.ADVANCED);
        inRipple.setSkillType(SkillType.ADVANCED);
        inAttenuation.setSkillType(SkillType.ADVANCED);
    }

    /**
     * sweep is true when the frequency is the only parameter that may have changed. In that case
     * the new engines take over the old history instead of starting from zeros. For example,
     * moving from 700 to 800 Hz keeps the history, but changing the strength from 2 to 3 does not.
     */
    @Override
    protected FilterEngine[] createStates(int nbChans) {
        // Keep the filter history when only the frequency changed
        boolean sweep =
                !inStrength.isModified()
                && !inType.isModified()
                && !inRipple.isModified()
                && !inAttenuation.isModified();
        FilterEngine[] prev = states;
        FilterEngine[] result = new FilterEngine[nbChans];

        double frequency = inFrequency.read();
        double ripple = inRipple.read();
        double attenuation = inAttenuation.read();

        // The coefficients depend on frequency / sampleRate. For example, 700 Hz at a 44100 Hz
        // rate gives tan(pi * 0.01587), which is about 0.0499.
        double sampleRate = AudioConfig.getSampleRate();

        for (int i = 0; i < result.length; i++) {
            // Strength 1 to 5 gives 2 to 10 sections, so the section count is always even.
            result[i] = new FilterEngine(inStrength.read() * 2);
            switch (inType.read()) {
                case Butterworth:
                    result[i].initButterworthHigh(sampleRate, frequency);
                    break;
                case Chebyshev1:
                    result[i].initChebyshev1High(sampleRate, frequency, ripple);
                    break;
                case Chebyshev2:
                    result[i].initChebyshev2High(sampleRate, frequency, attenuation);
                    break;
                default:
                    break;
            }

            // prev is null before the first build. The length check prevents reading past prev
            // when the channel count grows. The section check is needed because copyHistory throws
            // when the counts differ.
            if (sweep && prev != null && prev.length == result.length
                    && prev[i].getNbSections() == result[i].getNbSections()) {
                result[i].copyHistory(prev[i]);
            }
        }

        return result;
    }

    /**
     * Frequency is included here, unlike the sweep test. A frequency change must still rebuild the
     * coefficients, even though its history is kept.
     */
    @Override
    public boolean checkForChanges() {
        if (!inFrequency.isModified()
                && !inStrength.isModified()
                && !inType.isModified()
                && !inRipple.isModified()
                && !inAttenuation.isModified()) {
            return false;
        }
        return true;
    }

    /**
     * The state's history advances with every call, so the next block of this channel continues
     * from where this block ended.
     */
    @Override
    public void process(final FilterEngine state, float[] input, float[] output) {
        state.process(input, output);
    }

}
