/*
 * Applies a three band DJ equalizer to each channel through one DjEngine per channel, built from
 * the two cutoff frequencies. Only the cutoffs count as changes that call for new engines. The
 * three dB levels are converted in setup and pushed to every engine in each process call through
 * the setters, so a level change ramps over one block instead of replacing engines.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;

public class DjEqualizer extends AudioStateWaveBouncelet<DjEngine> {

    public InAudio inAudio = new InAudio("in", "Audio input wave");
    public InDouble inLow = new InDouble("low", "Low band level [dB]", 0d, -100d, 20d);
    public InDouble inMid = new InDouble("mid", "Middle band level [dB]", 0d, -100d, 20d);
    public InDouble inHigh = new InDouble("high", "High band level [dB]", 0d, -100d, 20d);
    public InDouble inLowCut = new InDouble("cut.low", "Lowpass cutoff frequency", 500d, 1d, AudioConfig.MAX_FREQUENCY);
    public InDouble inHighCut = new InDouble("cut.high", "Highpass cutoff frequency", 1000d, 1d, AudioConfig.MAX_FREQUENCY);
    public OutAudio outAudio = new OutAudio("out", "Output audio wave");

    /**
     * Linear levels converted from the dB inputs, shared by all channels and updated only when
     * their input is modified.
     */
    private double lowLevel;
    private double midLevel;
    private double highLevel;

    public DjEqualizer() {
        super("audio.effect.wave.filter.djeq", "DJ three bands equalizer", true);
        super.setSkillType(SkillType.SIMPLIFIED);
        inLowCut.setScaleType(ScaleType.LOG2);
        inHighCut.setScaleType(ScaleType.LOG2);
        inLow.setSkillType(SkillType.SIMPLIFIED);
        inMid.setSkillType(SkillType.SIMPLIFIED);
        inHigh.setSkillType(SkillType.SIMPLIFIED);
    }

    @Override
    public boolean checkForChanges() {
        if (!inLowCut.isModified() && !inHighCut.isModified()) {
            return false;
        }
        return true;
    }

    /**
     * New engines start with previous and current levels of 1, so the first block after a rebuild
     * ramps from unity to the stored levels.
     */
    @Override
    protected DjEngine[] createStates(int nbChans) {
        double lowFrequencyCut = inLowCut.read();
        double highFrequencyCut = inHighCut.read();
        DjEngine[] result = new DjEngine[nbChans];
        for (int c = 0; c < nbChans; c++) {
            result[c] = new DjEngine(lowFrequencyCut, highFrequencyCut);
        }
        return result;
    }

    @Override
    public void setup(boolean changes) {
        if (inLow.isModified()) {
            lowLevel = AudioMath.dbToLevel(inLow.read());
        }
        if (inMid.isModified()) {
            midLevel = AudioMath.dbToLevel(inMid.read());
        }
        if (inHigh.isModified()) {
            highLevel = AudioMath.dbToLevel(inHigh.read());
        }
    }

    @Override
    public void process(DjEngine state, float[] input, float[] output) {
        assert (input.length == output.length);
        // Setting all three levels every block makes each engine's previous level equal the last
        // one used, so a ramp lasts one block only.
        state.setLowLevel((float) lowLevel);
        state.setMidLevel((float) midLevel);
        state.setHighLevel((float) highLevel);
        state.apply(input, output);
    }

}
