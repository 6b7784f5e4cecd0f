/*
 * Plugs into Java Sound as a format conversion provider for eight PCM layouts: signed 16-bit mono
 * or stereo in either byte order, signed 8-bit mono, and unsigned 8-bit mono or stereo. Each
 * format is mapped to its position in FORMATS, and the source and target positions pick a
 * converter from the CONV table. A converter wraps the source in filter streams from this package,
 * chaining them when one step is not enough, and builds a new AudioInputStream whose format comes
 * from those streams' fixFormat. Sample rates and frame counts pass through unchanged, and only
 * signed formats are offered as targets.
 */
package org.welrano.decklight.audio.convert;

import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.spi.FormatConversionProvider;

public class PCMConverter extends FormatConversionProvider {
    static final boolean DBG = false;
    /**
     * This is Java Sound's wildcard value; in the format passed to matches it accepts any value,
     * so each FORMATS entry covers every sample rate and frame rate.
     */
    private static final int ALL = AudioSystem.NOT_SPECIFIED;
    /**
     * An entry's position is its row and column number in CONV, and formatToIndex returns the
     * first entry a format matches, so reordering the entries changes which converter is chosen.
     * Frame sizes are bytes per sample times channels; for 16-bit stereo that is 2 x 2 = 4.
     */
    private static final AudioFormat FORMATS[] = {
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ALL, 16, 1, 2, ALL, false),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ALL, 16, 1, 2, ALL, true),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ALL, 16, 2, 4, ALL, false),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ALL, 16, 2, 4, ALL, true),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ALL, 8, 1, 1, ALL, false),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ALL, 8, 1, 1, ALL, true),
            new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, ALL, 8, 1, 1, ALL, true),
            new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, ALL, 8, 2, 2, ALL, true),
    };
    // 0/1: 16bit signed mono LE/BE, 2/3: 16bit signed stereo LE/BE
    // 4/5: 8bit signed mono LE/BE, 6: 8bit unsigned mono, 7: 8bit unsigned stereo

    private static final NOP[][] CONV = {
            // rows: source format index, columns: target format index
            // 0
            {new NOP(), new SWAP(), new CH1CH2(), new CH1CH2SWAP(), new C168LE(), new C168LE()},
            // 1
            {new SWAP(), new NOP(), new CH1CH2SWAP(), new CH1CH2(), new C168BE(), new C168BE()},
            // 2
            {new CH2CH1(), new CH2CH1SWAP(), new NOP(), new SWAP(), new CH2CH1C168LE(), new CH2CH1C168LE()},
            // 3
            {new CH2CH1SWAP(), new CH2CH1(), new SWAP(), new NOP(), new CH2CH1C168BE(), new CH2CH1C168BE()},
            // 4
            {new C816(), new C816(), new C816CH1CH2(), new C816CH1CH2(), new NOP(), new NOP()},
            // 5
            {new C816(), new C816(), new C816CH1CH2(), new C816CH1CH2(), new NOP(), new NOP()},
            // 6
            {new C8U16(), new C8U16(), new C8U16CH1CH2(), new C8U16CH1CH2(), new C8U16C168LE(), new C8U16C168LE()},
            // 7
            {new C8U16CH2CH1(), new C8U16CH2CH1(), new C8U16(), new C8U16(), new C8U16CH2CH1C168(), new C8U16CH2CH1C168()},
    };

    /**
     * Returned when no conversion applies; an empty array has nothing to change, so one instance
     * serves every call.
     */
    private static final AudioFormat[] EMPTY_FORMATS = new AudioFormat[0];
    /**
     * Both signed and unsigned sources are accepted, matching the unsigned rows 6 and 7 of CONV.
     */
    private static final AudioFormat.Encoding[] ENCODINGS = {
            AudioFormat.Encoding.PCM_SIGNED,
            AudioFormat.Encoding.PCM_UNSIGNED,
    };
    /**
     * Signed only, because CONV has columns just for the six signed layouts, indexes 0 to 5.
     */
    private static final AudioFormat.Encoding[] TARGET_ENCODINGS = {
            AudioFormat.Encoding.PCM_SIGNED,
    };
    private static final AudioFormat.Encoding[] EMPTY_ENCODINGS = new AudioFormat.Encoding[0];

    public AudioFormat.Encoding[] getSourceEncodings() {
        return ENCODINGS;
    }

    public AudioFormat.Encoding[] getTargetEncodings() {
        return TARGET_ENCODINGS;
    }

    /**
     * The result is empty only when the source is neither signed nor 8-bit. For example, unsigned
     * 16-bit gives nothing, while unsigned 8-bit and signed of any size give PCM_SIGNED. There is
     * no check that CONV has a row for the source.
     */
    public AudioFormat.Encoding[] getTargetEncodings(AudioFormat sourceFormat) {
        return (sourceFormat.getEncoding() != AudioFormat.Encoding.PCM_SIGNED && sourceFormat.getSampleSizeInBits() != 8) ?
                EMPTY_ENCODINGS : TARGET_ENCODINGS;
    }

    /**
     * Every CONV row has six columns, so the copy holds FORMATS entries 0 to 5, all with
     * unspecified rates, and callers get their own array rather than FORMATS itself.
     */
    public AudioFormat[] getTargetFormats(AudioFormat.Encoding targetEncoding, AudioFormat sourceFormat) {
        // The formats that have a column in CONV, for sources that have a row.
        return (targetEncoding == AudioFormat.Encoding.PCM_SIGNED && formatToIndex(sourceFormat) >= 0) ?
                Arrays.copyOf(FORMATS, CONV[0].length) : EMPTY_FORMATS;
    }

    /**
     * A linear search over the eight templates that returns -1 when none matches. Rows 4 and 5,
     * and columns 4 and 5, hold the same converters, so the byte order of an 8-bit signed format
     * never changes the result.
     */
    private int formatToIndex(AudioFormat format) {
        for (int i = 0; i < FORMATS.length; i++) {
            if (format.matches(FORMATS[i]))
                return i;
        }
        return -1;
    }

    /**
     * Only the pairs that CONV holds, at an unchanged or unspecified rate; AudioSystem leaves the
     * others (e.g. 24-bit sources) to the next provider.
     */
    public boolean isConversionSupported(AudioFormat targetFormat, AudioFormat sourceFormat) {
        // Source index 2 (16-bit stereo LE) to index 6 (unsigned 8-bit mono) is refused because
        // row 2 stops at index 5.
        int source = formatToIndex(sourceFormat);
        int target = formatToIndex(targetFormat);
        return source >= 0 && target >= 0 && target < CONV[source].length
                && (targetFormat.getSampleRate() == ALL || targetFormat.getSampleRate() == sourceFormat.getSampleRate());
    }

    /**
     * For example, 16-bit signed stereo big endian (3) to 8-bit signed mono (4) picks
     * CH2CH1C168BE, which mixes with Stereo2Mono16BE and then narrows with C16BEto8.
     */
    public AudioInputStream getAudioInputStream(AudioFormat targetFormat, AudioInputStream sourceStream) {
        // None of these streams changes the sample rate, so different rates are rejected before a
        // converter is looked up; an unspecified target rate keeps the source rate.
        if (targetFormat.getSampleRate() != ALL && targetFormat.getSampleRate() != sourceStream.getFormat().getSampleRate())
            throw new IllegalArgumentException("Sample rate conversion not supported:" +
                    sourceStream.getFormat() + "(" + formatToIndex(sourceStream.getFormat()) + ")" + " to " +
                    targetFormat + "(" + formatToIndex(targetFormat) + ")");
        try {
            // An unknown format gives index -1, and unsigned targets have no column in CONV. Either
            // way an ArrayIndexOutOfBoundsException is thrown, which the catch turns into
            // IllegalArgumentException.
            return CONV[formatToIndex(sourceStream.getFormat())][formatToIndex(targetFormat)].convert(sourceStream);
        } catch (Exception e) {
            // Both indexes go into the message so the failed lookup can be seen; -1 marks a format
            // that matched no template.
            throw new IllegalArgumentException("Unsupported conversion:" + sourceStream.getFormat() + "(" + formatToIndex(sourceStream.getFormat()) + ")" + " to " + targetFormat + "(" + formatToIndex(targetFormat) + ")");
        }
    }

    /**
     * Neither the source's sample size nor its channel count is checked here; every unsigned
     * source takes the same widen-then-narrow chain.
     */
    public AudioInputStream getAudioInputStream(AudioFormat.Encoding targetEncoding, AudioInputStream sourceStream) {
        if (targetEncoding != AudioFormat.Encoding.PCM_SIGNED)
            throw new IllegalArgumentException("Unsupported encoding:" + targetEncoding);
        // Unsigned 8-bit sources are made signed; signed sources are returned as they are.
        if (sourceStream.getFormat().getEncoding() == AudioFormat.Encoding.PCM_UNSIGNED)
            return new C8U16C168LE().convert(sourceStream);
        return sourceStream;
    }

    /**
     * This is the base converter and also the identity case, used where source and target have the
     * same layout. Each CONV cell is a single instance reused for all calls, and each convert call
     * builds new streams, so no converter holds per-stream data.
     */
    static class NOP {
        AudioInputStream convert(AudioInputStream in) {
            return in;
        }
    }

    /**
     * CONV uses this only between layouts that differ in byte order alone, such as 16-bit mono LE
     * to BE; Swap16.fixFormat supplies the output format.
     */
    static class SWAP extends NOP {
        AudioInputStream convert(AudioInputStream in) {
            // The frame count is passed on as it is, because none of these conversions adds or
            // drops frames; only the bytes per frame change.
            return new AudioInputStream(
                    new Swap16(in),
                    Swap16.fixFormat(in.getFormat()),
                    in.getFrameLength());
        }
    }

    /**
     * Narrows 16-bit little-endian samples to 8-bit with C16LEto8; it is used for mono sources,
     * either directly or after a stereo mix.
     */
    static class C168LE extends NOP {
        AudioInputStream convert(AudioInputStream in) {
            return new AudioInputStream(
                    new C16LEto8(in),
                    C16LEto8.fixFormat(in.getFormat()),
                    in.getFrameLength());
        }
    }

    /**
     * This is the big-endian counterpart of C168LE, used by the CONV rows whose 16-bit sources are
     * big endian.
     */
    static class C168BE extends NOP {
        AudioInputStream convert(AudioInputStream in) {
            return new AudioInputStream(
                    new C16BEto8(in),
                    C16BEto8.fixFormat(in.getFormat()),
                    in.getFrameLength());
        }
    }

    /**
     * Widens signed 8-bit samples to signed 16-bit; the true flag tells C8to16 not to recentre the
     * samples.
     */
    static class C816 extends NOP {
        AudioInputStream convert(AudioInputStream in) {
            return new AudioInputStream(
                    new C8to16(in, true),
                    C8to16.fixFormat(in.getFormat()),
                    in.getFrameLength());
        }
    }

    /**
     * Does the same widening for unsigned input, where C8to16 first subtracts 128 from each
     * sample, so 200 becomes 72.
     */
    static class C8U16 extends NOP {
        AudioInputStream convert(AudioInputStream in) {
            return new AudioInputStream(
                    new C8to16(in, false),
                    C8to16.fixFormat(in.getFormat()),
                    in.getFrameLength());
        }
    }

    static class CH1CH2 extends NOP {
        AudioInputStream convert(AudioInputStream in) {
            // fixFormat is an instance method of ChannelMixer, so the stream is created first and
            // then asked for its output format.
            Mono2Stereo16 stream = new Mono2Stereo16(in);
            return new AudioInputStream(
                    stream,
                    stream.fixFormat(in.getFormat()),
                    in.getFrameLength());
        }
    }

    static class CH2CH1 extends NOP {
        AudioInputStream convert(AudioInputStream in) {
            // The mixer must follow the source byte order because it assembles each sample as big
            // or little endian, and its output keeps that order.
            ChannelMixer stream = in.getFormat().isBigEndian() ? new Stereo2Mono16BE(in) : new Stereo2Mono16LE(in);
            return new AudioInputStream(
                    stream,
                    stream.fixFormat(in.getFormat()),
                    in.getFrameLength());
        }
    }

    /**
     * Duplicates the mono channel first and then swaps bytes in the stereo result, giving 16-bit
     * stereo in the other byte order.
     */
    static class CH1CH2SWAP extends NOP {
        CH1CH2 c1 = new CH1CH2();
        SWAP c2 = new SWAP();

        AudioInputStream convert(AudioInputStream in) {
            return c2.convert(c1.convert(in));
        }
    }

    /**
     * Mixes to mono in the source byte order and then swaps the bytes of the mono stream.
     */
    static class CH2CH1SWAP extends NOP {
        CH2CH1 c1 = new CH2CH1();
        SWAP c2 = new SWAP();

        AudioInputStream convert(AudioInputStream in) {
            return c2.convert(c1.convert(in));
        }
    }

    /**
     * Mixes before narrowing because the stereo mixers take only 16-bit samples; row 2 has
     * little-endian sources, so the little-endian narrowing follows.
     */
    static class CH2CH1C168LE extends NOP {
        CH2CH1 c1 = new CH2CH1();
        C168LE c2 = new C168LE();

        AudioInputStream convert(AudioInputStream in) {
            return c2.convert(c1.convert(in));
        }
    }

    /**
     * Uses the same order for the big-endian sources of row 3.
     */
    static class CH2CH1C168BE extends NOP {
        CH2CH1 c1 = new CH2CH1();
        C168BE c2 = new C168BE();

        AudioInputStream convert(AudioInputStream in) {
            return c2.convert(c1.convert(in));
        }
    }

    /**
     * Widens before duplicating, because Mono2Stereo16 reads 16-bit samples only.
     */
    static class C816CH1CH2 extends NOP {
        C816 c1 = new C816();
        CH1CH2 c2 = new CH1CH2();

        AudioInputStream convert(AudioInputStream in) {
            return c2.convert(c1.convert(in));
        }
    }

    /**
     * This is the unsigned form of C816CH1CH2, with the 128 offset removed during widening.
     */
    static class C8U16CH1CH2 extends NOP {
        C8U16 c1 = new C8U16();
        CH1CH2 c2 = new CH1CH2();

        AudioInputStream convert(AudioInputStream in) {
            return c2.convert(c1.convert(in));
        }
    }

    /**
     * Unsigned to signed 8-bit: the widening writes the signed sample into both bytes, so the
     * narrowing keeps it in either byte order.
     */
    static class C8U16C168LE extends NOP {
        C8U16 c1 = new C8U16();
        C168LE c2 = new C168LE();

        AudioInputStream convert(AudioInputStream in) {
            return c2.convert(c1.convert(in));
        }
    }

    /**
     * Widens to 16-bit first because the mono mixers only handle 16-bit samples.
     */
    static class C8U16CH2CH1 extends NOP {
        C8U16 c1 = new C8U16();
        CH2CH1 c2 = new CH2CH1();

        AudioInputStream convert(AudioInputStream in) {
            return c2.convert(c1.convert(in));
        }
    }

    /**
     * Narrows the 16-bit mix in the byte order that the widening kept, which the mixer followed.
     */
    static class C8U16CH2CH1C168 extends NOP {
        /**
         * Serves unsigned stereo sources for the two 8-bit signed columns, chaining widening,
         * mixing and narrowing.
         */
        C8U16CH2CH1 c1 = new C8U16CH2CH1();
        C168LE le = new C168LE();
        C168BE be = new C168BE();

        AudioInputStream convert(AudioInputStream in) {
            AudioInputStream mono = c1.convert(in);
            // The mono byte order is checked at run time because the widening copies it from the
            // source format's flag, which can be either value.
            return mono.getFormat().isBigEndian() ? be.convert(mono) : le.convert(mono);
        }
    }
}
