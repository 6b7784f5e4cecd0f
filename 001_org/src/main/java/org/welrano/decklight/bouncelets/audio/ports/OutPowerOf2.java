/*
 * Output port emitting a single PowerOf2 value, flagged as an advanced setting.
 */
package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.ValueOutputPort;

public class OutPowerOf2 extends ValueOutputPort<PowerOf2> {

	public OutPowerOf2(String name, String description) {
		super(PowerOf2.class, name, description);
		setSkillType(SkillType.ADVANCED);
	}

}
