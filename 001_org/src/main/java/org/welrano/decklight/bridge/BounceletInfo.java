/*
 * Description of a bouncelet type: its name, texts, skill level, and ordered lists of input and
 * output ports.
 */
package org.welrano.decklight.bridge;

import java.util.List;

public interface BounceletInfo {
    String getName();

    String getDescription();

    String getDocumentation();

    SkillType getSkillType();

    List<InputPortInfo> getInputPorts();

    List<OutputPortInfo> getOutputPorts();
}
