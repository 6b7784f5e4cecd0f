/*
 * Absorbs audio: a sink whose cycle reads its input block and discards it, so upstream audio is
 * pulled through the graph without being played or passed on.
 */
package org.welrano.decklight.bouncelets.audio.line;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bridge.SkillType;

public class BlackHole extends Bouncelet {

	public InAudio inAudio = new InAudio("in", "Input audio wave");

	public BlackHole() {
		super("audio.line.blackhole", "Absorb the supplied audio", true);
		super.setSkillType(SkillType.EXPERT);
	}

	@Override
	public void cycle() {
		inAudio.read();
	}

	@Override
	public boolean isSink() {
		return true;
	}

}
