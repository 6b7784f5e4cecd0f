package org.welrano.decklight.audio.convert;

import java.io.IOException;
import java.io.InputStream;

/** converts from stereo to mono by averaging the two channels.
 *  input stream needs to be 2-channel,
 *  16-bit big endian
 **/
public class Stereo2Mono16BE extends ChannelMixer {
    byte[] bufcache;
    /**
     * Holds the last caller buffer, so the scratch buffer is reallocated only when b changes.
     */
    byte[] bufcachechk;   // check local tmp buffer has correct size

    /** C'tor
     */
    public Stereo2Mono16BE(final InputStream in) {
        super(in, 2, 1);
    }

    @Override
    public int read(final byte b[], final int off, int len) throws IOException {

        // Clears the low bit so len holds whole mono samples, e.g. 7 becomes 6.
        len &= ~1;        // make sure len is even

        if (b != bufcachechk) {
            // reallocate the temp buffer when a different buffer is passed in
            bufcachechk = b;
            // Input is twice the output size, so the scratch buffer is twice b's length and uses
            // offset off*2.
            bufcache = new byte[b.length * 2];
        }
        byte[] bc = bufcache;

        int result = in.read(bc, off * 2, len * 2);
        // A read that ends inside a stereo frame is completed, so only whole frames are mixed.
        result = readWhole(in, bc, off * 2, result, 4);
        // i counts output bytes from the last whole mono sample down to off; each output sample at
        // i reads the stereo frame at 2i.
        int i = off + (result / 2) - 2;        // loop worth doing backwards
        while (i >= off) {
            int didx = i;             // dest (16 bit) index
            int sidx = (i << 1);      // source (16 bit x2) index
            // The high byte stays signed and the low byte is masked to unsigned, giving a signed
            // 16-bit value.
            int sample = (bc[sidx] << 8) | (bc[sidx + 1] & 0xff);
            sample += (bc[sidx + 2] << 8) | (bc[sidx + 3] & 0xff);
            // Shifting right 9 and 1 takes the high and low bytes of the sum divided by 2, which
            // is the average; e.g. 1000 + 3000 = 4000 gives 2000.
            b[didx] = (byte) (sample >> 9);
            b[didx + 1] = (byte) (sample >> 1);
            i -= 2;
        }
        // The byte count is halved; -1 (end of stream) and 0 pass through.
        return result > 0       //  return (and fix) actual amt read
                ? result / 2 : result;
    }
}
