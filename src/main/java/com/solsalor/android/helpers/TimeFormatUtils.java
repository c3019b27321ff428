/*
 * Turns durations and epoch times into display strings, using the default locale and time zone.
 */
package com.solsalor.android.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimeFormatUtils {
    public static String formatDuration(long duration) {
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(duration) - TimeUnit.MICROSECONDS.toDays(duration),
                TimeUnit.MILLISECONDS.toMinutes(duration) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                TimeUnit.MILLISECONDS.toSeconds(duration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
        );
    }

    public static String formatDate(long secondsEpoch) {
        // Zero gives an empty string; otherwise the seconds are multiplied by 1000 for Date, and
        // PrettyTime renders a relative phrase such as "3 minutes ago".
        if(secondsEpoch == 0) {
            return "";
        }
        org.ocpsoft.prettytime.PrettyTime chrono = new org.ocpsoft.prettytime.PrettyTime();
        Date date = new Date(secondsEpoch*1000);
        return chrono.format(date);
    }

    public static String formatDateWithPattern(String pattern, long ms) {
        Date date = new Date(ms);
        // A new SimpleDateFormat is made on each call, so no formatter instance is shared between
        // calls.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(date);
    }
}
