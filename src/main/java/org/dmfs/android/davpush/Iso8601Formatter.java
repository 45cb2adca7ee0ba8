package org.dmfs.android.davpush;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class Iso8601Formatter
{

    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    static
    {
        // With the zone fixed to UTC, the offset from pattern Z is always +0000.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }


    /**
     * Format the timestamp as ISO 8601. Return <code>Z</code> if the time zone offset is 0.
     * 
     * @param millis
     *            A time stamp in ms.
     * @return The time stamp formatted as ISO 8601 date-time.
     */
    public static synchronized String format(long millis)
    {
        // Because the offset is always +0000, every result ends in Z.
        return dateFormat.format(new Date(millis)).replace("+0000", "Z");
    }

}
