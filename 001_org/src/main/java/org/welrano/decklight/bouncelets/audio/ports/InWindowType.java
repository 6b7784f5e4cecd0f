/*
 * Input port for choosing a WindowType, with a caller-supplied default, flagged as an advanced
 * setting.
 */
package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InputPort;

public class InWindowType extends InputPort<WindowType> {

	public InWindowType(String name, String description, WindowType defaultValue) {
		super(WindowType.class, name, description, defaultValue);
		setSkillType(SkillType.ADVANCED);
	}

}
