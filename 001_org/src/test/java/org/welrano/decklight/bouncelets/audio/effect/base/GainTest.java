package org.welrano.decklight.bouncelets.audio.effect.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.welrano.decklight.bouncelets.audio.base.WaveData;

public class GainTest {

	@Test
	public void inPlaceGainIsAppliedOnceToEachInput() {
		Gain gain = new Gain();
		WaveData wave = new WaveData(1, 4);
		wave.data[0][0] = 0.25f;
		gain.inAudio.write(wave);
		// 6.0206 dB is a factor of 2, so 0.25 becomes 0.5. Scaled again by 12.0412 dB it would be
		// 2.0.
		gain.inGain.write(6.0206);
		gain.cycleInPlace();
		// a new gain alone leaves the already scaled block as it is
		gain.inGain.write(12.0412);
		gain.cycleInPlace();
		assertEquals(0.5f, wave.data[0][0], 1e-4f);
	}

}
