/*
 * Contract for pulling floats into target at offset, returning the count supplied.
 */
package org.welrano.common.audio;

public interface IAudioSource {

	public int getSamples(float[] target, int offset, int count);

}
