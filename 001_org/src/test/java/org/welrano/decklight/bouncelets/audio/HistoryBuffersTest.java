package org.welrano.decklight.bouncelets.audio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HistoryBuffersTest {

	@Test
	public void resizingKeepsTheNewestValues() {
		AverageBuffer average = new AverageBuffer(4);
		for (int i = 1; i <= 4; i++)
			average.push(i);
		// Shrinking to 2 keeps the newest values, 3 and 4, whose average is 3.5.
		average.setSize(2);
		assertEquals(3.5f, average.getAverage(), 1e-6f);

		// a level history below zero: growing and shrinking again keeps its max
		MaxBuffer max = new MaxBuffer(2, -60f);
		max.push(-20f);
		max.push(-30f);
		max.setSize(4);
		max.setSize(3);
		// -20 must survive both resizes.
		assertEquals(-20f, max.getMax(), 0f);
	}

}
