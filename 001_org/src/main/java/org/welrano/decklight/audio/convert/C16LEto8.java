package org.welrano.decklight.audio.convert;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;

/** converts 16-bit samples to 8-bit by keeping the high byte of each sample.
 *  input stream needs to be 16-bit little endian
 **/
public class C16LEto8 extends FilterInputStream {
    /**
     * Reused across reads and grown only when a read needs more; it never shrinks.
     */
    byte[] bufcache;

    public C16LEto8(InputStream in) {
        super(in);
    }

    /**
     * Keeps encoding, rate, channels and byte order, and reports 8-bit samples with 1 byte per
     * channel in a frame.
     */
    public static AudioFormat fixFormat(final AudioFormat format) {
        return new AudioFormat(
                format.getEncoding(),
                format.getSampleRate(),
                8,
                format.getChannels(),
                format.getChannels(),
                format.getFrameRate(),
                format.isBigEndian());
    }

    /**
     * Position of the high byte within a 16-bit sample: the second byte in little endian.
     */
    int hiByteOffset() {
        return 1;
    }

    @Override
    public int available() throws IOException {
        // Each two input bytes become one output byte.
        return in.available() / 2;
    }

    @Override
    public int read() {
        // Single-byte reads are refused; callers must use the array reads.
        throw new java.lang.UnsupportedOperationException(
                "8-bit reads not supported.");
    }

    @Override
    public int read(byte b[], int off, int len) throws IOException {
        // len output bytes need 2*len input bytes, e.g. 512 → 1024.
        if (bufcache == null || bufcache.length < len * 2) {
            bufcache = new byte[len * 2];
        }
        int result = in.read(bufcache, 0, len * 2);
        // A read that ends inside a sample is completed, so the next read starts on a sample.
        result = ChannelMixer.readWhole(in, bufcache, 0, result, 2);
        int hi = hiByteOffset();
        // For example, 6 input bytes give 3 output bytes, taken from indices 1, 3 and 5. At end of
        // stream result is -1, the loop does not run, and -1 is returned.
        for (int i = 0; i < result / 2; i++) {
            b[off + i] = bufcache[i * 2 + hi];
        }
        return result > 0       //  return (and fix) actual amt read
                ? result / 2 : result;
    }

    @Override
    public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public long skip(long n) throws IOException {
        // Two input bytes per output byte.
        return in.skip(n * 2) / 2;
    }
}
