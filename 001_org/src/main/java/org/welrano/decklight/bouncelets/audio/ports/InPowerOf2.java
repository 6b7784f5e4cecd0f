/*
 * Input port for a PowerOf2 value, flagged as an advanced setting. The shorter constructor bounds
 * the value by PowerOf2.minValue() and maxValue(), and the longer one lets a caller narrow that
 * range.
 */
package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InputPort;

public class InPowerOf2 extends InputPort<PowerOf2> {

	public InPowerOf2(boolean isSpeedModifier, String name, String description, PowerOf2 defaultValue) {
		this(isSpeedModifier, name, description, defaultValue, PowerOf2.minValue(), PowerOf2.maxValue());
	}

	public InPowerOf2(boolean isSpeedModifier, String name, String description, PowerOf2 defaultValue, PowerOf2 minValue, PowerOf2 maxValue) {
		super(isSpeedModifier, PowerOf2.class, name, description, defaultValue, minValue, maxValue);
		setSkillType(SkillType.ADVANCED);
	}

}
