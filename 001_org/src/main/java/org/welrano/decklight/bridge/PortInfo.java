/*
 * Common port description: owning bouncelet, number, data type, scale and skill.
 */
package org.welrano.decklight.bridge;

public interface PortInfo {
    BounceletInfo getBouncelet();

    String getName();

    String getDescription();

    int getPortNum();

    DataType getDataType();

    ScaleType getScaleType();

    SkillType getSkillType();
}
