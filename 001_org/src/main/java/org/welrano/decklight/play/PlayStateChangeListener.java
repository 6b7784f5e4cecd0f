package org.welrano.decklight.play;

/**
 * Receives notice when the clock's play state changes.
 */
public interface PlayStateChangeListener {

    /**
     * This method is called to notify that the play state of the clock changed.
     * 
     * @param newPlayState
     *        the play state to which the clock is transitioning.
     * @param newMasterTime
     *        the master clock time when the play state changes.
     */
    public void playStateChanged(PlayState newPlayState, long newMasterTime);
}
