package org.welrano.decklight.audio.convert;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;

/** converts 8-bit samples to 16-bit by writing each sample into both bytes.
 *  input stream needs to be 8-bit
 **/
public class C8to16 extends FilterInputStream {
    /**
     * Whether the 8-bit input is signed; unsigned input is centred on 128.
     */
    boolean signed;

    public C8to16(InputStream in, boolean signed) {
        super(in);
        this.signed = signed;
    }

    /**
     * Reports signed 16-bit output with 2 bytes per channel in a frame and keeps the source byte
     * order, because both output bytes get the same value.
     */
    public static AudioFormat fixFormat(final AudioFormat format) {
        return new AudioFormat(
                AudioFormat.Encoding.PCM_SIGNED,
                format.getSampleRate(),
                16,
                format.getChannels(),
                format.getChannels() * 2,
                format.getFrameRate(),
                format.isBigEndian());
    }

    @Override
    public int available() throws IOException {
        // Each input byte becomes two output bytes.
        return in.available() * 2;
    }

    @Override
    public synchronized void mark(int readlimit) {
        // The read limit is counted in output bytes, so the input needs only half as many.
        super.mark(readlimit / 2);
    }

    @Override
    public int read() {
        // A single byte read would return half of a 16-bit sample.
        throw new java.lang.UnsupportedOperationException(
                "8-bit reads not supported.");
    }

    @Override
    public int read(byte b[], int off, int len) throws IOException {
        // Clears the low bit so a whole number of 16-bit samples fits, e.g. len 7 becomes 6.
        len &= ~1;        // make sure len is even
        // Reads the 8-bit data into the front half of the 16-bit region of b.
        int result = in.read(b, off, len / 2);
        // Goes from last to first so each 16-bit write at off+2i never overwrites an 8-bit source
        // byte at off+i that has not been read yet.
        int i = result;        // loop worth doing backwards
        while (--i >= 0) {
            int didx = off + i * 2;     // dest (16 bit) index
            int sidx = off + i;         // source (8 bit) index
            // unsigned samples are shifted to signed
            int sample = signed ? b[sidx] : (b[sidx] & 0xff) - 128;

            b[didx + 1] = (byte) sample;
            b[didx] = (byte) sample;
        }
        // Doubles the byte count, but passes -1 (end of stream) and 0 through unchanged.
        return result > 0       //  return (and fix) actual amt read
                ? result * 2 : result;
    }

    @Override
    public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public long skip(long n) throws IOException {
        // Each input byte skipped is two output bytes.
        return in.skip(n / 2) * 2;
    }
}
