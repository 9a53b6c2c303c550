/*
 * Stand-in for Google Play services' GeofencingApi, done with LocationManager: geofences stay
 * registered (past the client's disconnect) until removed, cancelled or expired. Every fix the
 * device gets (the passive provider) and the last known one when fences are added are checked
 * against them; a fence the fix lies in fires ENTER, and DWELL once the loitering delay has
 * passed inside it, through its PendingIntent with the extras GeofencingEvent reads.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {
    private final List<Registration> mRegistrations = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private LocationManager mLocationManager;
    private boolean mMonitoring;

    private final LocationListener mMonitor = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            check(location);
        }
    };

    GeofencingApi() { }

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
            PendingIntent intent) {
        final Location last;
        synchronized (this) {
            Context context = client.getContext().getApplicationContext();
            // A new application (a new test) starts without the old one's fences.
            if (mContext != context) {
                mRegistrations.clear();
                mMonitoring = false;
                mContext = context;
                mLocationManager = FusedLocationProviderApi.locationManager(context);
            }
            if (!FusedLocationProviderApi.isAvailable(mLocationManager)) {
                return new PendingResult<>(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE,
                        "Location is off"));
            }
            try {
                if (!mMonitoring) {
                    mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0,
                            mMonitor, Looper.getMainLooper());
                    mMonitoring = true;
                }
            } catch (SecurityException e) {
                return new PendingResult<>(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE,
                        e.getMessage()));
            }
            last = FusedLocationProviderApi.lastKnownLocation(mLocationManager);
            for (Geofence geofence : request.mGeofences) {
                removeRegistration(intent, geofence.mRequestId);
                Registration registration = new Registration(intent, geofence);
                // Without an initial trigger, a fence the device is already in stays quiet.
                registration.mInside = request.mInitialTrigger == 0 && last != null
                        && registration.contains(last);
                mRegistrations.add(registration);
            }
        }
        if (last != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    check(last);
                }
            });
        }
        return new PendingResult<>(new Status(Status.SUCCESS, null));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent intent) {
        synchronized (this) {
            removeRegistration(intent, null);
            stopIfIdle();
        }
        return new PendingResult<>(new Status(Status.SUCCESS, null));
    }

    /** Removes the intent's fence with that id, or all its fences for a null id. */
    private void removeRegistration(PendingIntent intent, String requestId) {
        for (Iterator<Registration> it = mRegistrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.mIntent.equals(intent)
                    && (requestId == null || requestId.equals(registration.mGeofence.mRequestId))) {
                it.remove();
            }
        }
    }

    private void stopIfIdle() {
        if (mRegistrations.isEmpty() && mMonitoring) {
            mLocationManager.removeUpdates(mMonitor);
            mMonitoring = false;
        }
    }

    private void check(Location location) {
        Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<>();
        synchronized (this) {
            long now = SystemClock.elapsedRealtime();
            for (Iterator<Registration> it = mRegistrations.iterator(); it.hasNext(); ) {
                Registration registration = it.next();
                // Expired fences are dropped only when a fix is checked, so one outlives its
                // duration until the next fix, unlike the real API, which removes it when it
                // expires.
                if (now >= registration.mExpiresAt) {
                    it.remove();
                    continue;
                }
                boolean inside = registration.contains(location);
                if (inside && !registration.mInside) {
                    registration.mEnteredAt = now;
                    int types = registration.mGeofence.mTransitionTypes;
                    if ((types & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                        if (!entered.containsKey(registration.mIntent)) {
                            entered.put(registration.mIntent, new ArrayList<String>());
                        }
                        entered.get(registration.mIntent).add(registration.mGeofence.mRequestId);
                    }
                    if ((types & Geofence.GEOFENCE_TRANSITION_DWELL) != 0) {
                        scheduleDwell(registration, location);
                    }
                }
                // Leaving a fence only clears mInside: no EXIT transition is ever sent here, while
                // the real API sends one to fences that ask for it.
                registration.mInside = inside;
            }
            stopIfIdle();
        }
        for (Map.Entry<PendingIntent, ArrayList<String>> entry : entered.entrySet()) {
            send(entry.getKey(), Geofence.GEOFENCE_TRANSITION_ENTER, entry.getValue(), location);
        }
    }

    private void scheduleDwell(final Registration registration, final Location location) {
        final long enteredAt = registration.mEnteredAt;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (GeofencingApi.this) {
                    if (!mRegistrations.contains(registration) || !registration.mInside
                            || registration.mEnteredAt != enteredAt) {
                        return;
                    }
                }
                ArrayList<String> requestIds = new ArrayList<>();
                requestIds.add(registration.mGeofence.mRequestId);
                send(registration.mIntent, Geofence.GEOFENCE_TRANSITION_DWELL, requestIds, location);
            }
        }, registration.mGeofence.mLoiteringDelay);
    }

    private void send(PendingIntent intent, int transition, ArrayList<String> requestIds,
            Location location) {
        Intent fillIn = new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, requestIds)
                .putExtra(GeofencingEvent.EXTRA_LOCATION, location);
        try {
            intent.send(mContext, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            synchronized (this) {
                removeRegistration(intent, null);
                stopIfIdle();
            }
        }
    }

    private static final class Registration {
        final PendingIntent mIntent;
        final Geofence mGeofence;
        final long mExpiresAt;
        boolean mInside;
        long mEnteredAt;

        Registration(PendingIntent intent, Geofence geofence) {
            mIntent = intent;
            mGeofence = geofence;
            mExpiresAt = geofence.mExpirationDuration < 0 ? Long.MAX_VALUE
                    : SystemClock.elapsedRealtime() + geofence.mExpirationDuration;
        }

        boolean contains(Location location) {
            float[] distance = new float[1];
            Location.distanceBetween(mGeofence.mLatitude, mGeofence.mLongitude,
                    location.getLatitude(), location.getLongitude(), distance);
            return distance[0] <= mGeofence.mRadius;
        }
    }
}
