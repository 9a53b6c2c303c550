package com.samsung.galaxylife.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.samsung.galaxylife.R;
import com.samsung.galaxylife.fm.util.Constants;
import com.samsung.galaxylife.fm.util.TimeAgo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UtilsTime {
    static final String TAG = "Utils";

    /**
     * The expiration is a Unix timestamp in seconds but the java conversion
     * is done in MS, so the unixtimeExpiration is converted to MS
     * */
    public static String expiresIn(Context context, long unixtimeExpiration) {
        Calendar expirationTime = Calendar.getInstance();
        // Seconds to milliseconds in long arithmetic, for example 1,700,000,000 s becomes
        // 1,700,000,000,000 ms.
        expirationTime.setTimeInMillis(unixtimeExpiration * 1000);

        // Compare Expiration Date to System Clock
        Calendar nowTime = Calendar.getInstance();
        String expiresText = "";

        // An expiration equal to or before now gives an empty string.
        if (expirationTime.after(nowTime)) {

            // Under a day the text is relative, otherwise it is "valid until" plus month and day.
            if (expirationTime.getTimeInMillis() - nowTime.getTimeInMillis() < Constants.ONE_DAY) {
                expiresText = context.getString(R.string.expires_in) + " " + TimeAgo.toRelativeFuture(expirationTime.getTimeInMillis() - nowTime.getTimeInMillis());
            } else {
                expiresText = context.getString(R.string.valid_until) + " " + getEnglishDate(expirationTime, false);
            }
        }
        return expiresText;
    }

    @Deprecated
    public static String getEnglishDate (Calendar activityDate, boolean showYear) {
        String displayString = "";
        try {
            int year = activityDate.get(Calendar.YEAR);
            int day = activityDate.get(Calendar.DAY_OF_MONTH);
            // Locale.US keeps the month abbreviation in English whatever the device locale. On any
            // exception an empty string is returned.
            String monthStr = activityDate.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
            if (showYear) {
                displayString = day + " " + monthStr + " " + year;
            } else {
                displayString = monthStr + " " + day;
            }
        } catch (Exception e) {
            Log.wtf(TAG, "Couldn't format Date: " + e);
        }
        return displayString;
    }
    /**
     * The date is a Unix timestamp in "S" and the java expects "MS" so we convert here
     *
     * @param unixTs Unix timestamp in seconds
     * @return the date formatted as "dd MMM yyyy"
     */
    public static String getEnglishDate(long unixTs) {
        // Seconds to milliseconds. The date is formatted in the device's default time zone.
        Date date = new Date(unixTs * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        return sdf.format(date);
    }

    /**
     * Takes a total number of seconds and returns an int array with
     * the individual hours, mins and second components.
     *
     * @param time A whole number of seconds.
     * @return [0] = hours, [1] = minutes, [2] = seconds
     */
    public static int[] splitToComponentTimes(int time) {
        // Example: 3725 gives {1, 2, 5}. A negative input gives negative components.
        int hours = time / 3600;
        int remainder = time - hours * 3600;
        int mins = remainder / 60;
        remainder = remainder - mins * 60;
        return new int[]{hours, mins, remainder};
    }


    /**
     * Minutes and seconds only, zero-padded. 125,000 ms gives "02 : 05"; hours are dropped, so
     * 3,725,000 ms also gives "02 : 05".
     */
    public static String formatTime(long millis) {
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;
        minutes = minutes % 60;

        String sec = String.valueOf(seconds);
        String min = String.valueOf(minutes);

        if (seconds < 10){
            sec = "0" + seconds;
        }

        if (minutes < 10){
            min = "0" + minutes;
        }

        return min + " : " + sec;
    }

    /**
     * Returns 0 when no time was ever saved.
     */
    public static Long getLastRatingTime(Context context) {
        SharedPreferences pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        Long lastRatingTime = 0l;
        if (pref.contains("last_rating_time")) {
            lastRatingTime = pref.getLong("last_rating_time", 0);
        }
        return lastRatingTime;
    }

    public static void setLastRatingTime(Context context, Long lastRatingTime) {
        SharedPreferences pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("last_rating_time", lastRatingTime);
        // commit writes to disk synchronously on the calling thread.
        editor.commit();  //TODO: This line is in the critical path don't block the UI
    }
}
