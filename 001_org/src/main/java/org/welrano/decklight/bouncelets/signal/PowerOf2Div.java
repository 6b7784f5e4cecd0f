package org.welrano.decklight.bouncelets.signal;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.OutPowerOf2;

/**
 * Divides one power of two by another, e.g. 2048 / 4 gives 512; the result is at least 1.
 */
public class PowerOf2Div extends Bouncelet {

	public InPowerOf2 inValue1 = new InPowerOf2(false, "value1", "Dividend", PowerOf2.p1);
	public InPowerOf2 inValue2 = new InPowerOf2(false, "value2", "Divisor", PowerOf2.p1);

	public OutPowerOf2 outResult = new OutPowerOf2("result", "Quotient");

	public PowerOf2Div() {
		super("signal.powerof2div", "Divide a power of two by another");
	}

	@Override
	public void cycle() {
		// Written again after a reset cleared the output.
		if (inValue1.isModified() || inValue2.isModified() || outResult.get() == null) {
			// Dividing powers of two subtracts their exponents, e.g. 2048 / 4 gives 11 - 2 = 9,
			// which is 512.
			int log2 = inValue1.read().getLog2() - inValue2.read().getLog2();
			// A smaller dividend gives 1 rather than a fraction, e.g. 4 / 2048.
			outResult.write(PowerOf2.fromPowerOf2(Math.max(0, log2)));
		}
	}
}
