/*
 * Plays incoming audio as a macro made of two bouncelets: AutoBlockSize first brings the input to
 * a block size, and its output is wired into AudioOut0, which plays it. The macro's inputs are the
 * block-size node's audio and block-size ports together with the player's startup and device
 * ports. Its only output is the player's latency.
 */
package org.welrano.decklight.bouncelets.audio.line;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InInt;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/** Plays the incoming audio on an audio device, adapting the block size first. */
public class AudioOut extends MacroBouncelet {

    private final AudioOut0 audioOut = new AudioOut0();
    private final AutoBlockSize autoBlockSize = new AutoBlockSize();

    public AudioOut() {
        super("audio.line.audio-out",
              "Play the incomming audio");
        super.setSkillType(SkillType.SIMPLIFIED);
    }

    @Override
    public Bouncelet[] getParts() {
        // Listed in signal order, with the block-size node ahead of the player it feeds.
        return new Bouncelet[] {
                               autoBlockSize,
                               audioOut
        };
    }

    public InputPort<WaveData> inAudio() {
        // The macro's audio input is the block-size node's input, not the player's.
        return autoBlockSize.inAudio;
    }

    public InInt inDevice() {
        return audioOut.inDevice;
    }

    @Override
    public void createInternalConnections(final Connector connector) {
        // The only internal link, which passes the re-blocked audio on to the player.
        connector.connect(autoBlockSize.outAudio, audioOut.inAudio);
    }

    @Override
    protected InputPort<?>[] getMacroInputPorts() {
        return new InputPort<?>[] {
                autoBlockSize.inAudio,
                autoBlockSize.inBlockSize,
                audioOut.inStartup,
                audioOut.inDevice
        };
    }

    @Override
    protected OutputPort<?>[] getMacroOutputPorts() {
        return new OutputPort<?>[] {
            audioOut.outLatency
        };
    }
}
