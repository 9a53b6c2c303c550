/*
 * Reads the app's own version name from the package manager, falling back to the name fixed at
 * build time.
 */
package com.samsung.galaxylife.fm.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.samsung.galaxylife.BuildConfig;

public class UtilsDeviceInfo {

    /**
     * The installed package's versionName, or the build's own when the package manager doesn't
     * know the package.
     */
    public static String getAppVersion(Context context) {
        try {
            // Flags of 0 request only the basic package info, which includes versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return BuildConfig.VERSION_NAME;
        }
    }
}
