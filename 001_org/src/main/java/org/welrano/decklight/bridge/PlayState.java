/*
 * The three playback states passed to setPlayState and playStateChanged.
 */
package org.welrano.decklight.bridge;

public enum PlayState {
    STOP, PAUSE, PLAY;
}
