package org.welrano.decklight.bouncelets.audio.line;

import org.welrano.decklight.FlowEngine;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.BlockSize;

/**
 * AutoBlockSize forces the blocksize to match the configured
 * audio block size, unless the block size input is connected.
 */
public class AutoBlockSize extends BlockSize {

    private transient int curBlockSize = 0;

    /**
     * Hidden internal node, created with an empty description.
     */
    public AutoBlockSize() {
        super("internal.autoblocksize", "", true);
    }

    @Override
    public void fullCycle(FlowEngine engine) {
        // A connected input wins; otherwise the input follows AudioConfig, written only when the
        // size changes so the input is not marked modified every cycle.
        if (!inBlockSize.isConnected()) {
            int audioBlockSize = AudioConfig.blockSize();
            assert (audioBlockSize != 0);
            if (audioBlockSize != curBlockSize) {
                // blocksize has changed (or this is the first time)
                curBlockSize = audioBlockSize;
                inBlockSize.write(PowerOf2.fromInt(audioBlockSize));
            }
        }
        super.fullCycle(engine);
    }

}
