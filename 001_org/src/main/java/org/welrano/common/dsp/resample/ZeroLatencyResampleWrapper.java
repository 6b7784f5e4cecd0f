package org.welrano.common.dsp.resample;

/**
 * Resampler wrapper that discards the first latency output samples of the
 * wrapped resampler on the first call after creation or reset.
 * 
 *
 */
public class ZeroLatencyResampleWrapper implements ISweepableResampler {
    private final IResampler target;
    private int latency;
    private float[] buffer;
    private boolean isFirst;

    
    /**
     * Creates a new instance with a resampler as target, and the ratio 
     * it is resampling at.
     * 
     * @param target The target resampler
     * @param ratio The ratio the target resampler is resampling at (adjusted for every call of setRatio)
     */
    public ZeroLatencyResampleWrapper(IResampler target, double ratio) {
        this.target = target;
        // Latency converted to output samples; for example, 7 source samples at ratio 2 gives 14
        // outputs.
        this.latency = (int)(target.getLatency() * ratio + 0.5);
        this.buffer = new float[latency];
        this.isFirst = true;
    }
    
    @Override
    public int resample(float[] output) {
        
        if(isFirst) {
            // These outputs cover the wrapped resampler's delay and are thrown away.
            target.resample(buffer);
        }
        isFirst = false;
        return target.resample(output);
    }

    @Override
    public void reset() {
        target.reset();
        isFirst = true;
    }

    @Override
    public int getLatency() {
        // The delay is swallowed on the first call, so callers see none.
        return 0;
    }

    @Override
    public void setRatio(double ratio) {
        if(target instanceof ISweepableResampler) {
            ((ISweepableResampler) target).setRatio(ratio);
            latency = (int) (target.getLatency() * ratio + 0.5);
            // Only used if the next resample is the first after creation or reset.
            this.buffer = new float[latency];
        }
        else {
            // A non-sweepable target cannot change ratio.
            throw new UnsupportedOperationException();
        }
    }

}
