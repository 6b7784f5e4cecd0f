/*
 * Contract for parts that report readiness and accept play-state changes.
 */
package org.welrano.decklight.play;

public interface PlayStateBouncelet {

    boolean isReadyToPlay();

    boolean isStopped();

    void setPlayState(PlayState playState, long destTime);

    PlayState getPlayState();
}
