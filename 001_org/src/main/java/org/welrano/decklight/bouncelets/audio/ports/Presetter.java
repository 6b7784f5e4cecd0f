/*
 * A preset applied to a bouncelet of type E, which pushes values through the given setter.
 */
package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.Bouncelet;

public interface Presetter<E extends Bouncelet> {

	public void apply(E bouncelet, PortValueSetter setter);

}
