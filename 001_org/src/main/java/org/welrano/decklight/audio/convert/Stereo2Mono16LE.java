package org.welrano.decklight.audio.convert;

import java.io.IOException;
import java.io.InputStream;

/** converts from stereo to mono by averaging the two channels.
 *  input stream needs to be 2-channel,
 *  16-bit little endian
 **/
public class Stereo2Mono16LE extends ChannelMixer {
    byte[] bufcache;
    byte[] bufcachechk;   // check local tmp buffer has correct size

    /** C'tor
     */
    public Stereo2Mono16LE(final InputStream in) {
        super(in, 2, 1);
    }

    public int read(final byte b[], final int off, int len) throws IOException {

        len &= ~1;        // make sure len is even

        // A new caller buffer gets a scratch buffer twice its size.
        if (b != bufcachechk) {
            // reallocate the temp buffer when a different buffer is passed in
            bufcachechk = b;
            // The scratch buffer is twice b's length because the stereo input is double the mono
            // output.
            bufcache = new byte[b.length * 2];
        }
        byte[] bc = bufcache;

        int result = in.read(bc, off * 2, len * 2);
        // A read that ends inside a stereo frame is completed, so only whole frames are mixed.
        result = readWhole(in, bc, off * 2, result, 4);
        // Walks backwards two output bytes at a time; each output sample at i reads the stereo
        // frame at 2i.
        int i = off + (result / 2) - 2;        // loop worth doing backwards
        while (i >= off) {
            int didx = i;             // dest (16 bit) index
            int sidx = (i << 1);      // source (16 bit x2) index
            // In little endian the low byte comes first, so the byte at sidx+1 is the signed high
            // byte.
            int sample = (bc[sidx + 1] << 8) | (bc[sidx] & 0xff);
            sample += (bc[sidx + 3] << 8) | (bc[sidx + 2] & 0xff);
            // The average is written back low byte first, the same order as the input.
            b[didx + 1] = (byte) (sample >> 9);
            b[didx] = (byte) (sample >> 1);
            i -= 2;
        }
        // Returns the output bytes, half of what was read; -1 and 0 pass through.
        return result > 0       //  return (and fix) actual amt read
                ? result / 2 : result;
    }
}
