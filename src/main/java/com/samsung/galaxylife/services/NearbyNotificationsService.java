/*
 * Handles geofence events delivered as intents, one at a time on the IntentService worker thread.
 * It loads the configuration and finds the first triggering geofence whose deal is still in the
 * nearby cache. If DailyHelper allows a notification now, it stores a notification record, logs an
 * analytics event, posts a notification that opens DealActivity with the distance to the deal, and
 * marks the deal notified. A missing configuration, event or cached deal ends the intent quietly.
 */
package com.samsung.galaxylife.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.support.annotation.NonNull;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.samsung.galaxylife.DealActivity;
import com.samsung.galaxylife.R;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.config.GLConfigurationHolder;
import com.samsung.galaxylife.db.NearbyDeal;
import com.samsung.galaxylife.fm.datamodels.NotificationObject;
import com.samsung.galaxylife.fm.util.UtilsNotifications;
import com.samsung.galaxylife.util.LocalyticsUtil;
import com.samsung.galaxylife.util.RequestUtil;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Triggered when the user enters a location where the service is eligible to
 * publish local notifications.
 */
public class NearbyNotificationsService extends IntentService {
    private static final long LOCATION_UPDATE_INTERVAL = TimeUnit.MINUTES.toMillis(5);
    private static final long LOCATION_FASTEST_UPDATE_INTERVAL = LOCATION_UPDATE_INTERVAL / 2;


    RequestQueue mRequestQueue;
    NearbyDeal.DailyHelper mNearbyHelper;

    public NearbyNotificationsService() {
        super("NearbyDeal");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mRequestQueue = RequestUtil.getRequestQueue(this);
        mNearbyHelper = new NearbyDeal.DailyHelper(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GLConfiguration gloopsConfig;
        try {
            // Waiting up to 30 seconds blocks only the worker thread; any failure drops this event
            // without a retry.
            gloopsConfig = GLConfigurationHolder.getInstance(this).getConfiguration(30, TimeUnit.SECONDS);
        } catch (CancellationException | InterruptedException | ExecutionException | TimeoutException e) {
            Log.e(TAG, "Couldn't load configuration: " + e.getMessage());
            return;
        }

        mNearbyHelper.checkState(gloopsConfig);

        // An intent that carries no geofencing event yields null and is ignored.
        final GeofencingEvent triggeringEvent = NearbyDeal.Geofences.getEvents(intent);
        if (triggeringEvent == null) {
            return;
        }

        NearbyDeal deal = null;
        Location location = triggeringEvent.getTriggeringLocation();
        // Several fences can fire together. The first one whose deal is still cached wins, so
        // fences whose deals are no longer in the cache are passed over.
        for (Geofence geofence : triggeringEvent.getTriggeringGeofences()) {
            long nearbyId = NearbyDeal.Geofences.getNearbyDealId(geofence);
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "Fetching NearbyDeal " + nearbyId);
            }
            deal = NearbyDeal.readCachedDeal(this, nearbyId);
            if (deal != null) {
                break;
            }
        }

        if (deal == null) {
            Log.w(TAG, "No matching deal from Geofences?!");
            return;
        }

        checkData(gloopsConfig, location, deal);
    }

    private void checkData(
            @NonNull GLConfiguration config,
            @NonNull Location location,
            @NonNull NearbyDeal deal
    ) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Attempting to notify about " + deal);
            Log.d(TAG, "We are standing at " + location);
        }

        // When the helper refuses, nothing is written, tracked or marked, so the deal can still
        // notify on a later event.
        if (!mNearbyHelper.canNotify()) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Can't notify right now; stopping");
            }
            return;
        }

        NotificationObject notification = UtilsNotifications.createNotificationObject(deal);
        NotificationObject.writeNotification(this, notification);
        LocalyticsUtil.trackAppLaunch("Local Notification");

        Intent activityIntent = DealActivity.newIntent(this, deal, location);
        // NEW_TASK is required to start an activity from a service context.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Distance is computed from the event's triggering location, the same location passed to
        // DealActivity.
        int distanceFrom = NearbyDeal.Geofences.getNearbyDealDisplayDistance(location, deal);
        String locationText = getString(R.string.just_distance, String.valueOf(distanceFrom));

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Posting notification for " + deal);
        }
        UtilsNotifications.postNotification(this, deal.dealTitle, locationText, activityIntent);
        // The deal is marked only after its notification has been posted.
        mNearbyHelper.markNotified(config, deal);
    }

    private static final String TAG = "NearbyDeal";
}
