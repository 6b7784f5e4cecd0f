/*
 * Callbacks for play state changes, log messages and changed port values.
 */
package org.welrano.decklight.bridge;

public interface PitchTechInfo {

    void playStateChanged(PlayState newPlayState);

    void logMessage(LogMessage message);
    
    void portValueChanged(final int bounceletId, final int portIndex, final boolean updateCommit, final Object value);
}
