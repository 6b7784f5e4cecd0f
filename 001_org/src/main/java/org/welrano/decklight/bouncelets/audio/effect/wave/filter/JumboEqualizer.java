/*
 * Builds a ten-band equalizer from three Equalizer parts wired in series, with one level value and
 * one multiplier per band. Each band's level passes through its multiplier, which scales it by one
 * third. The scaled value then drives that band on all three equalizers, so the overall setting is
 * split evenly across the stages. Audio enters the first equalizer and leaves from the last. The
 * macro exposes the audio input plus the ten level inputs.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.signal.Mul;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

public class JumboEqualizer extends MacroBouncelet {
    private final static int BANDS_COUNT = 10;
    private final static int CASCADE_COUNT = 3;

    private final org.welrano.decklight.bouncelets.signal.values.Double[] levels;
    private final Mul[] multipliers;
    private final Equalizer[] equalizers;

    public JumboEqualizer() {
        super(
                "audio.effect.wave.filter.equalizer-jumbo",
                "Ten bands strong equalizer"
        );

        levels = new org.welrano.decklight.bouncelets.signal.values.Double[BANDS_COUNT];
        multipliers = new Mul[BANDS_COUNT];

        for (int i = 0; i < BANDS_COUNT; i++) {
            levels[i] = new org.welrano.decklight.bouncelets.signal.values.Double(
                    "band" + i,         // Name
                    "Band level",       // Description
                    0.0,                // Initial value
                    -100.0, 20.0        // Bounds
            );

            multipliers[i] = new Mul();
        }

        equalizers = new Equalizer[CASCADE_COUNT];

        for (int i = 0; i < CASCADE_COUNT; i++) {
            equalizers[i] = new Equalizer();
        }
    }

    @Override
    public Bouncelet[] getParts() {
        // Holds the 10 level/multiplier pairs followed by the 3 equalizers, so the array has 10*2
        // + 3 = 23 parts.
        Bouncelet[] result = new Bouncelet[BANDS_COUNT*2 + CASCADE_COUNT];
        int dst = 0;

        for (int i = 0; i < BANDS_COUNT; i++) {
            result[dst++] = levels[i];
            result[dst++] = multipliers[i];
        }

        for (int i = 0; i < CASCADE_COUNT; i++) {
            result[dst++] = equalizers[i];
        }

        return result;
    }

    @Override
    public void createInternalConnections(Connector connector) {
        for (int i = 0; i < BANDS_COUNT; i++) {
            connector.connect(levels[i].outDouble, multipliers[i].inValue1);
            // This is a fixed second factor: a level of -30, for example, reaches each stage as
            // -10.
            multipliers[i].inValue2.write(1.0/CASCADE_COUNT);

            for (int j = 0; j < CASCADE_COUNT; j++) {
                connector.connect(multipliers[i].outResult,
                                  equalizers[j].getBand(i));
            }
        }

        // Chains stage i into stage i+1. inZeroFlat is set on every stage except the last, which
        // keeps its port's own value.
        for (int i = 0; i < CASCADE_COUNT - 1; i++) {
            connector.connect(equalizers[i].outAudio, equalizers[i+1].inAudio);
            equalizers[i].inZeroFlat.write(Boolean.TRUE);
        }
    }

    @Override
    protected InputPort<?>[] getMacroInputPorts() {
        // Port 0 is the audio input and band i's level input sits at index 1 + i, giving 11 ports.
        InputPort[] result = new InputPort[1 + BANDS_COUNT];
        result[0] = equalizers[0].inAudio;

        for (int i = 0; i < BANDS_COUNT; i++) {
            result[1 + i] = levels[i].inDouble;
        }

        return result;
    }

    @Override
    protected OutputPort<?>[] getMacroOutputPorts() {
        return new OutputPort[]{ equalizers[CASCADE_COUNT-1].outAudio };
    }
}
