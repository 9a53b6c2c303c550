/*
 * Reads the s3o_debug flag and two endpoint URL strings, an override and a default, from the given
 * context's resources; it does not choose between the URLs itself.
 */
package com.samsung.lib.s3osamsung.utils;

import android.content.Context;

import com.samsung.lib.s3osamsung.R;

public class ChinchillaUtil {

    public static boolean isDebug(Context context) {
        return context.getResources().getBoolean(R.bool.s3o_debug);
    }

    public static String getOverrideChinchillaUrl(Context context) {
        return context.getString(R.string.s3o_endpoint_override);
    }

    public static String getDefaultChinchillaUrl(Context context) {
        return context.getString(R.string.chinchilla_endpoint);
    }

}
