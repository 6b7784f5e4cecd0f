/*
 * Base for spectrum bouncelets that split one input spectrum into two outputs. On each cycle, both
 * outputs are shaped like the input, and then the subclass's process() is called once per channel
 * with that channel's arrays. The current channel is kept in a field so that currentSource() can
 * return that channel's data. When there are several layers, currentSource() returns them summed
 * per audio channel instead.
 */
package org.welrano.decklight.bouncelets.audio.base;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.Port;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;

/**
 * Abstract class to extract two spectrum signals from a frequency spectrum
 * (e.g. true and delayed, phase and magnitude)
 */
public abstract class AudioExtractSpectrumBouncelet extends Bouncelet {

    /**
     * Found lazily from the input ports; if several ports are InSpectrum, the last one found is
     * kept.
     */
    private InSpectrum input;
    private int curChan;
    private boolean mixingDone;
    private Cmplx[][] mixed;

    public AudioExtractSpectrumBouncelet(String name, String description) {
        super(name, description);
    }

    private InSpectrum getInput() {
        if (input == null) {
            for (Port<?> port : getInputPorts()) {
                if (port instanceof InSpectrum) {
                    input = (InSpectrum) port;
                }
            }
        }
        return input;
    }

    protected abstract OutSpectrum getOutput1();

    protected abstract OutSpectrum getOutput2();

    @Override
    public void cycle() {
        // Cleared first so that the first currentSource() call in this cycle re-sums the layers.
        mixingDone = false;
        // Called before reading, so subclasses can refresh per-cycle settings.
        setup();
        SpectrumData input = getInput().read();
        getOutput1().prepare(input);
        getOutput2().prepare(input);
        SpectrumData output1 = getOutput1().get();
        SpectrumData output2 = getOutput2().get();
        for (int chan = 0; chan < input.nbChannels; ++chan) {
            // Published before process() so that currentSource() knows which channel is being
            // handled.
            curChan = chan;
            process(chan, input.data[chan], output1.data[chan], output2.data[chan]);
        }
    }

    /**
     * Default behavior of currentSource(): return the current channel's input, or the layers
     * mixed per audio channel when there are several layers; can be overridden
     * @return current input array
     */
    protected Cmplx[] currentSource() {
        SpectrumData spectrum = getInput().peek();
        if (spectrum.nbLayers == 1) {
            return spectrum.data[curChan];
        } else {
            if (!mixingDone) {
                // Reallocates only when the audio-channel count or bin count differs; otherwise
                // the previous buffers are reused.
                if (mixed == null || mixed.length != spectrum.audioChannels() || mixed[0].length != spectrum.nbBins) {
                    mixed = Cmplx.newArray(spectrum.audioChannels(), spectrum.nbBins);
                }
                spectrum.fillSumByLayer(mixed);
                mixingDone = true;
            }
            // Maps each channel to its summed row; with nbLayers 2, channels 0 and 1 read mixed[0]
            // and channels 2 and 3 read mixed[1].
            return mixed[curChan / spectrum.nbLayers];
        }
    }

    protected void setup() {
    }

    public abstract void process(int chan, Cmplx[] input, Cmplx[] output1, Cmplx[] output2);

}
