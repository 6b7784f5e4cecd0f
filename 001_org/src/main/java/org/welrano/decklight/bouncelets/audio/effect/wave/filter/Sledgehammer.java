/*
 * Processes every channel of an audio wave with its own DjEngine, built from a lowpass and a
 * highpass cutoff frequency, and runs its sledgehammer routine with a boost and a retain amount.
 * Only the two cutoffs rebuild the engines: checkForChanges watches them, and createStates makes
 * fresh engines from their current values. Boost and retain are read on each process call, so
 * changing them takes effect on the next block without rebuilding the engines.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class Sledgehammer extends AudioStateWaveBouncelet<DjEngine> {
	// INPUTS
	public InAudio inAudio = new InAudio(
            "in",               // IP name
            "Audio input wave"  // Description
	);

	public InDouble inLowCut = new InDouble(
			"Low Cut",                  	// IP name
			"Lowpass cutoff frequency [Hz]",	// Description
            250,                        // Default value
            1, AudioConfig.MAX_FREQUENCY // Minimum and maximum value
	);

	public InDouble inHighCut = new InDouble(
	        "High Cut",                     // IP name
	        "Highpass cutoff frequency [Hz]",   // Description
            3000,                           // Default value
            1, AudioConfig.MAX_FREQUENCY    // Minimum and maximum value
	);

	/**
	 * Ranges from 0 to 6 with a default of 3, and is converted to float and passed to the engine
	 * on every process call.
	 */
	public InDouble inBoost = new InDouble(
			"boost",		            // IP name
			"Modulation depth",         // Description
			3, 0, 6                     // Default value, min and max value
	);

	/**
	 * Ranges from 0 to 1 with a default of 0, and is read per call just like boost.
	 */
	public InDouble inRetain = new InDouble(
			"retain",		            // IP name
			"Amount of bass to retain", // Description
			0, 0, 1                     // Default value, min and max value
	);

	// OUTPUTS
	public OutAudio outAudio = new OutAudio(
            "out",                  // IP name
            "Output audio wave"     // Description
	);

    public Sledgehammer() {
        super(
            "audio.effect.wave.filter.sledgehammer", // Bouncelet type name
	        "Extract low frequencies to modulate middle-low frequencies",  // Bouncelet type description
            true    // inPlaceCapable
        );

        super.setSkillType(SkillType.SIMPLIFIED);

        inLowCut.setScaleType(ScaleType.LOG2);
        inHighCut.setScaleType(ScaleType.LOG2);

        inLowCut.setSkillType(SkillType.SIMPLIFIED);
        inHighCut.setSkillType(SkillType.SIMPLIFIED);
	}

    @Override
    public boolean checkForChanges() {
        if (!inLowCut.isModified() && !inHighCut.isModified()) {
            return false;
        }

        return true;
    }

    @Override
    protected DjEngine[] createStates(int nbChans) {
        // Both cutoffs are read once and shared by all channels. Nothing from the previous engines
        // is copied into the new ones.
        double lowFrequencyCut = inLowCut.read();
        double highFrequencyCut = inHighCut.read();
        DjEngine[] result = new DjEngine[nbChans];

        for (int c = 0; c < nbChans; c++) {
            result[c] = new DjEngine(lowFrequencyCut, highFrequencyCut);
        }

        return result;
    }

    @Override
    public void process(DjEngine state, float[] input, float[] output) {
        // This is checked only when assertions are enabled; the engine expects input and output
        // arrays of the same length.
        assert input.length == output.length;

        state.sledgehammer(input, output, inBoost.read().floatValue(),
                inRetain.read().floatValue());
    }
}
