/*
 * Callers share INSTANCE, and each call builds a new formatter.
 */
package mobi.elrozo.livemit.libs;

import android.os.Build;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Parses dates in the form {@code yyyy-MM-dd'T'HH:mm:ssZ}.
 * Returns null below API level 26.
 */
public final class IsoDateParser
{
    public static final IsoDateParser INSTANCE = new IsoDateParser();

    public ZonedDateTime parseIsoDate(String isoDate)
    {
        // java.time exists only from API 26, so older devices skip parsing entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return null;
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
        // Throws DateTimeParseException if the text does not match the pattern.
        return ZonedDateTime.parse(isoDate, formatter);
    }
}
