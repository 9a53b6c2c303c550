/*
 * Static helpers that check the Google Maps package and send the user to its store page.
 */
package com.samsung.galaxylife.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.samsung.galaxylife.fm.util.Utils;
import com.samsung.galaxylife.fm.util.UtilsActions;

/**
 * Checks for the Google Maps app and opens its store page.
 */
public class GooglePlayUtil {

    private static final String GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps";

    public static boolean isGoogleMapsInstalled(Context context) {
        return Utils.isPackageExisted(context, GOOGLE_MAPS_PACKAGE);
    }

    /**
     * Installed and not disabled by the user.
     */
    public static boolean isGoogleMapsEnabled(Context context) {
        try {
            // With flags 0 only the basic ApplicationInfo is read; an absent package throws
            // NameNotFoundException and counts as not enabled.
            return context.getPackageManager().getApplicationInfo(GOOGLE_MAPS_PACKAGE, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void gotoPlayStore(Context context) {
        // The "google" source name and the package are passed on to UtilsActions.installSource.
        UtilsActions.installSource(context, "google", GOOGLE_MAPS_PACKAGE);
    }
}
