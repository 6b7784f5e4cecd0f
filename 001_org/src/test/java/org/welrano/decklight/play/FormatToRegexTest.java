/*
 * Checks that the regex FormatToRegex builds from a SimpleDateFormat finds a dd.MM.yyyy date
 * inside other text and matches it through the last digit of the year.
 */
package org.welrano.decklight.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Finding formatted dates inside text.
 */
public class FormatToRegexTest {

	@Test
	public void dateEndingInNumberIsFoundWhole() {
		String regex = FormatToRegex.getRegexPattern(new SimpleDateFormat("dd.MM.yyyy"));
		Matcher matcher = Pattern.compile(regex).matcher("released on 24.12.2023 in Bern");
		assertTrue(matcher.find());
		assertEquals("24.12.2023", matcher.group());
	}
}
