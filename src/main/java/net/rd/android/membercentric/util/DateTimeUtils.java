package net.rd.android.membercentric.util;

import android.content.Context;

/**
 * Relative "time ago" texts for list rows and detail headers.
 */
public class DateTimeUtils {
    private static DateTimeUtils instance;

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long WEEK = 7 * DAY;
    private static final long MONTH = 30 * DAY;
    private static final long YEAR = 365 * DAY;

    private DateTimeUtils() {
    }

    /**
     * One instance serves the whole app.
     */
    public static synchronized DateTimeUtils getInstance(Context context) {
        if (instance == null) {
            instance = new DateTimeUtils();
        }
        return instance;
    }

    /**
     * The time from millis until now in its largest whole unit, such as "5 minutes ago". With
     * omitSuffix the " ago" is left off, for callers that add it themselves. Times in the future
     * count as "just now".
     */
    public String getTimeDiffString(long millis, boolean omitSuffix) {
        long diff = System.currentTimeMillis() - millis;
        if (diff < MINUTE) {
            return "just now";
        }

        String text;
        if (diff < HOUR) {
            text = plural(diff / MINUTE, "minute");
        } else if (diff < DAY) {
            text = plural(diff / HOUR, "hour");
        } else if (diff < WEEK) {
            text = plural(diff / DAY, "day");
        } else if (diff < MONTH) {
            text = plural(diff / WEEK, "week");
        } else if (diff < YEAR) {
            text = plural(diff / MONTH, "month");
        } else {
            text = plural(diff / YEAR, "year");
        }
        return omitSuffix ? text : text + " ago";
    }

    private static String plural(long n, String unit) {
        return n + " " + unit + (n == 1 ? "" : "s");
    }
}
