package org.welrano.decklight.bouncelets.audio.convert.format.asharp;

/**
 * High quality spectrum modes; spectra made by the plain FFT carry none (null).
 */
public enum HqxMode {
}
