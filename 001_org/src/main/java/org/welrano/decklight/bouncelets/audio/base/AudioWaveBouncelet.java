/*
 * Base for audio bouncelets that handle all channels together. Each cycle, the output is prepared
 * to match the input's channels, frames and windowing. The full channel arrays are then passed to
 * process() in one call. It has no in-place route, so input and output always come from separate
 * ports.
 */
package org.welrano.decklight.bouncelets.audio.base;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.Port;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;

public abstract class AudioWaveBouncelet extends Bouncelet {

    private InAudio input;
    private OutAudio output;

    /**
     * isTarget is passed unchanged to the Bouncelet constructor.
     */
    public AudioWaveBouncelet(String name, String description, boolean isTarget) {
        super(name, description, isTarget);
    }

    public AudioWaveBouncelet(String name, String description) {
        super(name, description);
    }

    /**
     * Cached after the first scan; if several ports are InAudio, the last one found is kept.
     */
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
        WaveData input = getInput().read();
        getOutput().prepare(input.nbChannels, input.nbFrames, input.windowing);
        WaveData output = getOutput().get();
        // Arrays are indexed [channel][frame].
        process(input.data, output.data);
    }

    public abstract void process(float[][] input, float[][] output);

}
