/*
 * Handles two broadcasts from the push SDK: a received push becomes a NotificationObject that is
 * written out, and an opened notification starts the app at a target screen. Both are dropped when
 * the user has turned push notifications off. For an open, the target is first an entity screen
 * built from the "extra" bundle, then the raw "uri" extra, and finally the splash screen alone.
 * The first two are launched with the splash intent under them, so Back leads to the app's start.
 */
package com.samsung.galaxylife.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.galaxylife.SplashActivity;
import com.samsung.galaxylife.fm.datamodels.NotificationObject;
import com.samsung.galaxylife.fm.util.UtilsPreferences;
import com.samsung.galaxylife.models.Entity;

/**
 * BroadcastReceiver that listens for messages from Braze's push notification infrastructure.
 */
public class AppboyReceiver extends BroadcastReceiver {
    // notification events broadcast from braze SDK
    private static final String ACTION_PUSH_RECEIVED =
            "com.samsung.galaxylife.intent.APPBOY_PUSH_RECEIVED";
    private static final String ACTION_NOTIFICATION_OPENED =
            "com.samsung.galaxylife.intent.APPBOY_NOTIFICATION_OPENED";
    private static final int PENDING_INTENT_REQUEST_CODE = 1437;
    private static final String TAG = "AppboyReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intent details are built into strings only when verbose logging is enabled for the tag.
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Received broadcast");
            Log.v(TAG, "Intent: " + intent);
            Log.v(TAG, "Extras: " + intent.getExtras());
        }

        // Checked before the action switch, so with the setting off even a tap on an already shown
        // notification opens nothing.
        if (!UtilsPreferences.isReceiveNotification(context, "push_notifications")) {
            if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Push notifications disabled. Stopping.");
            return;
        }

        switch (intent.getAction()) {
            case ACTION_PUSH_RECEIVED: {
                if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Writing notification.");
                try {
                    // A bundle that fromBundle rejects with IllegalArgumentException is dropped:
                    // nothing is written and nothing is logged.
                    final NotificationObject notification =
                            NotificationObject.fromBundle(intent.getExtras());
                    NotificationObject.writeNotification(context, notification);
                } catch (IllegalArgumentException e) {
                }
                break;
            }

            case ACTION_NOTIFICATION_OPENED: {
                if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Linking deep.");

                final Intent homeIntent = SplashActivity.newInstance(context);
                Intent second = buildIntent(context, intent);
                if (second != null) {
                    // Order matters: getActivities shows the last intent and places the earlier
                    // ones below it in the back stack.
                    Intent[] intents = new Intent[]{homeIntent, second};
                    sendPendingIntent(context, intents);
                } else {
                    // The Braze SDK doesn't open the custom uri for us, so do it manually.
                    final String customUri = intent.getStringExtra("uri");
                    if (!TextUtils.isEmpty(customUri)) {
                        Intent third = new Intent("android.intent.action.VIEW", Uri.parse(customUri));
                        Intent[] intents = new Intent[]{homeIntent, third};
                        sendPendingIntent(context, intents);
                    } else {
                        // The receiver's context is not an Activity, so Android requires NEW_TASK
                        // to start an activity from it.
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(homeIntent);
                    }
                }
                break;
            }

            default: {
                Log.w(TAG, "Ignoring intent with unhandled action: " + intent.getAction());
                break;
            }
        }
    }

    private void sendPendingIntent(Context context, Intent[] intents) {
        // All intents are started together as one task stack, and FLAG_ONE_SHOT lets this
        // PendingIntent be sent only once.
        final PendingIntent pendingIntent = PendingIntent.getActivities(
                context,
                PENDING_INTENT_REQUEST_CODE,
                intents,
                PendingIntent.FLAG_ONE_SHOT
        );

        // A CanceledException is only logged, so the tap then opens nothing.
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, "PendingIntent got Canceled");
        }
    }

    /**
     * The "itemid" token in the "extra" bundle gives both the item id and the entity type; without
     * the bundle there is no entity and null is returned, so the caller falls back to the "uri".
     */
    private Intent buildIntent(Context context, Intent intent) {
        final Bundle appboy_extras = intent.getBundleExtra("extra");
        final String entityToken = appboy_extras != null ? appboy_extras.getString("itemid") : null;

        return Entity.newIntent(context,
                Entity.getItemId(entityToken),
                Entity.getType(entityToken));
    }
}
