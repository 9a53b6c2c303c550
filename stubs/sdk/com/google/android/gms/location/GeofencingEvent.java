/*
 * Stand-in for Google Play services' GeofencingEvent: reads back the plain extras GeofencingApi
 * puts on the intent it sends (transition, request ids, triggering location, error code). An
 * intent without them gives no error, transition -1 and no geofences.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_ERROR_CODE";
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.EXTRA_REQUEST_IDS";
    static final String EXTRA_LOCATION = "com.google.android.gms.location.EXTRA_TRIGGERING_LOCATION";

    private final int mErrorCode;
    private final int mTransition;
    private final List<Geofence> mGeofences = new ArrayList<>();
    private final Location mLocation;

    private GeofencingEvent(Intent intent) {
        mErrorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        mTransition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        ArrayList<String> requestIds = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (requestIds != null) {
            for (String requestId : requestIds) {
                mGeofences.add(new Geofence.Builder().setRequestId(requestId).build());
            }
        }
        mLocation = intent.getParcelableExtra(EXTRA_LOCATION);
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        // A null intent throws NullPointerException here, where the real method returns null.
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return mErrorCode != -1;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public int getGeofenceTransition() {
        return mTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return mGeofences;
    }

    public Location getTriggeringLocation() {
        return mLocation;
    }
}
