/*
 * Runs a ten band equalizer on each channel: each channel's EqualizerEngine mixes a dry copy of
 * the input with ten Butterworth bandpass filters whose edges come from the frequencies table.
 * createStates turns the band dB inputs into linear levels and moves their common part into a base
 * gain. It then builds engines on the first call or a channel count change, or else hands the new
 * gains to the existing engines.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.decklight.ports.InDouble;

public class Equalizer extends AudioStateWaveBouncelet<EqualizerEngine> {

    /**
     * Nine edges for ten bands: the first band runs from 1 Hz to 43, each middle band between
     * neighbouring edges, and the last from 11025 to AudioConfig.MAX_FREQUENCY.
     */
    private final double[] frequencies = new double[]{43, 86, 172, 345, 689, 1378, 2756, 5512, 11025};

    public InAudio inAudio = new InAudio("in", "Input audio wave");
    public InDouble inBand0 = new InDouble("band0", "[0-43 Hz]", 0d, -100d, 20d);
    public InDouble inBand1 = new InDouble("band1", "[43-86 Hz]", 0d, -100d, 20d);
    public InDouble inBand2 = new InDouble("band2", "[86-172 Hz]", 0d, -100d, 20d);
    public InDouble inBand3 = new InDouble("band3", "[172-345 Hz]", 0d, -100d, 20d);
    public InDouble inBand4 = new InDouble("band4", "[345-689 Hz]", 0d, -100d, 20d);
    public InDouble inBand5 = new InDouble("band5", "[689-1378 Hz]", 0d, -100d, 20d);
    public InDouble inBand6 = new InDouble("band6", "[1378-2756 Hz]", 0d, -100d, 20d);
    public InDouble inBand7 = new InDouble("band7", "[2756-5512 Hz]", 0d, -100d, 20d);
    public InDouble inBand8 = new InDouble("band8", "[5512-11025 Hz]", 0d, -100d, 20d);
    public InDouble inBand9 = new InDouble("band9", "[11025-22050 Hz]", 0d, -100d, 20d);
    
    public InBoolean inZeroFlat = new InBoolean("zeroflat", "Force zero phase response when flat", false);


    public OutAudio outAudio = new OutAudio("out", "Output audio wave");

    /**
     * Field initializers run in declaration order, so the band ports already exist when this array
     * is built; index i matches band i.
     */
    private InDouble[] inBands = new InDouble[]{inBand0, inBand1, inBand2, inBand3, inBand4, inBand5, inBand6, inBand7, inBand8, inBand9};

    public Equalizer() {
        super("audio.effect.wave.filter.equalizer", "Ten band butterworth-based equalizer", false);
        super.setSkillType(SkillType.SIMPLIFIED);
        inZeroFlat.setSkillType(SkillType.ADVANCED);
        for (InDouble inBand : inBands) {
            inBand.setSkillType(SkillType.SIMPLIFIED);
            inBand.setScaleType(ScaleType.CUBEROOT);
        }
    }

    /**
     * Valid indices are 0 to 9; any other throws ArrayIndexOutOfBoundsException.
     */
    public InDouble getBand(int i) {
        return inBands[i];
    }

    @Override
    public boolean checkForChanges() {
        for (InDouble inBand : inBands) {
            if (inBand.isModified()) {
                return true;
            }
        }
        return inZeroFlat.isModified();
    }

    @Override
    protected EqualizerEngine[] createStates(int nbChans) {
        // With zeroflat, baseGain ends as the smallest band level; otherwise as the smaller of 0
        // and that level. If all ten levels equal L and zeroflat is on, baseGain is L and every
        // filter gain becomes 0, so only the scaled dry signal remains.
        double baseGain = inZeroFlat.read() ? Double.POSITIVE_INFINITY : 0;
        double[] gains = new double[10];
        for (int i=0; i<10; i++) {
            gains[i] = AudioMath.dbToLevel(inBands[i].read());
            if (gains[i] < baseGain) {
                baseGain = gains[i];
            }
        }
        for (int i=0; i<10; i++) {
            gains[i] -= baseGain;
        }
        // Existing engines are kept so the filter history survives; only the gains are updated,
        // and they ramp in the next apply. A new channel count gets new engines.
        EqualizerEngine[] result = this.states;
        if (result == null || result.length != nbChans) {
            result = new EqualizerEngine[nbChans];
            for (int c = 0; c < nbChans; c++) {
                ButterworthEngine[] filters = new ButterworthEngine[10];
                filters[0] = ButterworthEngine.getBandpassFilter(1, frequencies[0]);
                for (int i = 1; i < 9; i++) {
                    filters[i] = ButterworthEngine.getBandpassFilter(frequencies[i - 1], frequencies[i]);
                }
                filters[9] = ButterworthEngine.getBandpassFilter(frequencies[8], AudioConfig.MAX_FREQUENCY);
                // The same gains array goes to every channel's engine with equal start and end
                // values, so the first block has no ramp.
                result[c] = new EqualizerEngine(filters, gains, baseGain);
            }
            return result;
        } else {
            for (int c = 0; c < nbChans; c++) {
                result[c].update(baseGain, gains);
            }
            return result;
        }
    }

    @Override
    public void process(EqualizerEngine state, float[] input, float[] output) {
        assert (input.length == output.length);
        state.apply(input, output);
    }

}
