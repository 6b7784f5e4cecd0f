/*
 * Immutable record of one log entry: its severity and where it arose (the whole Decklight, a
 * bouncelet or a port, picked out by itemId). It also holds an error category, the text and a time
 * stamp, and renders all of these as one line.
 */
package org.welrano.decklight.bridge;

import java.text.DecimalFormat;
import java.util.logging.Level;

public class LogMessage {
    public static enum LocationType {
        DECKLIGHT, BOUNCELET, PORT
    }

    private final Level level;
    private final LocationType location;
    private final int itemId;
    private final String errorType;
    private final String message;
    private final long time;

    public LogMessage(final Level level, final LocationType location,
            final int itemId, final String errorType, final String message,
            final long time) {
        this.level = level;
        this.location = location;
        this.itemId = itemId;
        this.errorType = errorType;
        this.message = message;
        this.time = time;
    }

    public Level getLevel() {
        return level;
    }

    public LocationType getLocation() {
        return location;
    }

    public int getItemId() {
        return itemId;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getMessage() {
        return message;
    }

    public long getTime() {
        return time;
    }

    /**
     * Renders, for example, time 5, WARNING, type "clip", BOUNCELET, id 3, text "m" as "5.00
     * WARNING: clip @ BOUNCELET(3): m". Since time is a long, the fraction is always .00. The
     * default locale decides the decimal separator.
     */
    @Override
    public String toString() {
        final DecimalFormat format = new DecimalFormat("#0.00");
        final StringBuilder result = new StringBuilder();
        result.append(format.format(time));
        result.append(" ");
        result.append(level.toString());
        result.append(": ");
        result.append(errorType);
        result.append(" @ ");
        result.append(location.toString());
        result.append("(");
        result.append(itemId);
        result.append("): ");
        result.append(message);
        return result.toString();
    }
}
