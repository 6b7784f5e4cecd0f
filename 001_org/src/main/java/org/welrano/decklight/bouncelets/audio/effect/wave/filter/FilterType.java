package org.welrano.decklight.bouncelets.audio.effect.wave.filter;

/** Types of filter responses */
public enum FilterType {
	/** No ripple parameter */
	Butterworth,
	/** Configured with a pass-band ripple. */
	Chebyshev1,
	/** Configured with a stop-band attenuation. */
	Chebyshev2,
}
