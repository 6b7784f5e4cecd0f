/*
 * Contract for a source reporting its channel count and filling one float array per channel.
 */
package org.welrano.common.audio;

import java.io.IOException;

public interface IMultiChannelAudioSource {

	public int getNbChannels();

	public int getSamples(final float[][] target) throws IOException;

}
