/*
 * Stand-in for Google Play services' GooglePlayServicesUtil: the error dialog shown when a
 * connection fails.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() { }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // Always a dialog; Play services returns null for SUCCESS.
        return new AlertDialog.Builder(activity)
                .setMessage("Location services are unavailable (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
