package com.samsung.galaxylife.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.galaxylife.fm.util.Constants;
import com.samsung.galaxylife.fm.util.PrefUtils;
import com.samsung.galaxylife.fm.util.UtilsPreferences;
import com.samsung.galaxylife.services.NearbyDealsService;

/**
 * After a reboot, starts the nearby-deals task again for a signed-in user who receives nearby
 * notifications.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(PrefUtils.hasLoggedIn(context) && UtilsPreferences.isReceiveNotification(context, Constants.RECEIVE_NEARBY)){
            NearbyDealsService.kickstart(context);
        }
    }
}
