package org.welrano.decklight.play;

/**
 * This class represent various play states.
 */
public enum PlayState {

    /**
     * Not playing.
     */
    STOP,
    /**
     * Playing.
     */
    PLAY,
    /**
     * Paused.
     */
    PAUSE
}
