/*
 * Reads string values from an app's manifest meta-data by package name. Keys are the constants
 * here, and any lookup failure comes back as null.
 */
package com.samsung.lib.s3o.internal.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;

public class ManifestMetadata {

    public static final String CHINCHILLA_CLIENT_ID = "com.samsung.s3o.chinchillaClientId";
    public static final String GOOGLE_SERVER_CLIENT_ID = "com.samsung.s3o.googleServerClientId";
    public static final String SA_CLIENT_ID = "com.samsung.s3o.samsungAccountsClientId";
    public static final String SA_CLIENT_SECRET = "com.samsung.s3o.samsungAccountsClientSecret";

    /**
     * Throwing here also stops instances made through reflection.
     */
    private ManifestMetadata() {
        throw new AssertionError("no instances");
    }

    @Nullable
    public static String getChinchillaClientId(Context context, String packageName) {
        return getValue(context, packageName, CHINCHILLA_CLIENT_ID);
    }

    @Nullable
    public static String getValue(Context context, String packageName, String key) {
        String value;
        try {
            // metaData is null when the app declares no meta-data; the NullPointerException that
            // follows is caught, as is an unknown package, and both give null.
            final ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            value = info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException|NullPointerException e) {
            value = null;
        }
        return value;
    }
}
