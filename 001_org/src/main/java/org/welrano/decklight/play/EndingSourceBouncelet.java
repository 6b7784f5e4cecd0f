package org.welrano.decklight.play;

/**
 * This interface can be implemented by Bouncelets that can tell when all the data they produce has been consumed.
 */
public interface EndingSourceBouncelet {

    /**
     * This method should return the time for which all output from this Bouncelet will have been generated. This time corresponds
     * to the time value on the clock at which point this Bouncelet needs to be stopped.
     * 
     * @return the time at which any further play/render will produce no further output, expressed in clock time.
     */
    long getEndTime();
}
