package org.welrano.decklight.audio.convert;

/**
 * Class <code>Resampler</code> is an audio stream resampler class.
 */
public class Resampler {
    /**
     * Supplies input blocks, one array per channel. All arrays in a block are taken to have the
     * length of the first.
     */
    public interface Source {
        /**
         * Gets the next block of audio data, one array per channel.
         */
        float[][] getNextBlock();
    }

    private final Source source;
    private final double revRatio;
    private final int nbChans;
    private float[][] input;
    private int intPos;
    private double fracPos;

    public Resampler(final Source source, final double ratio, final int nbChans) {
        this.source = source;
        // Stores the inverse of ratio: each output frame uses 1/ratio input frames, e.g. ratio 2
        // means 0.5 input frame per output.
        this.revRatio = 1 / ratio;
        this.nbChans = nbChans;
    }

    public void resample(final float[][] output) {
        if (output.length != nbChans)
            throw new IllegalArgumentException(
                    "The number of channels does not match." +
                    " Expected: " + nbChans + "; supplied: " + output.length);
        // The frame count comes from channel 0; the other output arrays must be at least that
        // long.
        final int nbFrames = output[0].length;
        final double[] outSamples = new double[nbChans];
        for (int i = 0; i < nbFrames; ++i) {
            // Reset temporary value
            for (int chan = 0; chan < nbChans; ++chan)
                outSamples[chan] = 0;

            // Box-filter integration: input samples are summed, each weighted by how much of it
            // this output frame covers.
            double toAdd = revRatio;
            while (toAdd > 0) {
                // How much can we use from the current sample
                final double avail = 1 - fracPos;
                // Takes no more than the rest of the current input sample, so fracPos never goes
                // past 1.
                double doAdd = (toAdd > avail) ? avail : toAdd;

                // Make sure input has data for this position
                ensureData();

                // Write data to temporary values
                for (int chan = 0; chan < nbChans; ++chan)
                    outSamples[chan] += input[chan][intPos] * doAdd;

                // Apply bit of sample
                toAdd -= doAdd;
                fracPos += doAdd;
                if (fracPos >= 1.0) {
                    // doAdd is capped at 1 - fracPos, so fracPos reaches exactly 1 here.
                    assert(fracPos == 1.0);
                    fracPos -= 1.0;
                    ++intPos;
                }
            }

            // Normalize output data
            for (int chan = 0; chan < nbChans; ++chan)
                output[chan][i] = (float) (outSamples[chan] / revRatio);
        }
    }

    private void ensureData() {
        // Loops because a returned block may be empty. A null block throws NullPointerException.
        while (input == null || intPos >= input[0].length) {
            // A new block is only fetched when fracPos is 0, at a sample boundary.
            assert(fracPos == 0.0);
            input = source.getNextBlock();
            if (input.length != nbChans)
                throw new IllegalArgumentException(
                        "The number of channels does not match." +
                        " Expected: " + nbChans + "; supplied: " + input.length);
            intPos = 0;
        }
    }

    /**
     * Gets the ratio that is used by this resampler.
     * @return The sampling ratio used.
     */
    public double getRatio() {
        // Recomputed from the inverse, so rounding can differ slightly from the ratio given.
        return 1 / revRatio;
    }
}
