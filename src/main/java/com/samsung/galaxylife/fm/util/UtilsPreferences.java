/*
 * Reads and writes notification opt-in flags in a private SharedPreferences file named after the
 * package. Each notificationType string is its own key, and a type never set reads as false.
 */
package com.samsung.galaxylife.fm.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class UtilsPreferences {

    static final String TAG = "UtilsPreferences";
    public static final String PACKAGE_NAME = "com.samsung.galaxylife";

    public static boolean isReceiveNotification(Context context, String notificationType) {
        boolean receiveNotif = getPreferences(context).getBoolean(notificationType, false);
        Log.d(TAG, "isReceiveNotification: " + notificationType + ": " + receiveNotif);
        return receiveNotif;
    }

    public static void setReceiveNotification(Context context, boolean receiveNotif, String notificationType) {
        SharedPreferences.Editor mEdit = getPreferences(context).edit();
        mEdit.putBoolean(notificationType, receiveNotif);
        // apply makes the new value visible to later reads at once, while the disk write happens
        // in the background.
        mEdit.apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
    }

}
