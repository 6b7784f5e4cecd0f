package org.welrano.decklight.bouncelets.audio.base;

/**
 * Supported sample rates, each with a display label and a rate in Hz.
 */
public enum SampleRate {

    r32000("32000Hz", 32000), r44100("44100Hz", 44100), r48000("48000Hz", 48000), r88200("88200Hz", 88200), r96000("96000Hz", 96000);

    private final String name;
    private final int value;

    private SampleRate(String name, int value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        // Returns the label with its unit, for example "44100Hz", not the bare number.
        return name;
    }

    public int value() {
        return value;
    }

    public static SampleRate fromValue(int value) {
        switch (value) {
            case 32000:
                return r32000;
            case 44100:
                return r44100;
            case 48000:
                return r48000;
            case 88200:
                return r88200;
            case 96000:
                return r96000;
            default:
                // Rates outside the five listed, such as 22050, give null, so callers must check
                // the result.
                return null;
        }
    }
}
