/*
 * Receives geofence and location-update broadcasts through PendingIntents it creates itself, so
 * the action string tells the two apart. Location updates are only logged. A geofence event is
 * forwarded unchanged to NearbyNotificationsService only when NearbyDeal.Geofences yields one, the
 * DailyHelper allows notifying, and at least one geofence triggered.
 */
package com.samsung.galaxylife.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;
import com.samsung.galaxylife.db.NearbyDeal;
import com.samsung.galaxylife.services.NearbyNotificationsService;

import java.util.List;

/**
 * {@link android.content.BroadcastReceiver} to handle geofence and location push updates.
 */
public class NearbyDealReceiver extends BroadcastReceiver {
    private static final String TAG = "NearbyDeal";
    private static final String ACTION_LOCATION = "com.samsung.galaxylife." +
            "ACTION_LOCATION";
    private static final String ACTION_GEOFENCE = "com.samsung.galaxylife.ACTION_GEOFENCE";

    /**
     * Broadcasts sent through this PendingIntent arrive with ACTION_GEOFENCE and reach onGeofence.
     */
    public static PendingIntent geofencePendingBroadcast(Context context) {
        return pendingBroadcast(context, ACTION_GEOFENCE);
    }

    public static PendingIntent locationUpdatePendingBroadcast(Context context) {
        return pendingBroadcast(context, ACTION_LOCATION);
    }

    /**
     * Both PendingIntents use request code 0 and target this receiver, so they differ only by
     * action, which is part of intent matching and keeps them distinct. FLAG_UPDATE_CURRENT reuses
     * an existing matching PendingIntent and replaces its extras, so repeated calls return the
     * same one.
     */
    private static PendingIntent pendingBroadcast(Context context, String action) {
        final Intent intent = new Intent(context, NearbyDealReceiver.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case ACTION_GEOFENCE: {
                onGeofence(context, intent);
                break;
            }
            case ACTION_LOCATION: {
                onLocation(context, intent);
                break;
            }
            default: {
                Log.e(TAG, "Unhandled action received " + intent.getAction());
                break;
            }
        }
    }

    /**
     * Does nothing unless verbose logging is on for the tag; then it logs the availability and the
     * last location carried in the intent, when present.
     */
    private void onLocation(Context context, Intent intent) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Location event received");

            if (LocationAvailability.hasLocationAvailability(intent)) {
                final LocationAvailability availability =
                        LocationAvailability.extractLocationAvailability(intent);
                Log.v(TAG, "-- has availability: " + availability.isLocationAvailable());
            }

            if (LocationResult.hasResult(intent)) {
                final LocationResult result = LocationResult.extractResult(intent);
                Log.v(TAG, "-- has result: " + result.getLastLocation());
            }
        }
    }

    private void onGeofence(Context context, Intent intent) {
        // This block parses the event a second time, only for logging, and has no effect on what
        // follows.
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            final GeofencingEvent event = GeofencingEvent.fromIntent(intent);
            final String type;
            switch (event.getGeofenceTransition()) {
                case Geofence.GEOFENCE_TRANSITION_ENTER:
                    type = "GEOFENCE_TRANSITION_ENTER";
                    break;
                case Geofence.GEOFENCE_TRANSITION_DWELL:
                    type = "GEOFENCE_TRANSITION_DWELL";
                    break;
                default:
                    type = "unhandled " + event.getGeofenceTransition();
            }
            final int length = event.getTriggeringGeofences().size();
            Log.v(TAG, String.format("%d geofences triggered. [%s]", length, type));
        }

        // When getEvents returns null, the broadcast ends here.
        final GeofencingEvent event = NearbyDeal.Geofences.getEvents(intent);
        if (event != null) {
            final NearbyDeal.DailyHelper helper = new NearbyDeal.DailyHelper(context);
            // When the helper refuses, the event is dropped, not kept for later.
            if (!helper.canNotify()) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "geofence triggered, but can't notify");
                }
                return;
            }

            final List<Geofence> geofences = event.getTriggeringGeofences();
            if (!geofences.isEmpty()) {
                // Copying the whole intent keeps the action and the geofencing extras, so the
                // service reads the same event; only the target class changes.
                final Intent service = new Intent(intent);
                service.setClass(context, NearbyNotificationsService.class);
                context.startService(service);
            }
        }
    }
}
