/*
 * Builds regular-expression source text that matches strings produced by a DecimalFormat or
 * SimpleDateFormat, by walking the pattern returned by toPattern() and emitting one regex fragment
 * per digit span, date field or literal. The number path splits the pattern at the pattern
 * separator and joins the positive and negative halves as alternatives. The date path tracks
 * quoting and runs of the same field letter, so each run yields one fragment. Private helpers
 * escape literals, measure letter runs and join locale name lists into alternations; the class
 * holds no state.
 */
package org.welrano.decklight.play;

import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.LinkedHashSet;
import java.util.Set;

public class FormatToRegex {

    private FormatToRegex() {
    }

    private static void append(StringBuffer buffer, String data) {
        buffer.append(data);
    }

    /**
     * Escapes regex metacharacters with a backslash; '-', '&' and ',' are escaped too because this
     * helper also writes separators inside [...] classes, where '-' forms ranges and '&&' forms
     * intersections.
     */
    private static void appendLiteral(StringBuffer buffer, char ch) {
        if (ch == '.' || ch == '*' || ch == '?' || ch == '+' || ch == '$' || ch == '^' || ch == '\\' || ch == '(' || ch == ')'
                || ch == '[' || ch == ']' || ch == '{' || ch == '}' || ch == '|' || ch == '/' || ch == '&' || ch == ','
                || ch == '-') {
            buffer.append('\\');
        }

        buffer.append(ch);
    }

    private static void appendLiterals(StringBuffer buffer, String data) {
        for (int i = 0; i < data.length(); i++) {
            appendLiteral(buffer, data.charAt(i));
        }
    }

    /**
     * For a pattern with a separator, e.g. "#,##0.00;(#,##0.00)", the two halves become
     * non-capturing groups joined by '|'; the negative half keeps "(" and ")" as escaped literal
     * prefix and suffix.
     */
    public static String getRegexPattern(DecimalFormat format) {
        StringBuffer result = new StringBuffer();
        String pattern = format.toPattern();
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        int sepPos = pattern.indexOf(symbols.getPatternSeparator());
        if (sepPos < 0) {
            fillRegexPattern0(format, pattern, result);
        } else {
            String pos = pattern.substring(0, sepPos);
            String neg = pattern.substring(sepPos + 1);

            append(result, "(?:");
            fillRegexPattern0(format, pos, result);
            append(result, ")|(?:");
            fillRegexPattern0(format, neg, result);
            append(result, ")");
        }

        return result.toString();
    }

    /**
     * Text before the digit span becomes a literal prefix and text after it a literal suffix; the
     * digits themselves ignore the pattern's layout. For "#,##0.00" with US symbols the output is
     * [\+\-]?[\d\,]*(?:\.\d+)?(?:E[\+\-]?\d*)? with no prefix or suffix group.
     */
    private static void fillRegexPattern0(DecimalFormat format, String pattern, StringBuffer result) {
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        char zeroDigit = format.getDecimalFormatSymbols().getZeroDigit();
        int end = pattern.indexOf(symbols.getPatternSeparator());
        if (end < 0) {
            end = pattern.length();
        }

        // nStart is the zero digit's index when it comes before the first '#', otherwise the first
        // '#' index; "#,##0.00" gives 0 and "0.##" also gives 0.
        int nStart = pattern.indexOf(zeroDigit);
        {
            int tmp = pattern.indexOf('#');
            if (!(nStart >= 0 && nStart < tmp)) {
                nStart = tmp;
            }
        }
        // nStop is the later of the last zero digit and the last '#' before end; for "#,##0.00"
        // that is the final '0' at index 7, so the suffix is empty.
        int nStop = pattern.lastIndexOf(zeroDigit, end - 1);
        {
            int tmp = pattern.lastIndexOf('#', end - 1);
            if (!(nStop > tmp)) {
                nStop = tmp;
            }
        }
        if (nStart < 0 || nStop < 0) {
            throw new IllegalArgumentException("Not a valid number format: " + pattern);
        }
        String prefix = pattern.substring(0, nStart);
        String suffix = pattern.substring(nStop + 1);

        if (!prefix.equals("")) {
            append(result, "(?:");
            appendLiterals(result, prefix);
            append(result, ")");
        }

        append(result, "[\\+");
        appendLiteral(result, symbols.getMinusSign());
        append(result, "]?");
        // integer part
        append(result, "[\\d");
        // Grouping separators share the class with \d, so their positions are not checked:
        // "1,2,34" matches as well as "1,234".
        appendLiteral(result, symbols.getGroupingSeparator());
        append(result, "]*");
        // decimal part
        append(result, "(?:");
        appendLiteral(result, symbols.getDecimalSeparator());
        append(result, "\\d+");
        append(result, ")?");

        // exponent
        append(result, "(?:E");
        append(result, "[\\+");
        appendLiteral(result, symbols.getMinusSign());
        append(result, "]?");
        append(result, "\\d*");
        append(result, ")?");

        if (!suffix.equals("")) {
            append(result, "(?:");
            appendLiterals(result, suffix);
            append(result, ")");
        }
    }

    /**
     * Tells whether the run of identical letters at index is directly followed by another letter
     * field: "yyyyMMdd" at 0 gives true, "yyyy-MM" gives false, and a run reaching the end gives
     * false.
     */
    private static boolean isAdjacentToNext(String pattern, int index) {
        char startCh = pattern.charAt(index);
        char ch = startCh;
        while (ch == startCh) {
            index++;
            if (index >= pattern.length()) {
                return false;
            }

            ch = pattern.charAt(index);
        }

        if (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z') {
            return true;
        }

        return false;
    }

    /**
     * Length of the run of identical characters at index, at least 1; "yyyyMMdd" at 0 gives 4.
     */
    private static int getOccuranceCount(String pattern, int index) {
        char startCh = pattern.charAt(index);
        char ch = startCh;
        int result = 0;
        while (ch == startCh) {
            result++;
            index++;

            if (index >= pattern.length()) {
                break;
            }

            ch = pattern.charAt(index);
        }

        return result;
    }

    /**
     * Merges two name arrays in order, dropping empty strings and duplicates, so empty slots in
     * locale arrays and names whose short and long forms coincide (such as "May") add no empty or
     * repeated alternatives.
     */
    private static String[] concat(String[] s1, String[] s2) {
        Set<String> values = new LinkedHashSet<String>();

        for (int i = 0; i < s1.length; i++) {
            if (!s1[i].equals("")) {
                values.add(s1[i]);
            }
        }

        for (int i = 0; i < s2.length; i++) {
            if (!s2[i].equals("")) {
                values.add(s2[i]);
            }
        }

        String[] result = new String[values.size()];
        values.toArray(result);

        return result;
    }

    /**
     * A null or empty list emits nothing, so that field then matches no text at all.
     */
    private static void appendChoice(StringBuffer buffer, String[] choices) {
        if (choices == null || choices.length == 0) {
            return;
        }

        buffer.append("(?:");
        for (int i = 0; i < choices.length; i++) {
            if (i > 0) {
                buffer.append('|');
            }

            appendLiterals(buffer, choices[i]);
        }
        buffer.append(")");
    }

    /**
     * lastCh is the previous pattern character, used to spot doubled quotes; lastSp is the letter
     * of the current field run, reset by any non-letter, so only a run's first letter emits a
     * fragment. "yyyy-MM-dd" yields \-?\d+\-\-?\d\d?\-\-?\d+.
     */
    public static String getRegexPattern(SimpleDateFormat format) {
        // G Era designator Text AD
        // y Year Year 1996; 96
        // M Month in year Month July; Jul; 07
        // w Week in year Number 27
        // W Week in month Number 2
        // D Day in year Number 189
        // d Day in month Number 10
        // F Day of week in month Number 2
        // E Day in week Text Tuesday; Tue
        // a Am/pm marker Text PM
        // H Hour in day (0-23) Number 0
        // k Hour in day (1-24) Number 24
        // K Hour in am/pm (0-11) Number 0
        // h Hour in am/pm (1-12) Number 12
        // m Minute in hour Number 30
        // s Second in minute Number 55
        // S Millisecond Number 978
        // z Time zone General time zone Pacific Standard Time; PST; GMT-08:00
        // Z Time zone RFC 822 time zone -0800
        // ' Escape for text delimiter
        // '' Single quote

        // You can get like 2,3,4 or more "char in row" representing the same value

        StringBuffer result = new StringBuffer();
        String pattern = format.toPattern();
        DateFormatSymbols symbols = format.getDateFormatSymbols();

        char lastCh = '\0';
        char lastSp = '\0';
        boolean inQuote = false;
        for (int i = 0; i < pattern.length(); i++) {
            char ch = pattern.charAt(i);

            // Each quote toggles quoting, and a quote right after another emits one literal quote,
            // which handles '' both outside and inside quoted text.
            if (ch == '\'') {
                if (lastCh == '\'') {
                    // two quotes in a row stand for a literal quote
                    appendLiteral(result, '\'');
                }

                inQuote = !inQuote;
                lastSp = '\0';
            } else if (inQuote) {
                appendLiteral(result, ch);
                lastSp = '\0';
            } else if (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z') {
                if (ch != lastSp) {
                    // First occurence
                    if (ch == 'G') {
                        appendChoice(result, symbols.getEras());
                    } else if (ch == 'E') {
                        // Short names come first in the group; if the rest of the pattern then
                        // fails, backtracking tries the full names.
                        appendChoice(result, concat(symbols.getShortWeekdays(), symbols.getWeekdays()));
                    } else if (ch == 'a') {
                        appendChoice(result, symbols.getAmPmStrings());
                    } else if ("zZ".indexOf(ch) >= 0) {
                        // Time zones have many textual forms, so they lazily match any non-empty
                        // text the rest of the pattern allows.
                        append(result, ".+?");
                    } else if ("ywWdFHkKhmsDS".indexOf(ch) >= 0) {
                        // With no separator before the next field, the run length fixes the width:
                        // yyyy in "yyyyMMdd" becomes [\-\d]\d\d\d.
                        if (isAdjacentToNext(pattern, i)) {
                            int nbDigits = getOccuranceCount(pattern, i);
                            append(result, "[\\-\\d]");
                            for (int nb = 1; nb < nbDigits; nb++) {
                                append(result, "\\d");
                            }
                        } else {
                            // Greedy, so a field at the end of the pattern takes all its
                            // digits; a literal after it still matches by backtracking.
                            append(result, "\\-?\\d+");
                        }
                    } else if (ch == 'M') {
                        // Three or more Ms select month names; M or MM match one or two digits
                        // with an optional minus.
                        if (i + 1 < pattern.length() && pattern.charAt(i + 1) == 'M' && i + 2 < pattern.length()
                                && pattern.charAt(i + 2) == 'M') {
                            appendChoice(result, concat(symbols.getShortMonths(), symbols.getMonths()));
                        } else {
                            append(result, "\\-?\\d\\d?");
                        }
                    } else {
                        append(result, ".*?");
                    }
                }

                lastSp = ch;
            } else if (ch == ' ') {
                // A space matches one or more whitespace characters.
                append(result, "\\s+?");
                lastSp = '\0';
            } else {
                appendLiteral(result, ch);
                lastSp = '\0';
            }

            lastCh = ch;
        }

        return result.toString();
    }
}
