/*
 * Pulls a YouTube video id out of a link using one precompiled regular expression.
 */
package com.samsung.galaxylife.fm.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UtilsNetwork {
    // The 11-character id after "v=", "youtu.be/", "/embed/" or "/v/".
    private static final Pattern YOUTUBE_ID = Pattern.compile("(?:[?&]v=|youtu\\.be/|/embed/|/v/)([A-Za-z0-9_-]{11})");

    /**
     * The YouTube video id in a link such as https://www.youtube.com/watch?v=ID or
     * https://youtu.be/ID. A null url, or one without an id, gives "".
     */
    public static String getYoutubeVideoId(String url) {
        if (url == null) {
            return "";
        }
        Matcher matcher = YOUTUBE_ID.matcher(url);
        // find scans the whole url and takes the first match. A run of more than 11 id characters
        // is cut to its first 11.
        return matcher.find() ? matcher.group(1) : "";
    }
}
