/*
 * Produces resampled audio by convolving a windowed sinc kernel with samples pulled block by block
 * from another IAudioSource. The read position is an integer in units of 1/denom source samples
 * and advances by step per output sample, so the ratio adds no rounding drift. getSamples rounds
 * this position to the nearest source sample, turns the remainder into a phase shift and sums
 * 2·nbZeroCross+1 taps. prefetch and fetchNextBuffer refill the buffer and move index and eosIndex
 * by the same amount, keeping both in buffer coordinates.
 */
package org.welrano.common.dsp.resample;

import java.util.Arrays;

import org.welrano.common.audio.IAudioSource;
import org.welrano.common.math.Fraction;

public class SincLiConvolvedAudioSource implements IAudioSource, IResetable {
    private final IAudioSource source;
    private final SincLiBuffer sincBuffer;
    private final int nbZeroCross;
    private final int denom;
    private final int step;
    private final float amplitudeCorrection;
    private final int bufferSize;
    /**
     * These 2·nbZeroCross+1 samples are carried between blocks so that the lowest tap never reads
     * below index 0.
     */
    private final int historySize;
    private final float[] buffer;
    /**
     * One past the last real sample, minus nbZeroCross; an output centred at or before it counts
     * as valid.
     */
    private int eosIndex;
    private int index;
    private final float sincShiftScale;
    private final int halfDenom;

    private final static float fPI = (float) Math.PI;
    private final static float fPIhalf4check = 1.5717964F; // half pi plus a small safety margin for float precision

    public SincLiConvolvedAudioSource(IAudioSource source, int nbSamplesPerZeroCross, int nbZeroCross, float kaiserAttenuationDb, float stretch, int bufferSize, Fraction srcStep,
            float amplitudeCorrection) {
        this.source = source;
        this.sincBuffer = new SincLiBuffer(nbSamplesPerZeroCross, nbZeroCross, kaiserAttenuationDb, stretch);
        this.nbZeroCross = nbZeroCross;
        this.bufferSize = bufferSize;
        this.historySize = nbZeroCross * 2 + 1;
        this.buffer = new float[bufferSize + historySize];
        this.amplitudeCorrection = amplitudeCorrection;
        this.denom = (int) srcStep.getDenom();
        this.step = (int) srcStep.getExtNum();
        // After the first step, sourceIndex equals buffer.length − nbZeroCross, which forces the
        // first fetch. It then becomes nbZeroCross+1, which is nbZeroCross samples before the
        // first real sample at historySize.
        this.index = (bufferSize + historySize - nbZeroCross) * denom - step;
        this.eosIndex = buffer.length - nbZeroCross;
        this.sincShiftScale = fPI / denom;
        // rounding offset so that dividing the index by denom yields the nearest source sample
        this.halfDenom = (denom - 1) / 2;

    }

    @Override
    public void reset() {
        Arrays.fill(buffer, 0);
        index = (bufferSize + historySize - nbZeroCross) * denom - step; // move to historyStart +  halfNbZeroCross
        eosIndex = buffer.length - nbZeroCross;
        if (source instanceof IResetable) {
            ((IResetable) source).reset();
        }
    }

    @Override
    public int getSamples(float[] target, int start, int count) {
        int sourceIndex = 0;
        for (int i = 0; i < count; ++i) {
            index += step;
            sourceIndex = (index + halfDenom) / denom;
            // Example with denom 4: index 7 rounds to source 2 with shift −π/4, and index 6 rounds
            // to source 1 with shift +π/2.
            float sincShift = (index - sourceIndex * denom) * sincShiftScale;
            assert (sincShift >= -fPIhalf4check && sincShift <= fPIhalf4check); // and we can check precision being ok

            float result = 0;
            // The sample at sourceIndex − k gets the kernel value at kπ + sincShift, its distance
            // from the output position in radians.
            float sincOffset = -nbZeroCross * fPI + sincShift;

            // Ensures the highest tap, sourceIndex+nbZeroCross, lies inside the buffer, and moves
            // sourceIndex back by the samples discarded.
            sourceIndex = sourceIndex - prefetch(sourceIndex + nbZeroCross);
            for (int offset = -nbZeroCross; offset <= nbZeroCross; ++offset) {
                float sample = buffer[sourceIndex - offset];
                float sinc = sincBuffer.get(sincOffset);
                result += sample * sinc;
                sincOffset += fPI;
            }
            target[start + i] = result * amplitudeCorrection;
        }

        // The last sample read was real data, so the whole count is reported as valid.
        if (sourceIndex <= eosIndex) {
            return count;
        }

        sourceIndex = (index + step + halfDenom) / denom;
        // Subtracts the outputs whose centres fall past eosIndex, rounded. Example: denom 1, step
        // 2 and a next position 4 beyond eosIndex drop (4+1)/2 = 2 samples.
        return Math.max(count - ((sourceIndex - eosIndex) * denom + step / 2) / step, 0);
    }

    private int prefetch(int maxIndex) {
        int result = 0;
        while (maxIndex >= buffer.length) {
            fetchNextBuffer();
            maxIndex -= bufferSize;
            result += bufferSize;
        }

        return result;
    }

    private void fetchNextBuffer() {
        // keep the last historySize samples at the start of the buffer as kernel history
        System.arraycopy(buffer, buffer.length - historySize, buffer, 0, historySize);
        // Silence after a short read, not the samples of the previous block
        Arrays.fill(buffer, historySize, buffer.length, 0);
        eosIndex += source.getSamples(buffer, historySize, bufferSize);
        // Moving both positions back one block keeps them on the same samples; a short read leaves
        // eosIndex lower by the missing count.
        index -= bufferSize * denom;
        eosIndex -= bufferSize;
    }
}
