/*
 * Converts an attraction's waiting time, given in seconds, into a display colour and text. The
 * seconds are divided by 60 into whole minutes; minute values -1, -2 and -3 are status codes, and
 * other values are grouped by length. A positive no-waiting-time code on the attraction takes
 * priority over the waiting time and selects one of seven string resources, optionally followed by
 * a date built from an end timestamp in seconds. applyWaitingTime writes both text and colour onto
 * a TextView, while waitingTimeString only returns the text.
 */
package de.zenverio.freizeitparkcheck.util;

import android.content.Context;
import android.widget.TextView;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.result.AttractionContent;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WaitingTimeUtil {
    /**
     * Differs from colorForTime only for the no-info code, which gets the app's primary colour
     * instead of grey. For example, -180 seconds becomes -3 minutes here.
     */
    public static int colorForTimeMap(Context context, long waitingTime) {
        long minutes = 0;
        if(waitingTime != 0)
            minutes = waitingTime/60;

        if(minutes == -3) {
            return context.getResources().getColor(R.color.colorPrimary);
        }

        return colorForTime(context, waitingTime);
    }

    public static int colorForTime(Context context, long waitingTime) {
        long minutes = 0;
        // Integer division truncates toward zero, so only -60 to -119 seconds map to -1, and -150
        // seconds gives -2 (closed).
        if(waitingTime != 0)
            minutes = waitingTime/60;

        // negative values are status codes: -1 fault, -2 closed, -3 no info
        if(minutes == -1) {
            return context.getResources().getColor(android.R.color.holo_red_dark);
        }

        if(minutes == -2) {
            return context.getResources().getColor(android.R.color.darker_gray);
        }

        if(minutes == -3) {
            return context.getResources().getColor(android.R.color.darker_gray);
        }

        // Whole minutes from 0 to 20 show green, 21 to 45 orange, and above 45 red; for example,
        // 1500 seconds is 25 minutes and shows orange. Negative minutes other than the three
        // status codes also fall into green.
        if(minutes > 20 && minutes <= 45) {
            return context.getResources().getColor(android.R.color.holo_orange_dark);
        } else if(minutes > 45) {
            return context.getResources().getColor(android.R.color.holo_red_dark);
        } else {
            return context.getResources().getColor(android.R.color.holo_green_light);
        }
    }

    /**
     * Codes 1 to 7 get fixed text and colour and end the method; a code above 7 leaves only the
     * grey colour set and the text unchanged.
     */
    public static void applyWaitingTime(TextView textView, AttractionContent attraction, Context context) {
        if(attraction.getNoWaitingTime() > 0) {
            // Grey is set first as a default, and cases 1 to 6 replace it with their own colour.
            textView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
            String dateString = "";
            if(attraction.getNoWaitingTimeEnd() > 0) {
                // The end value is in seconds, so it is scaled to milliseconds before it is
                // formatted in the default locale's date style and wrapped in parentheses.
                dateString = String.format("(%s)", SimpleDateFormat.getDateInstance().format(new Date(attraction.getNoWaitingTimeEnd() * 1000)));
            }
            switch(attraction.getNoWaitingTime()) {
                case 1:
                    textView.setTextColor(0xFF008000);
                    textView.setText(context.getResources().getString(R.string.NoWaitingTime1) + dateString);
                    break;
                case 2:
                    textView.setText(context.getResources().getString(R.string.NoWaitingTime2) + dateString);
                    textView.setTextColor(0xFFE50000);
                    break;
                case 3:
                    textView.setText(context.getResources().getString(R.string.NoWaitingTime3) + dateString);
                    textView.setTextColor(0xFFE50000);
                    break;
                case 4:
                    textView.setText(context.getResources().getString(R.string.NoWaitingTime4) + dateString);
                    textView.setTextColor(0xFFE50000);
                    break;
                case 5:
                    textView.setText(context.getResources().getString(R.string.NoWaitingTime5) + dateString);
                    textView.setTextColor(0xFF00E5E5);
                    break;
                case 6:
                    textView.setText(context.getResources().getString(R.string.NoWaitingTime6) + dateString);
                    textView.setTextColor(0xFFFFA500);
                    break;
                case 7:
                    textView.setText(context.getResources().getString(R.string.NoWaitingTime7) + dateString);
                    textView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                    break;
            }
            return;
        }

        long minutes = 0;
        if(attraction.getWaitingTime() != 0)
            minutes = attraction.getWaitingTime()/60;

        // The text is first set to the minute count and then overwritten for the three status
        // codes, while the colour comes from colorForTime on the raw seconds.
        textView.setTextColor(colorForTime(context, attraction.getWaitingTime()));
        textView.setText(minutes + " " + context.getString(R.string.attraction_waiting));

        if(minutes == -1) {
            textView.setText(context.getString(R.string.stoerung));
        }

        if(minutes == -2) {
            textView.setText(context.getString(R.string.geschlossen));
        }

        if(minutes == -3) {
            textView.setText(context.getString(R.string.keine_info));
        }
    }

    /**
     * Same priority as applyWaitingTime, but a code above 7 matches no case and falls through to
     * the waiting-time text instead of returning.
     */
    public static String waitingTimeString(Context context, AttractionContent attraction) {
        if(attraction.getNoWaitingTime() > 0) {
            String dateString = "";
            if(attraction.getNoWaitingTimeEnd() > 0) {
                dateString = String.format("(%s)", SimpleDateFormat.getDateInstance().format(new Date(attraction.getNoWaitingTimeEnd() * 1000)));
            }
            switch(attraction.getNoWaitingTime()) {
                case 1:
                    return context.getResources().getString(R.string.NoWaitingTime1) + dateString;
                case 2:
                    return context.getResources().getString(R.string.NoWaitingTime2) + dateString;
                case 3:
                    return context.getResources().getString(R.string.NoWaitingTime3) + dateString;
                case 4:
                    return context.getResources().getString(R.string.NoWaitingTime4) + dateString;
                case 5:
                    return context.getResources().getString(R.string.NoWaitingTime5) + dateString;
                case 6:
                    return context.getResources().getString(R.string.NoWaitingTime6) + dateString;
                case 7:
                    return context.getResources().getString(R.string.NoWaitingTime7) + dateString;
            }
        }

        long minutes = 0;
        if(attraction.getWaitingTime() != 0)
            minutes = attraction.getWaitingTime()/60;

        colorForTime(context, attraction.getWaitingTime());
        if(minutes == -1) {
            return context.getString(R.string.stoerung);
        }

        if(minutes == -2) {
            return context.getString(R.string.geschlossen);
        }

        if(minutes == -3) {
            return context.getString(R.string.keine_info);
        }

        // For example, 2700 seconds gives 45 followed by a space and the waiting label.
        return minutes + " " + context.getString(R.string.attraction_waiting);
    }
}
