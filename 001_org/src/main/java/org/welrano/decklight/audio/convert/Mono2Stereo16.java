package org.welrano.decklight.audio.convert;

import java.io.IOException;
import java.io.InputStream;

/** converts from mono to stereo by duplicating the single channel data.
 *  input stream needs to be 1-channel,
 *  16-bit (both little or big endian)
 **/
public class Mono2Stereo16 extends ChannelMixer {
    public Mono2Stereo16(InputStream in) {
        super(in, 1, 2);
    }

    public int read(byte b[], int off, int len) throws IOException {
        // Clears the low two bits so len holds whole stereo frames; each 2-byte mono sample
        // grows to 4 bytes.
        len &= ~3;        // make sure len is a multiple of four
        // Reads the mono data into the front half of the region.
        int result = in.read(b, off, len / 2);
        // A read that ends inside a sample is completed, so no half sample is counted.
        result = readWhole(in, b, off, result, 2);
        // Goes from last to first so the 4-byte writes never overwrite mono samples not yet
        // copied.
        int i = result / 2;        // loop worth doing backwards
        while (--i >= 0) {
            int didx = off + i * 4;     // dest (16 bit x2) index
            int sidx = off + i * 2;     // source (16 bit) index

            // Both channels get the same two bytes, so this works for either byte order.
            b[didx + 3] = b[sidx + 1];
            b[didx + 2] = b[sidx];

            b[didx + 1] = b[sidx + 1];
            b[didx] = b[sidx];
        }
        return result > 0       //  return (and fix) actual amt read
                ? result * 2 : result;
    }
}
