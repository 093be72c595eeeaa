/*
 * Turns a past Date into a short relative-age label built from string resources. Once the age
 * reaches two weeks it falls back to the default locale's date format.
 */
package de.zenverio.freizeitparkcheck.util;

import android.content.Context;

import de.zenverio.freizeitparkcheck.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {
    /**
     * Millisecond constants used below both as bucket bounds and as divisors for the counts.
     */
    private static final long SECOND_MILLIS = 1000;
    private static final long MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final long DAY_MILLIS = 24 * HOUR_MILLIS;
    private static final long WEEKS_MILLIS = DAY_MILLIS * 7;

    /**
     * One formatter is created with the default locale's date style and reused for every age of
     * two weeks or more.
     */
    private static final DateFormat dateFormat = SimpleDateFormat.getDateInstance();
    /**
     * Picks the first bucket whose upper bound exceeds the age and formats the truncated count.
     * For example, 3 h 40 min (13,200,000 ms) fails the under-60-minutes test and gives 13,200,000
     * / 3,600,000 = 3 hours. A future date gives a negative difference and lands in the "now"
     * bucket.
     */
    public static String getTimeAgo(Context context, Date past) {
        final long now = new Date().getTime();
        final long diff = now - past.getTime();
        if (diff < MINUTE_MILLIS) {
            return context.getResources().getText(R.string.time_ago_now).toString();
        } else if (diff < 2 * MINUTE_MILLIS) {
            return context.getResources().getText(R.string.time_ago_one_minute).toString();
        } else if (diff < 60 * MINUTE_MILLIS) {
            return String.format(context.getResources().getText(R.string.time_ago_minutes).toString(),diff / MINUTE_MILLIS );
        } else if (diff < 24 * HOUR_MILLIS) {
            return String.format(context.getResources().getText(R.string.time_ago_hour).toString(), diff / HOUR_MILLIS);
        } else if (diff < 48 * HOUR_MILLIS) {
            return context.getResources().getText(R.string.time_ago_yesterday).toString();
        } else if (diff < 7 * DAY_MILLIS) {
            return String.format(context.getResources().getText(R.string.time_ago_days).toString(), diff / DAY_MILLIS);
        } else if (diff <  2 * WEEKS_MILLIS) {
            // Only differences of 7 to 13 days reach this branch, so the week count is always 1.
            return String.format(context.getResources().getText(R.string.time_ago_weeks).toString(), diff / WEEKS_MILLIS);
        } else {
            return dateFormat.format(past);
        }
    }
}
