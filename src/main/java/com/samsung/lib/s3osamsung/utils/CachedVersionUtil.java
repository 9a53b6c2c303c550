/*
 * Stores and reads one app-version string per guid and package pair in a private SharedPreferences
 * file, keyed by both joined with a colon; getCachedVersion returns null until setCachedVersion
 * has written that pair.
 */
package com.samsung.lib.s3osamsung.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class CachedVersionUtil {

    private static final String SHARED_PREFERENCES = "com.samsung.lib.s3o.auth.cachedVersion";

    public static String getCachedVersion(Context context, String guid, String packageName) {
        SharedPreferences prefs =
                context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        String cachedVersionKey = getCachedVersionKey(guid, packageName);

        // Null when nothing has been stored for this guid and package.
        return prefs.getString(cachedVersionKey, null);
    }

    public static void setCachedVersion(Context context,
                                        String guid,
                                        String packageName,
                                        String appVersion) {
        SharedPreferences prefs =
                context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        String cachedVersionKey = getCachedVersionKey(guid, packageName);

        // apply writes to disk asynchronously, but the in-memory value is visible to
        // getCachedVersion at once.
        prefs.edit()
                .putString(cachedVersionKey, appVersion)
                .apply();
    }

    /**
     * Guid "abc" and package "com.example.app" give "abc:com.example.app"; a null guid becomes the
     * text "null".
     */
    private static String getCachedVersionKey(String guid, String packageName) {
        return guid + ":" + packageName;
    }

}
