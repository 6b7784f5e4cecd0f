/*
 * Scaling curves for port values; toString yields the display label, so LOG2 prints "Logarithmic".
 */
package org.welrano.decklight.bridge;

public enum ScaleType {
    LINEAR("Linear"), LOG2("Logarithmic"), CUBE("Cubic"), CUBEROOT(
            "Cube root");
    private String name;

    private ScaleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
