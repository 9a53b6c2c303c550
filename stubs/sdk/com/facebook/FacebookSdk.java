// Stand-in for the Facebook SDK's set-up entry point.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    /** The stand-in reads no settings and opens no connection, so it is ready at once. */
    public static void sdkInitialize(Context applicationContext) {
    }
}
