/*
 * Turns a span in milliseconds into whole hours or minutes by integer division, picking the
 * singular or plural word.
 */
package com.samsung.galaxylife.fm.util;

/**
 * Words for a span of time ahead, in the largest whole unit: 3 hours, 1 hour, 12 minutes.
 */
public class TimeAgo {

    public static String toRelativeFuture(long millis) {
        // Whole units, rounded down: 90 minutes gives "1 hour", 59 seconds "less than a minute".
        long minutes = millis / 60000;
        long hours = minutes / 60;
        // 150 minutes gives 2 hours, shown as "2 hours".
        if (hours > 0) {
            return hours + (hours == 1 ? " hour" : " hours");
        }
        if (minutes > 0) {
            return minutes + (minutes == 1 ? " minute" : " minutes");
        }
        // Zero and negative spans also end up here.
        return "less than a minute";
    }
}
