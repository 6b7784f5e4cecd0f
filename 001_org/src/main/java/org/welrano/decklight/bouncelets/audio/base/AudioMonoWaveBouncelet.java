/*
 * Base for one-in, one-out audio bouncelets that call process() on each channel's samples. If the
 * subclass allows it and the input permits, the input arrays are rewritten and then shared with
 * the output. Otherwise the output is prepared with the input's channel count, frame count and
 * windowing, and filled separately. inPlaceData tracks shared output data, so that switching back
 * to copying first detaches it.
 */
package org.welrano.decklight.bouncelets.audio.base;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.Port;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;

public abstract class AudioMonoWaveBouncelet extends Bouncelet {

    private InAudio input;
    private OutAudio output;
    /**
     * Final, and false unless the three-argument constructor sets it.
     */
    private final boolean inPlaceCapable;
    private WaveData inPlaceData;

    public AudioMonoWaveBouncelet(String name, String description) {
        super(name, description);
        this.inPlaceCapable = false;
    }

    public AudioMonoWaveBouncelet(String name, String description, boolean inPlaceCapable) {
        super(name, description);
        this.inPlaceCapable = inPlaceCapable;
    }

    private InAudio getInput() {
        if (input == null) {
            for (Port<?> port : getInputPorts()) {
                if (port instanceof InAudio) {
                    input = (InAudio) port;
                }
            }
        }
        return input;
    }

    private OutAudio getOutput() {
        if (output == null) {
            for (Port<?> port : getOutputPorts()) {
                if (port instanceof OutAudio) {
                    output = (OutAudio) port;
                }
            }
        }
        return output;
    }

    @Override
    public void cycle() {
        OutAudio outAudio = getOutput();
        InAudio inAudio = getInput();
        if (inPlaceCapable && inAudio.canProcessInPlace()) {
            WaveData wave = inAudio.read();
            for (int chan = 0; chan < wave.nbChannels; ++chan) {
                // The same array is passed as input and output, so process() must tolerate reading
                // and writing the same buffer.
                process(wave.data[chan], wave.data[chan]);
            }
            // Share the input buffers with the output data
            super.copyInPlace(inAudio, outAudio);
            inPlaceData = outAudio.get();
        } else {
            WaveData input = inAudio.read();
            WaveData output = outAudio.get();
            // Identity check: only the exact object shared last time is cleared, so prepare()
            // gives the output its own arrays.
            if (output == inPlaceData) {
                outAudio.clear();
                inPlaceData = null;
            }
            outAudio.prepare(input.nbChannels, input.nbFrames, input.windowing);
            // Re-read because prepare() may have allocated new data.
            output = outAudio.get();
            for (int chan = 0; chan < input.nbChannels; ++chan) {
                process(input.data[chan], output.data[chan]);
            }
        }
    }

    public abstract void process(float[] input, float[] output);

}
