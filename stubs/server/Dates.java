// Part of the local replacement for the remote services: the date forms the app reads.
package stubs.server;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Dates {
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter RFC822 =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss '+0000'", Locale.ENGLISH)
                    .withZone(ZoneOffset.UTC);
    private static final Pattern OFFSET = Pattern.compile("([+-])(\\d+)([dhm])");

    private Dates() {
    }

    static String now() {
        return iso(Instant.now());
    }

    static String iso(Instant instant) {
        return ISO.format(instant);
    }

    static Instant parse(String iso) {
        return Instant.parse(iso);
    }

    /** "Thu, 03 Mar 2016 17:51:21 +0000": a two-digit day, as the tweet reader needs. */
    static String rfc822(String iso) {
        return RFC822.format(parse(iso));
    }

    /**
     * A seed date: an ISO instant, or "now" followed by offsets such as "+3d", "-2h" or "+30m",
     * so that seeded events and opportunities stay in the future. The start of the hour is used
     * so that times look tidy.
     */
    static String fromSeed(String value) {
        if (value.isEmpty()) return "";
        if (!value.startsWith("now")) return iso(Instant.parse(value));
        Instant t = Instant.now().truncatedTo(ChronoUnit.HOURS);
        Matcher m = OFFSET.matcher(value.substring(3));
        while (m.find()) {
            long n = Long.parseLong(m.group(2)) * (m.group(1).equals("-") ? -1 : 1);
            switch (m.group(3)) {
                case "d": t = t.plus(Duration.ofDays(n)); break;
                case "h": t = t.plus(Duration.ofHours(n)); break;
                default: t = t.plus(Duration.ofMinutes(n)); break;
            }
        }
        return iso(t);
    }

    static boolean isPast(String iso) {
        return !iso.isEmpty() && parse(iso).isBefore(Instant.now());
    }
}
