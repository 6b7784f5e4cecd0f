/*
 * Lists the window shapes WindowFactory can build, each with a display label that toString
 * returns. Constants without an explicit label show their constant name, so Hann shows "Hann"
 * while Kaiser40 shows "Kaiser (-40dB)".
 */
package org.welrano.decklight.bouncelets.audio.base;

public enum WindowType {
	Rectangular,
	Triangular,
	Hann,
	Hamming,
	Blackmann,
	Nutall,
	Gaussian,
	FlatTop,
	Kaiser40("Kaiser (-40dB)"),
	Kaiser50("Kaiser (-50dB)"),
	Kaiser60("Kaiser (-60dB)"),
	Kaiser80("Kaiser (-80dB)"),
	Kaiser100("Kaiser (-100dB)"),
	Chebyshev80("Chebyshev (-80dB)"),
	Chebyshev100("Chebyshev (-100dB)"),
	HannShrink2("Hann (shrunk by 2)"),
	HannShrink4("Hann (shrunk by 4)"),
	HannShrink16("Hann (shrunk by 16)"),
	HannShrink15_16("Hann (shrunk by 15/16)"),
	HannLeft8("Hann Left"),
	HannRight8("Hann Right");

	private final String name;

	private WindowType() {
		name = name();
	}

	private WindowType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

}
