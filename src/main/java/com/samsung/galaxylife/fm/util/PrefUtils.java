/*
 * Reads and writes app-wide flags, strings and one timestamp in the default SharedPreferences,
 * with one static getter and setter pair per key. Every setter writes with commit(), so the value
 * is on disk before the method returns and the calling thread waits for the write. Nothing is
 * cached: each call fetches the preferences again from the Context passed in.
 */
package com.samsung.galaxylife.fm.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefUtils {

    /**
     * These keys live in the default preferences file, which is shared with any other code using
     * PreferenceManager's default preferences, so their names must not collide with keys stored
     * there.
     */
    public static final String PREF_OPS_PREVIEW_ENABLED = "pref_ops_preview_enabled";
    public static final String PREF_OPS_PREVIEW_COUNTRY = "pref_ops_preview_country";
    public static final String PREF_OPS_LOGGED_IN = "pref_ops_logged_in";
    public static final String PREF_OPS_S3O_LOGGED_IN = "pref_ops_s3o_logged_in";
    public static final String PREF_OPS_SAMSUNG_ACCOUNT_EMAIL = "pref_ops_samsung_account_email";
    public static final String PREF_OPS_NEED_REFRESH_TOKEN = "pref_ops_need_refresh_token";
    public static final String PREF_OPS_SOURCE_URI = "pref_ops_source_uri";
    public static final String LAST_TIME_TRACK_APPS_LIST = "last_time_track_apps_list";

    public static boolean hasEnabledOpsPreview(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_OPS_PREVIEW_ENABLED, false);
    }

    public static void setOpsPreviewStatus(Context context, boolean preview) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(PREF_OPS_PREVIEW_ENABLED, preview).commit();
    }

    public static String getOpsPreviewCountry(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_OPS_PREVIEW_COUNTRY, "SGP");
    }

    public static void setOpsPreviewCountry(Context context, String country) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString(PREF_OPS_PREVIEW_COUNTRY, country).commit();
    }

    /**
     * Independent of the flag set by setPrefOpsS3OLoggedIn; clearing one of the two login flags
     * leaves the other as it was.
     */
    public static void setPrefOpsLoggedIn(Context context, boolean status) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(PREF_OPS_LOGGED_IN, status).commit();
    }

    public static boolean hasLoggedIn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                PREF_OPS_LOGGED_IN, false);
    }

    public static void setPrefOpsS3OLoggedIn(Context context, boolean status) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(PREF_OPS_S3O_LOGGED_IN, status).commit();
    }

    public static boolean hasS3OLoggedIn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                PREF_OPS_S3O_LOGGED_IN, false);
    }

    /**
     * Storing null removes the key, so getSamsungAccountEmail then returns its null default; the
     * same holds for setSourceUri and getSourceUri.
     */
    public static void setSamsungAccountEmail(Context context, String email) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString(PREF_OPS_SAMSUNG_ACCOUNT_EMAIL, email).commit();
    }

    public static String getSamsungAccountEmail(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                PREF_OPS_SAMSUNG_ACCOUNT_EMAIL, null);
    }

    public static void setNeedToRefreshToken(Context context, boolean status) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(PREF_OPS_NEED_REFRESH_TOKEN, status).commit();
    }

    /**
     * Defaults to false, like the other boolean getters, so a fresh install reads as not in
     * preview, not logged in and not needing a refresh.
     */
    public static boolean needToRefreshToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                PREF_OPS_NEED_REFRESH_TOKEN, false);
    }

    public static void setSourceUri(Context context, String sourceUri) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString(PREF_OPS_SOURCE_URI, sourceUri).commit();
    }

    public static String getSourceUri(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                PREF_OPS_SOURCE_URI, null);
    }

    /**
     * Takes a wall-clock time in milliseconds, which Utils.isOlderThan compares against the
     * current time.
     */
    public static void setTimeCheckInstalledApp(Context context, long milis) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putLong(LAST_TIME_TRACK_APPS_LIST, milis).commit();
    }

    public static long lastTimeCheckInstalledApp(Context context) {
        // Returns 0 when nothing has been stored, and Utils.isOlderThan treats 0 as out of date.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(
                LAST_TIME_TRACK_APPS_LIST, 0l);
    }
}
