package org.welrano.decklight.macro;

import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;

/**
 * Classes implementing this interface expose concealed wave to spectrum
 * converters whose settings are kept in sync by the enclosing bouncelet.
 */
public interface GhostTwin {
    /**
     * The returned converters get their overlap, window size and window type from the enclosing
     * bouncelet.
     */
    WaveToSpectrum[] getTwins();
}
