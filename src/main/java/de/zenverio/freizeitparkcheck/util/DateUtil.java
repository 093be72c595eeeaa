package de.zenverio.freizeitparkcheck.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers for the event and show dates, which carry no time of day.
 */
public class DateUtil {

    /**
     * Today at 00:00:00.000 in the default time zone, so it equals a "yyyy-MM-dd" date parsed
     * for today to the millisecond.
     */
    public static Date getDateWithoutTime() {
        // Starts from the current time in the default zone; only the time fields are cleared, and
        // the date stays.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
