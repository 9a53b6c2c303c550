/*
 * Reports whether the device has a connected Wi-Fi or mobile data network by scanning every
 * network that ConnectivityManager lists; noInternet simply negates that result.
 */
package com.samsung.galaxylife.fm.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkChecking {

    public static boolean noInternet(Context context) {
        return !isNetworkAvailable(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            boolean wifi = false, mobile = false;
            ConnectivityManager connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] networkInfo = connMgr.getAllNetworkInfo();

            // Only the WIFI and MOBILE type names count, so a connected network of any other type,
            // such as Ethernet, leaves both flags false.
            for (int i = 0; i < networkInfo.length; i++) {

                if (networkInfo[i].getTypeName().equalsIgnoreCase("WIFI")) {

                    if (networkInfo[i].isConnected()) {
                        wifi = true;
                    }
                }
                if (networkInfo[i].getTypeName().equalsIgnoreCase("MOBILE")) {

                    if (networkInfo[i].isConnected()) {
                        mobile = true;
                    }
                }

            }
            Log.i("isNetworkAvailable", ":" + (wifi || mobile));
            return wifi || mobile;
        } catch (Exception e) {
            // Any exception, for example from a null context, is reported as no network.
            return false;
        }
    }
}
