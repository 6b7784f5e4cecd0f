/*
 * Base for spectrum bouncelets that keep one state object of type E per channel. Each cycle asks
 * checkForChanges() first and passes the result to setup(). The states array is rebuilt through
 * createStates() when it is missing or settings have changed. In the copying path, a reshaped
 * output also counts as a change. process() then gets the channel's state, its index and its
 * arrays, in place or copying, as in the mono base.
 */
package org.welrano.decklight.bouncelets.audio.base;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.Port;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;

public abstract class AudioStateSpectrumBouncelet<E> extends Bouncelet {

    private InSpectrum input;
    private OutSpectrum output;
    private final boolean inPlaceCapable;
    private SpectrumData inPlaceData;
    /**
     * One entry per channel, indexed by channel number; protected so subclasses can inspect or
     * reset it.
     */
    protected E[] states;

    public AudioStateSpectrumBouncelet(String name, String description) {
        super(name, description);
        this.inPlaceCapable = false;
    }

    public AudioStateSpectrumBouncelet(String name, String description, boolean inPlaceCapable) {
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

    protected abstract E[] createStates(int nbChannels);

    @Override
    public void cycle() {
        // Evaluated once, before setup(), so both see the same answer for this cycle.
        boolean changes = checkForChanges();
        setup(changes);
        InSpectrum inSpectrum = getInput();
        OutSpectrum outSpectrum = getOutput();
        if (inPlaceCapable && inSpectrum.canProcessInPlace()) {
            SpectrumData spectrum = inSpectrum.read();
            // Also rebuilt when the channel count changes, so states[chan] stays in range.
            if (states == null || changes || states.length != spectrum.nbChannels) {
                rebuildStates(spectrum);
            }
            for (int chan = 0; chan < spectrum.nbChannels; ++chan) {
                process(states[chan], chan, spectrum.data[chan], spectrum.data[chan]);
            }
            // Share the input buffers with the output data
            super.copyInPlace(inSpectrum, outSpectrum);
            inPlaceData = outSpectrum.get();
        } else {
            SpectrumData input = inSpectrum.read();
            SpectrumData output = outSpectrum.get();
            // Drops output data still shared from an in-place cycle before it is prepared again.
            if (output == inPlaceData) {
                outSpectrum.clear();
                inPlaceData = null;
            }
            // prepare()'s boolean result is OR-ed in, so a reshaped output discards existing
            // states as well.
            changes |= outSpectrum.prepare(input);
            if (states == null || changes) {
                rebuildStates(input);
            }
            output = outSpectrum.get();
            for (int chan = 0; chan < input.nbChannels; ++chan) {
                process(states[chan], chan, input.data[chan], output.data[chan]);
            }
        }
    }

    private void rebuildStates(SpectrumData spectrum) {
        // Replaces every state at once; existing per-channel history is lost.
        states = createStates(spectrum.nbChannels);
    }

    /**
     * Called at the start of every cycle; a true result forces the states to be recreated.
     */
    public abstract boolean checkForChanges();

    public void setup(boolean changes) {
    }

    public abstract void process(E state, int chan, Cmplx[] input, Cmplx[] output);

}
