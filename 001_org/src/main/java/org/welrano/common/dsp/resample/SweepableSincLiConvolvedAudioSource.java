/*
 * Variable-ratio counterpart of SincLiConvolvedAudioSource: the read position is a double in
 * source samples, and setRatio may change step, gain and kernel width between calls without
 * resetting the stream. Each kernel value is built at lookup time from two tables. One is an
 * unwindowed sinc read at phase/stretch, and the other is kaiserBuffer read at the unscaled phase,
 * so a new stretch needs no table rebuild. Buffering, history, prefetch and end-of-stream
 * bookkeeping follow the fixed-ratio scheme, with index shifted in whole samples instead of
 * 1/denom units.
 */
package org.welrano.common.dsp.resample;

import java.util.Arrays;

import org.welrano.common.audio.IAudioSource;

public class SweepableSincLiConvolvedAudioSource implements IAudioSource, IResetable {
    private final IAudioSource source;
    private final SincLiBuffer sincBuffer;
    private final KaiserLiBuffer kaiserBuffer;
    private final int nbZeroCross;
    private final float antiAliasing;
    private float stretch;
    private double step;
    private float amplitudeCorrection;
    private final int bufferSize;
    private final int historySize;
    private final float[] buffer;
    private int eosIndex;
    private double index;
    
    private final static float fPI = (float) Math.PI;
    private final static float fPIhalf4check = 1.5717964F; // half pi plus a small safety margin for float precision

    public SweepableSincLiConvolvedAudioSource(IAudioSource source, int nbSamplesPerZeroCross, int nbZeroCross, float kaiserAttenuationDb, int bufferSize, float antiAliasing, double ratio) {
        this.source = source;
        this.sincBuffer = new SincLiBuffer(nbSamplesPerZeroCross, nbZeroCross);
        this.kaiserBuffer = new KaiserLiBuffer(nbSamplesPerZeroCross, nbZeroCross, kaiserAttenuationDb);
        this.nbZeroCross = nbZeroCross;
        this.antiAliasing = antiAliasing;
        this.bufferSize = bufferSize;
        this.historySize = nbZeroCross * 2 + 1;
        this.buffer = new float[bufferSize + historySize];
        // After one step, the first output lands at buffer.length − nbZeroCross, which forces the
        // first fetch; reset does the same with the current step.
        this.index = bufferSize + historySize - nbZeroCross - 1/ratio;
        this.eosIndex = buffer.length - nbZeroCross;
        this.setRatio(ratio);
    }
    
    public void setRatio(double ratio) {
        this.step = 1d / ratio;
        // Example: ratio 0.5 with antiAliasing 1 gives a gain of 0.5 times
        // PolyphaseResampler.getBandWidth(nbZeroCross) and a stretch equal to its inverse. Ratio 2
        // without antiAliasing keeps gain 1 and stretch 1.
        this.amplitudeCorrection = (float) Math.min(ratio, 1f);// no amplitude correction needed when upsampling

        // An exact ratio of 1 skips the bandwidth blend whatever antiAliasing is.
        if (ratio != 1 && antiAliasing != 0) {
            this.amplitudeCorrection *= 1.0 - antiAliasing + antiAliasing * PolyphaseResampler.getBandWidth(nbZeroCross);
        }
        this.stretch = 1f / amplitudeCorrection; // widen the sinc to match the reduced bandwidth
        // A stretch of at least 1 keeps phase/stretch within the sinc table, whose span ends just
        // past nbZeroCross·π + π/2.
        assert (stretch >= 1);
        
    }

    @Override
    public void reset() {
        Arrays.fill(buffer, 0);
        index = bufferSize + historySize - nbZeroCross - step; // move to historyStart +  halfNbZeroCross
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
            // Rounding to the nearest source sample keeps the remainder times π within ±π/2.
            sourceIndex = (int) (index + 0.5);
            float sincShift = (float) (index - sourceIndex) * fPI;
            assert (sincShift >= -fPIhalf4check && sincShift <= fPIhalf4check); // and we can check precision being ok

            float result = 0;
            float sincOffset = -nbZeroCross * fPI + sincShift;

            sourceIndex = sourceIndex - prefetch(sourceIndex + nbZeroCross);
            for (int offset = -nbZeroCross; offset <= nbZeroCross; ++offset) {
                float sample = buffer[sourceIndex - offset];
                // Only the sinc argument is divided by stretch, so the lobes widen while the
                // Kaiser taper still spans ±nbZeroCross crossings.
                float sinc = sincBuffer.get(sincOffset / stretch);
                float kaiser = kaiserBuffer.get(sincOffset);
                result += sample * sinc * kaiser;
                sincOffset += fPI;
            }
            target[start + i] = result * amplitudeCorrection;
        }

        if (sourceIndex <= eosIndex) {
            return count;
        }

        sourceIndex = (int) (index + step + 0.5);
        // Each output past eosIndex accounts for step source samples, and the result is rounded.
        // Example: step 0.5 and a next position 3 beyond eosIndex remove 6 outputs.
        return Math.max((int) (count - ((sourceIndex - eosIndex) / step) + 0.5), 0);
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
        // Index moves back by bufferSize source samples, matching the block shift, where the
        // fixed-ratio version moves by bufferSize·denom.
        index -= bufferSize;
        eosIndex -= bufferSize;
    }
    
}
