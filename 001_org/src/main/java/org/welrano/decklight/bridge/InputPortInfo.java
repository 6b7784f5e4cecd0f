/*
 * Input port description adding untyped minimum, maximum and default values.
 */
package org.welrano.decklight.bridge;

public interface InputPortInfo extends PortInfo {
    Object getMinValue();

    Object getMaxValue();

    Object getDefaultValue();
}
