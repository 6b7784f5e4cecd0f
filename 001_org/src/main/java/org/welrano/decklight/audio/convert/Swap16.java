package org.welrano.decklight.audio.convert;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;

/** converts between little and big endian by swapping the two bytes of each sample.
 *  input stream needs to be 16-bit
 **/
public class Swap16 extends FilterInputStream {
    public Swap16(InputStream in) {
        super(in);
    }

    /**
     * Keeps everything but the byte order, which is flipped.
     */
    public static AudioFormat fixFormat(final AudioFormat format) {
        // The frame size is kept because only the order of bytes within each sample changes.
        return new AudioFormat(
                format.getEncoding(),
                format.getSampleRate(),
                format.getSampleSizeInBits(),
                format.getChannels(),
                format.getFrameSize(),
                format.getFrameRate(),
                !format.isBigEndian());
    }

    @Override
    public int read() {
        // A single byte read would return half of a 16-bit sample.
        throw new java.lang.UnsupportedOperationException(
                "8-bit reads not supported.");
    }

    @Override
    public int read(byte b[], int off, int len) throws IOException {
        // Rounds down to even, e.g. 7 → 6. A len of 1 becomes 0 and reads nothing.
        len &= ~1;        // make sure len is even
        int result = in.read(b, off, len);
        // A read that ends inside a sample is completed, so no byte is left unswapped.
        result = ChannelMixer.readWhole(in, b, off, result, 2);
        // Swaps the pairs (off, off+1), (off+2, off+3), and so on. At end of stream result is -1
        // and the loop does not run.
        for (int i = off; i < off + result - 1; i += 2) {
            byte tmp = b[i];
            b[i] = b[i + 1];
            b[i + 1] = tmp;
        }
        return result;
    }

    @Override
    public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }
}
