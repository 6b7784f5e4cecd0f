/*
 * Converts strings between text forms: two helpers round-trip through UTF-8 bytes and the platform
 * default charset, and two wrap URL form encoding with UTF-8.
 */
package org.welrano.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class TextEncoding {

	private static final String UTF8_ENC_NAME = "UTF-8";

	public static String fromUtf8 (String text) {
		final Charset	utf8 = Charset.forName(UTF8_ENC_NAME);
		// getBytes() uses the platform default charset, and those bytes are then read as UTF-8;
		// with an ISO-8859-1 default, "Ã©" becomes "é".
		final ByteBuffer	bb  = ByteBuffer.wrap(text.getBytes());
		final CharBuffer	cb 	= utf8.decode(bb);

		cb.rewind();

		final char [] content = new char [cb.limit()];

		cb.get(content);;

		return new String (content);
	}
	
	public static String toUtf8 (String text) {
		Charset		utf8 = Charset.forName(UTF8_ENC_NAME);
		ByteBuffer	bb	 = utf8.encode(text);
		
		bb.rewind();

		final byte [] content = new byte [bb.limit()];

		bb.get(content);;

		// The UTF-8 bytes are decoded with the platform default charset, the reverse of fromUtf8.
		return new String (content);
	}
	
	public static String fromUrl (String text) {
		try {
			return URLDecoder.decode(text, UTF8_ENC_NAME);
		} catch (UnsupportedEncodingException ex) {
			throw new InternalError("Fucking JVM");
		}
	}
	
	public static String toUrl (String text) {
		try {
			return URLEncoder.encode(text, UTF8_ENC_NAME);
		} catch (UnsupportedEncodingException ex) {
			throw new InternalError("Fucking JVM");
		}
	}
}
