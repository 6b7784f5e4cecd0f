/*
 * Exception for audio device failures whose message may hold positional placeholders such as {0}.
 * These are filled from the trailing arguments before the text reaches the Exception base class.
 */
package org.welrano.decklight.audio.device;

/**
 * This class defines audio related exceptions.
 *
 */
public class AudioException extends Exception {
	private static final long serialVersionUID = 2952565461672365519L;

	public AudioException() {
	}

	public AudioException(String message, Throwable cause, Object... args) {
		super(format(message, args), cause);
	}

	public AudioException(String message, Object... args) {
		super(format(message, args));
	}

	public AudioException(Throwable cause) {
		super(cause);
	}

	/**
	 * Copies the message and swaps each {n} for args[n], so "Capture rate {0} != Playback rate
	 * {1}" with 44100 and 48000 gives "Capture rate 44100 != Playback rate 48000". A '{' needs at
	 * least two characters after it to be tried. A missing '}', a non-integer or an out-of-range
	 * index prints a stack trace and drops only that '{'; the rest is copied literally.
	 */
	private static String format(String message, Object... args) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < message.length();) {
			char ch = message.charAt(i);
			if (ch == '{' && i <= message.length() - 3) {
				try {
					int j = message.indexOf('}', i + 1);
					int index = Integer.parseInt(message.substring(i + 1, j));
					result.append(args[index]);
					i = j + 1;
					continue;
				} catch (Exception ex) {
					ex.printStackTrace();
					i++;
					continue;
				}
			}
			result.append(ch);
			i++;
		}
		return result.toString();
	}
}
