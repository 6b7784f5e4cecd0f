/*
 * Feeds a one-second 1 kHz tone at 44.1 kHz through each resampler the factory builds, for every
 * quality level, in the plain, sweepable and Fraction-ratio forms. It checks output length, period
 * and amplitude at 48 kHz. The second test reads the four sinc-convolved sources directly, as a
 * resampler would, one block at an offset inside a bigger array. It checks that each call returns
 * no more than was asked and that the total is the expected length.
 */
package org.welrano.common.dsp.resample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welrano.common.audio.IAudioSource;
import org.welrano.common.math.Fraction;

public class ResamplerFactoryTest {

    /** One second of a 1 kHz tone at 44.1 kHz. */
    private static IAudioSource tone() {
        // position counts the samples delivered so far, so a fresh tone() is needed for each
        // resampler.
        return new IAudioSource() {
            private int position = 0;

            public int getSamples(float[] target, int offset, int count) {
                // n falls short at the end of the second and is 0 once 44100 samples are out; the
                // rest of the requested count is still zero-filled.
                int n = Math.min(count, 44100 - position);
                for (int i = 0; i < count; i++) {
                    target[offset + i] = i < n ? (float) Math.sin(2 * Math.PI * 1000 * (position + i) / 44100) : 0;
                }
                position += n;
                return n;
            }
        };
    }

    /**
     * At 48 kHz the tone has a period of 48 samples; the output ends after 48000 samples.
     */
    private static void assertConverts(String name, IResampler resampler) {
        float[] output = new float[50000];
        // 44100 × 48000 / 44100 = 48000 output samples, within 2; the 50000-sample array leaves
        // room past that.
        assertEquals(name + " length", 48000, resampler.resample(output), 2);
        int first = -1;
        int last = -1;
        int crossings = 0;
        float peak = 0;
        // Only samples 8000 to 39999 are scanned, which keeps filter start-up and the tail out of
        // the count.
        for (int i = 8000; i < 40000; i++) {
            // Counts upward zero crossings; the spacing from first to last over (crossings - 1)
            // intervals should be 48000 / 1000 = 48 samples.
            if (output[i - 1] < 0 && output[i] >= 0) {
                if (first < 0) {
                    first = i;
                }
                last = i;
                crossings++;
            }
            peak = Math.max(peak, Math.abs(output[i]));
        }
        assertEquals(name + " period", 48.0, (last - first) / (double) (crossings - 1), 0.01);
        assertEquals(name + " amplitude", 1.0, peak, 0.05);
    }

    @Test
    public void everyResamplerConvertsAToneToTheTargetRate() {
        for (int quality = ResamplerFactory.MIN_QUALITY; quality <= ResamplerFactory.MAX_QUALITY; quality++) {
            // 48000 / 44100 reduces by 300 to 160 / 147, so all three forms ask for the same
            // ratio.
            assertConverts("quality " + quality, ResamplerFactory.getResampler(tone(), 48000 / 44100.0, quality));
            assertConverts("sweepable " + quality,
                    ResamplerFactory.getResampler(tone(), 48000 / 44100.0, quality, true));
            assertConverts("fraction " + quality,
                    ResamplerFactory.getResampler(tone(), new Fraction(160, 147), quality, 4096));
        }
    }

    /**
     * The sinc sources inside the resamplers, read as a source is read by a resampler: a block in
     * the middle of a larger array.
     */
    @Test
    public void sincSourcesCountOnlyTheRequestedSamples() {
        // 147/160 is the inverse ratio: input samples advanced per output sample.
        Fraction srcStep = new Fraction(147, 160);
        IAudioSource[] sources = { new FastSincLiConvolvedAudioSource(tone(), 64, 4, 50, 1, 1024, 147 / 160.0, 1),
                new SincConvolvedAudioSource(tone(), srcStep, 4, 50, 1024, 1, 1),
                new SincLiConvolvedAudioSource(tone(), 64, 4, 50, 1, 1024, srcStep, 1),
                new SweepableSincLiConvolvedAudioSource(tone(), 64, 4, 50, 1024, 0, 48000 / 44100.0) };
        float[] target = new float[5000];
        for (IAudioSource source : sources) {
            String name = source.getClass().getSimpleName();
            int total = 0;
            int n;
            do {
                // Asks for 4000 samples at offset 500 of a 5000-sample array; the loop ends at the
                // first short block.
                n = source.getSamples(target, 500, 4000);
                assertTrue(name + " count", n <= 4000);
                total += n;
            } while (n == 4000);
            assertEquals(name + " length", 48000, total, 2);
        }
    }
}
