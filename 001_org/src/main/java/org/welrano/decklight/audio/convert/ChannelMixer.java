package org.welrano.decklight.audio.convert;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;

public abstract class ChannelMixer extends FilterInputStream {    
    int fromChannels;
    int toChannels;

    public ChannelMixer(InputStream in, int fromChannels, int toChannels) {
        super(in);
        this.fromChannels = fromChannels;
        this.toChannels = toChannels;
    }

    /**
     * The frame size scales with the channel count, e.g. a 4-byte stereo frame becomes a 2-byte
     * mono frame.
     */
    public AudioFormat fixFormat(AudioFormat format) {
        return new AudioFormat(
                format.getEncoding(),
                format.getSampleRate(),
                format.getSampleSizeInBits(),
                toChannels,
                (format.getFrameSize() * toChannels) / fromChannels,
                format.getFrameRate(),
                format.isBigEndian());
    }

    @Override
    public int read() {
        // A single byte cannot hold a full mixed frame in these formats.
        throw new java.lang.UnsupportedOperationException(
                "read() only supported for 8-bit frame size");
    }

    @Override
    public int available() throws IOException {
        // Byte counts are converted from input to output by the ratio toChannels/fromChannels; the
        // integer division truncates.
        return in.available() * toChannels / fromChannels;
    }

    /**
     * Completes a read of result bytes at off that ends inside a unit of the given size (a power
     * of two), so only whole units are counted; a part unit at the end of the stream is dropped.
     */
    static int readWhole(final InputStream in, final byte[] b, final int off, int result, final int unit) throws IOException {
        while (result > 0 && (result & (unit - 1)) != 0) {
            int more = in.read(b, off + result, unit - (result & (unit - 1)));
            result = more < 0 ? result & ~(unit - 1) : result + more;
        }
        return result;
    }

    @Override
    public synchronized void mark(final int readlimit) {
        // The read limit counts output bytes; the input needs fromChannels/toChannels as many.
        in.mark(readlimit * fromChannels / toChannels);
    }

    @Override
    public long skip(final long n) throws IOException {
        // Skips the input bytes behind n output bytes and returns the output bytes skipped.
        return in.skip(n * fromChannels / toChannels) * toChannels / fromChannels;
    }
}
