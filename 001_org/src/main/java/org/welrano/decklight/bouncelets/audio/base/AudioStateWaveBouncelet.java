/*
 * Waveform counterpart of the stateful spectrum base. Each cycle calls checkForChanges() and
 * setup(), and recreates the per-channel states when they are missing or settings changed. It then
 * runs process() with each channel's state and samples. The in-place route rewrites input buffers
 * and shares them with the output. The copying route detaches previously shared output, prepares
 * it from the input shape, and also counts a reshaped output as a change.
 */
package org.welrano.decklight.bouncelets.audio.base;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.Port;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;

public abstract class AudioStateWaveBouncelet<E> extends Bouncelet {

    private InAudio input;
    private OutAudio output;
    private final boolean inPlaceCapable;
    private WaveData inPlaceData;

    protected E[] states;

    public AudioStateWaveBouncelet(String name, String description) {
        super(name, description);
        this.inPlaceCapable = false;
    }

    public AudioStateWaveBouncelet(String name, String description, boolean inPlaceCapable) {
        super(name, description);
        this.inPlaceCapable = inPlaceCapable;
    }

    /**
     * Protected here, unlike the other bases, so subclasses can read the ports directly; the
     * result is cached after the first scan.
     */
    protected InAudio getInput() {
        if (input == null) {
            for (Port<?> port : getInputPorts()) {
                if (port instanceof InAudio) {
                    input = (InAudio) port;
                }
            }
        }
        return input;
    }

    protected OutAudio getOutput() {
        if (output == null) {
            for (Port<?> port : getOutputPorts()) {
                if (port instanceof OutAudio) {
                    output = (OutAudio) port;
                }
            }
        }
        return output;
    }

    protected abstract E[] createStates(int nbChannels);

    @Override
    public void cycle() {
        boolean changes = checkForChanges();
        setup(changes);
        InAudio inAudio = getInput();
        OutAudio outAudio = getOutput();
        if (inPlaceCapable && inAudio.canProcessInPlace()) {
            WaveData wave = inAudio.read();
            // Rebuilt when the channel count changes, so states[chan] stays in range for every
            // channel.
            if (states == null || changes || states.length != wave.nbChannels) {
                rebuildStates(wave);
            }
            for (int chan = 0; chan < wave.nbChannels; ++chan) {
                process(states[chan], wave.data[chan], wave.data[chan]);
            }
            // Share the input buffers with the output data
            super.copyInPlace(inAudio, outAudio);
            // Kept so a later copying cycle can detect the shared buffers by identity.
            inPlaceData = outAudio.get();
        } else {
            WaveData input = inAudio.read();
            WaveData output = outAudio.get();
            if (output == inPlaceData) {
                outAudio.clear();
                inPlaceData = null;
            }
            // The boolean returned by prepare() forces state recreation when the output has been
            // reshaped.
            changes |= outAudio.prepare(input.nbChannels, input.nbFrames, input.windowing);
            if (states == null || changes) {
                rebuildStates(input);
            }
            output = outAudio.get();
            for (int chan = 0; chan < input.nbChannels; ++chan) {
                process(states[chan], input.data[chan], output.data[chan]);
            }
        }
    }

    private void rebuildStates(WaveData wave) {
        // Builds a fresh array of states sized to the channel count; previous states are
        // discarded.
        states = createStates(wave.nbChannels);
    }

    public abstract boolean checkForChanges();

    public void setup(boolean changes) {
    }

    public abstract void process(E state, float[] input, float[] output);

}
