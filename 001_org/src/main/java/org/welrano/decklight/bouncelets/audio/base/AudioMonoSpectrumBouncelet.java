/*
 * Base for one-in, one-out spectrum bouncelets that process each channel's bins through process().
 * When the subclass allows it and the input permits, processing writes straight into the input
 * arrays, and those buffers are then shared with the output. Otherwise the output gets its own
 * buffers shaped like the input. inPlaceData remembers an output that still shares input buffers,
 * so the next copying cycle clears it before preparing. currentSource() uses curChan to offer the
 * current channel's input, or the layers summed per audio channel.
 */
package org.welrano.decklight.bouncelets.audio.base;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.Port;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;

public abstract class AudioMonoSpectrumBouncelet extends Bouncelet {

    private InSpectrum input;
    private OutSpectrum output;
    /**
     * Stays false with the two-argument constructor, so those subclasses always take the copying
     * path.
     */
    private boolean inPlaceCapable;
    /**
     * The output object last shared with the input; compared by identity in the copying path.
     */
    private SpectrumData inPlaceData;
    private int curChan;
    private boolean mixingDone;
    private Cmplx[][] mixed;

    public AudioMonoSpectrumBouncelet(String name, String description) {
        super(name, description);
    }

    public AudioMonoSpectrumBouncelet(String name, String description, boolean inPlaceCapable) {
        super(name, description);
        this.inPlaceCapable = inPlaceCapable;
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

    private OutSpectrum getOutput() {
        if (output == null) {
            for (Port<?> port : getOutputPorts()) {
                if (port instanceof OutSpectrum) {
                    output = (OutSpectrum) port;
                }
            }
        }
        return output;
    }

    @Override
    public void cycle() {
        mixingDone = false;
        setup();
        if (inPlaceCapable && getInput().canProcessInPlace()) {
            SpectrumData spectrum = getInput().read();
            // curChan is the loop variable itself, so currentSource() sees the channel being
            // processed.
            for (curChan = 0; curChan < spectrum.nbChannels; ++curChan) {
                process(spectrum.data[curChan], spectrum.data[curChan]);
            }
            // Share the input buffers with the output data
            super.copyInPlace(getInput(), getOutput());
            // Recorded so that a later copying cycle can recognise and drop these shared buffers.
            inPlaceData = getOutput().get();
        } else {
            SpectrumData input = getInput().read();
            SpectrumData output = getOutput().get();
            // Without this clear, prepare() could keep the input's arrays, and the loop below
            // would overwrite the input while reading it.
            if (output == inPlaceData) {
                getOutput().clear();
                inPlaceData = null;
            }
            getOutput().prepare(input);
            // Fetched again after prepare(), which may have replaced the output data.
            output = getOutput().get();
            for (curChan = 0; curChan < input.nbChannels; ++curChan) {
                process(input.data[curChan], output.data[curChan]);
            }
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
                // Reallocated only when the audio-channel count or bin count changes.
                if (mixed == null || mixed.length != spectrum.audioChannels() || mixed[0].length != spectrum.nbBins) {
                    mixed = Cmplx.newArray(spectrum.audioChannels(), spectrum.nbBins);
                }
                spectrum.fillSumByLayer(mixed);
                mixingDone = true;
            }
            // Integer division groups nbLayers consecutive channels onto one summed row; with 3
            // layers, channel 4 reads mixed[1].
            return mixed[curChan / spectrum.nbLayers];
        }
    }

    protected void setup() {
    }

    public abstract void process(Cmplx[] input, Cmplx[] output);

}
