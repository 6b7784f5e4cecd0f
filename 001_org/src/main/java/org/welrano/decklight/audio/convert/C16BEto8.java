/*
 * Narrows 16-bit big-endian PCM to 8-bit by reusing the little-endian narrowing stream and
 * changing only the offset of the high byte.
 */
package org.welrano.decklight.audio.convert;

import java.io.InputStream;

import javax.sound.sampled.AudioFormat;

public class C16BEto8 extends C16LEto8 {
    public C16BEto8(InputStream in) {
        super(in);
    }    

    @Override
    int hiByteOffset() {
        return 0;       // big endian: the high byte comes first
    }

    /**
     * The output format keeps the encoding, rates, channel count and byte order, with 8-bit
     * samples and 1-byte frames.
     */
    public static AudioFormat fixFormat(final AudioFormat format) {
        return new AudioFormat(
                format.getEncoding(),
                format.getSampleRate(),
                8,
                format.getChannels(),
                1,
                format.getFrameRate(),
                format.isBigEndian());
    }
}
