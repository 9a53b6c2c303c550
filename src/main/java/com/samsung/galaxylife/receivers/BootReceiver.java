package com.samsung.galaxylife.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.galaxylife.fm.util.PrefUtils;

/**
 * Acts on nothing at present; the logged-in check has an empty body.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(PrefUtils.hasLoggedIn(context)){

        }
    }
}
