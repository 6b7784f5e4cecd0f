package org.welrano.common.dsp.resample;

import org.welrano.common.audio.IAudioSource;

/**
 * A simple lerp based sample-rate converter.
 * 
 *
 */
public class SweepableLinearResampler extends BufferedResampler implements ISweepableResampler {
    private double step;
    private double index;

    /**
     * Creates a new instance based on the parameters.
     * 
     * @param source The live-stream or {@link BufferedSource} to resample
     * @param ratio The number of output samples per input sample
     * @param bufferSize The size of the internal source buffer
     */
    public SweepableLinearResampler(IAudioSource source, double ratio, int bufferSize) {
        super(source, bufferSize, 1);
        // Source samples per output sample; ratio 2 gives 0.5.
        this.step = 1d / ratio;
        reset();
    }
    
    @Override
    public void setRatio(double ratio) {
        this.step = 1d / ratio;
    }

    @Override
    public void reset() {
        super.reset();
        // The first increment lands index exactly on bufferSize.
        index = bufferSize - step;
    }

    @Override
    public int resample(float[] output) {  
        int floor = 0;
        for(int i = 0; i < output.length;++i) {
            index += step;
            floor = (int) index;
            // Asks for floor+1 because interpolation also reads the next sample. Then undoes any
            // buffer shift.
            floor -= super.prefetch(floor+1);
            
            float v1 = super.getSample(floor);
            float v2 = super.getSample(floor+1);
            
            // index stays non-negative, so this is the fractional part in [0, 1).
            float weight = (float) (index%1f);
            output[i] = v1 + (v2-v1)*weight;
        }
      
        if(floor <= eosIndex) {
            return output.length;
        }
        
        floor = (int) (index+step);
        // Outputs past end of stream are the samples beyond eosIndex divided by step, rounded.
        return (int) (output.length - (floor - eosIndex) / step + 0.5);    
    }
    
    @Override
    protected void fetchNextBuffer() {
        super.fetchNextBuffer();
        // Keeps the position aligned with the buffer shift done by the superclass.
        index -= bufferSize;
    }
    
    @Override
    public int getLatency() {
        return 1;
    }
    
}
