/*
 * Stand-in for Google Play services' GeofenceStatusCodes: the codes of geofencing failures.
 */
package com.google.android.gms.location;

public final class GeofenceStatusCodes {
    public static final int GEOFENCE_NOT_AVAILABLE = 1000;

    private GeofenceStatusCodes() { }

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case GEOFENCE_NOT_AVAILABLE:
                return "GEOFENCE_NOT_AVAILABLE";
            default:
                return "unknown status code: " + statusCode;
        }
    }
}
