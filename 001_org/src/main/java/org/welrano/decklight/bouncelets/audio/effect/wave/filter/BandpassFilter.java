/*
 * Builds one band filter engine per audio channel from the lower and upper frequencies, the
 * strength, the filter family and its ripple or attenuation setting, then filters each block with
 * its channel's engine. createStates designs the engines and records in the reversed flag whether
 * upper lies below lower, and process reads that flag to choose plain or reversed filtering. When
 * only the frequencies changed, a new engine takes over the old engine's history, but only if the
 * channel and section counts still match.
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

public class BandpassFilter extends AudioStateWaveBouncelet<FilterEngine> {

    public InAudio inAudio = new InAudio("in", "Input audio wave");
    public InDouble inLower = new InDouble("lower", "Lower frequency [Hz]", 200d, FilterEngine.getMinFrequency(), FilterEngine.getMaxFrequency());
    public InDouble inUpper = new InDouble("upper", "Upper frequency [Hz]", 3000d, FilterEngine.getMinFrequency(), FilterEngine.getMaxFrequency());
    public InInt inStrength = new InInt("strength", "Filter strength", 4, 1, 10);
    public InputPort<FilterType> inType = new InputPort<FilterType>(FilterType.class, "type", "Filter type", FilterType.Butterworth);
    public InDouble inRipple = new InDouble("ripple", "Pass-band ripple (Chebyshev1) [dB]", FilterEngine.DEFAULT_PASS_BAND_RIPPLE, 0d, 10d);
    public InDouble inAttenuation = new InDouble("attenuation", "Stop-band attenuation (Chebyshev2) [dB]", FilterEngine.DEFAULT_STOP_BAND_ATTENUATION, -100d, -1d);

    public OutAudio outAudio = new OutAudio("out", "Output audio wave");

    /**
     * Written by createStates and shared by every channel; true when upper < lower, for example
     * lower 3000 and upper 200.
     */
    private boolean reversed = false;

    public BandpassFilter() {
        super("audio.effect.wave.filter.bandpass", "Bandpass filter", true);
        super.setSkillType(SkillType.NORMAL);
        inLower.setScaleType(ScaleType.LOG2);
        inUpper.setScaleType(ScaleType.LOG2);
        inLower.setSkillType(SkillType.SIMPLIFIED);
        inUpper.setSkillType(SkillType.SIMPLIFIED);
        inType.setSkillType(SkillType.ADVANCED);
        inRipple.setSkillType(SkillType.ADVANCED);
        inAttenuation.setSkillType(SkillType.ADVANCED);
    }

    @Override
    protected FilterEngine[] createStates(int nbChans) {
        // When only the frequencies change, the filter history is carried over to avoid clicks
        boolean sweep = !inStrength.isModified() && !inType.isModified() && !inRipple.isModified() && !inAttenuation.isModified();
        // prev holds the engines from the last build, or null before the first. sweep only tests
        // that none of the four design inputs was modified, so it is also true when nothing
        // changed at all.
        FilterEngine[] prev = this.states;
        FilterEngine[] result = new FilterEngine[nbChans];
        double lower = inLower.read();
        double upper = inUpper.read();
        double ripple = inRipple.read();
        double attenuation = inAttenuation.read();
        double sampleRate = AudioConfig.getSampleRate();
        reversed = (upper < lower);
        for (int i = 0; i < result.length; i++) {
            // Sized by twice the strength, so the 1 to 10 range gives 2 to 20 and the default 4
            // gives 8; every channel gets the same design.
            result[i] = new FilterEngine(inStrength.read() * 2);
            switch (inType.read()) {
                case Butterworth:
                    result[i].initButterworthBand(sampleRate, lower, upper);
                    break;
                case Chebyshev1:
                    result[i].initChebyshev1Band(sampleRate, lower, upper, ripple);
                    break;
                case Chebyshev2:
                    result[i].initChebyshev2Band(sampleRate, lower, upper, attenuation);
                    break;
            }
        	// Equal lengths keep prev[i] in range, and equal section counts keep the copied
        	// history the shape the new engine uses; otherwise the new engine keeps the state it
        	// was built with.
        	if (sweep && prev!=null && prev.length == result.length && prev[i].getNbSections()==result[i].getNbSections()) {
        		result[i].copyHistory(prev[i]);
        	}
        }
        return result;
    }

    @Override
    public boolean checkForChanges() {
        if (!inLower.isModified() && !inUpper.isModified() && !inStrength.isModified() && !inType.isModified() && !inRipple.isModified() && !inAttenuation.isModified()) {
            return false;
        }
        return true;
    }

    @Override
    public void process(FilterEngine state, float[] input, float[] output) {
        if (reversed) {
            state.processReversed(input, output);
        } else {
            state.process(input, output);
        }
    }

}
