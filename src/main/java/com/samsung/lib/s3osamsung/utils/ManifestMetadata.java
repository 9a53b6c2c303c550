/*
 * Reads string values from an application's manifest meta-data and the label of the current app,
 * turning lookup failures into null or an empty string instead of exceptions. The three key
 * constants name meta-data entries, and getChinchillaClientId is getValue called with the first of
 * them.
 */
package com.samsung.lib.s3osamsung.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;

public class ManifestMetadata {

    public static final String CHINCHILLA_CLIENT_ID = "com.samsung.s3o.chinchillaClientId";
    public static final String SA_CLIENT_ID = "com.samsung.s3o.samsungAccountsClientId";
    public static final String SA_CLIENT_SECRET = "com.samsung.s3o.samsungAccountsClientSecret";

    /**
     * Static helpers only; an instance cannot be created, even through reflection.
     */
    private ManifestMetadata() {
        throw new AssertionError("no instances");
    }

    public static @Nullable String getChinchillaClientId(Context context, String packageName) {
        return getValue(context, packageName, ManifestMetadata.CHINCHILLA_CLIENT_ID);
    }

    public static
    @Nullable
    String getValue(Context context, String packageName, String key) {
        String value = null;
        // Reads the meta-data of packageName, which need not be the calling app. A missing package
        // throws NameNotFoundException, and an app with no meta-data leaves metaData null; both
        // are caught and give null.
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                                             .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            value = metaData.getString(key);
        } catch (PackageManager.NameNotFoundException | NullPointerException ignored) { }

        return value;
    }

    public static String getApplicationName(Context context) {
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        // labelRes is 0 when the label is not a resource; getString then throws NotFoundException,
        // and the result stays "".
        final int stringId = applicationInfo.labelRes;
        String applicationName = "";
        try {
            applicationName = context.getString(stringId);
        } catch (Resources.NotFoundException ignore) {
            // ignore
        }
        return applicationName;
    }

}
