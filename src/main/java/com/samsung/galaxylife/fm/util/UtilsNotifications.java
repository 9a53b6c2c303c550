/*
 * Builds notification models from nearby deals and posts system notifications whose tap opens a
 * given intent on top of the home screen.
 */
package com.samsung.galaxylife.fm.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.samsung.galaxylife.NewHomeActivity;
import com.samsung.galaxylife.R;
import com.samsung.galaxylife.db.NearbyDeal;
import com.samsung.galaxylife.fm.datamodels.NotificationObject;
import com.samsung.galaxylife.models.Entity;

import java.util.Calendar;

public class UtilsNotifications {

    public static NotificationObject createNotificationObject(NearbyDeal deal) {
        // The notification time is the moment of creation in milliseconds. The fourth argument is
        // left null.
        NotificationObject nObj = new NotificationObject(deal.dealId, Entity.Type.DEAL, deal.dealTitle, null, Calendar.getInstance().getTimeInMillis());
        return nObj;
    }

    public static void postNotification(Context context, String title, String text, Intent intentAction) {
        NotificationManager mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Home is pushed first so that pressing back from the target screen returns to home
        // instead of leaving the app.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(NewHomeActivity.newIntent(context));
        stackBuilder.addNextIntent(intentAction);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so each call replaces
        // the extras of the previous one.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true)
                .setTicker(title)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(text)).build();

        notification.priority = Notification.PRIORITY_MAX;
        // Exactly API 16 gets only the default lights. Every other version gets all defaults:
        // sound, vibration and lights.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            notification.defaults = Notification.DEFAULT_LIGHTS;
        } else {
            notification.defaults = Notification.DEFAULT_ALL;
        }

        // The id is fixed, so each new notification replaces the one currently shown instead of
        // stacking.
        mNotificationManager.notify(R.string.notification_number, notification);
    }

}
