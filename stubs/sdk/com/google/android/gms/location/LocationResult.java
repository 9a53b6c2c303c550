/*
 * Stand-in for Google Play services' LocationResult: a delivered fix, also carried as an
 * extra of the intents sent to PendingIntent location requests.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

public final class LocationResult {
    static final String EXTRA_LOCATION = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";

    /**
     * Holds one fix; the Play services class keeps a list, and getLastLocation returns its newest
     * entry.
     */
    private final Location mLocation;

    LocationResult(Location location) {
        mLocation = location;
    }

    public Location getLastLocation() {
        return mLocation;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_LOCATION);
    }

    public static LocationResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        return new LocationResult((Location) intent.getParcelableExtra(EXTRA_LOCATION));
    }
}
