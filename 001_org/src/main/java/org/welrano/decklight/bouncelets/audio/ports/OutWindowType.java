/*
 * Output port emitting a WindowType value, flagged as an advanced setting.
 */
package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.ValueOutputPort;

public class OutWindowType extends ValueOutputPort<WindowType> {

	public OutWindowType(String name, String description) {
		super(WindowType.class, name, description);
		setSkillType(SkillType.ADVANCED);
	}

}
