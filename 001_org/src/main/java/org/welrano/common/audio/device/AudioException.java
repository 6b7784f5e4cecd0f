/*
 * Checked audio error whose message can hold {n} placeholders filled from the trailing arguments.
 */
package org.welrano.common.audio.device;

public class AudioException extends Exception {
	private static final long serialVersionUID = 2952565461672365519L;

	public AudioException() {
		super();
	}

	public AudioException(final String message, final Throwable cause, final Object... args) {
		super(format(message, args), cause);
	}

	public AudioException(final String message, final Object... args) {
		super(format(message, args));
	}

	public AudioException(final Throwable cause) {
		super(cause);
	}

	/**
	 * Each {n} is replaced by args[n]; for example, "rate {0} != {1}" with 44100 and 48000 gives
	 * "rate 44100 != 48000".
	 */
	private static String format(final String message, final Object... args) {
		final StringBuilder result = new StringBuilder();
		for (int i = 0; i < message.length();) {
			final char ch = message.charAt(i);
			// A { in the last two positions is copied literally, because no index and closing
			// brace can fit after it.
			if ((ch == '{') && (i <= message.length() - 3)) {
				try {
					final int j = message.indexOf('}', i + 1);
					final int index = Integer.parseInt(message.substring(i + 1, j));
					result.append(args[index]);
					i = j + 1;
					continue;
				} catch (final Exception ex) {
					ex.printStackTrace();
					/* skip the malformed '{' */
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
