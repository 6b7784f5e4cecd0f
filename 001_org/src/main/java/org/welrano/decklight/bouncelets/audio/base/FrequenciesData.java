/*
 * Holds per-channel float values over frequency bins, indexed data[channel][bin]. The bin count
 * relates to frames as bins = frames / 2 + 1. Copies are deep: clone() and copyTo() duplicate
 * every row rather than sharing arrays.
 */
package org.welrano.decklight.bouncelets.audio.base;

import org.welrano.decklight.ports.PublicCloneable;
import org.welrano.utils.Log;

public class FrequenciesData implements PublicCloneable<FrequenciesData> {

    // Front array is channels
    public float[][] data;
    public int nbChannels;
    public int nbBins; // Nb bins = getNbFrames()/2 + 1

    public FrequenciesData(float[][] data) {
        this.data = data;
        nbChannels = data.length;
        // Requires at least one channel, otherwise indexing data[0] throws
        // ArrayIndexOutOfBoundsException.
        nbBins = data[0].length;
    }

    public FrequenciesData(int nbChannels, int nbBins) {
        Log.debug("Creating Frequencies, channels={0}, {1} bins.", nbChannels, nbBins);
        data = new float[nbChannels][nbBins];
        this.nbChannels = nbChannels;
        this.nbBins = nbBins;
    }

    public int getNbFrames() {
        // Inverse of the bin formula: 513 bins give (513 - 1) * 2 = 1024 frames.
        return (this.nbBins - 1) * 2;
    }

    @Override
    public FrequenciesData clone() {
        try {
            FrequenciesData result = (FrequenciesData) super.clone();
            // Replaces the array reference copied by super.clone(), so the clone does not share
            // rows with this object.
            result.data = new float[nbChannels][nbBins];
            for (int c = 0; c < nbChannels; ++c) {
                System.arraycopy(data[c], 0, result.data[c], 0, nbBins);
            }
            return result;
        } catch (CloneNotSupportedException ex) {
            throw new InternalError();
        }
    }

    public void copyTo(FrequenciesData clone) {
        // The target's arrays are reused when the shapes match; they are reallocated only on a
        // mismatch or when data is null.
        if (clone.data == null || clone.nbChannels != nbChannels || clone.nbBins != nbBins) {
            clone.nbChannels = nbChannels;
            clone.nbBins = nbBins;
            clone.data = new float[nbChannels][nbBins];
        }
        for (int c = 0; c < nbChannels; ++c) {
            System.arraycopy(data[c], 0, clone.data[c], 0, nbBins);
        }
    }
}
