/*
 * Stand-in for Google Play services' LocationAvailability: whether the GPS or network provider
 * is on, also carried as an extra of the intents sent to PendingIntent location requests.
 */
package com.google.android.gms.location;

import android.content.Intent;

public final class LocationAvailability {
    static final String EXTRA_AVAILABLE =
            "com.google.android.gms.location.EXTRA_LOCATION_AVAILABILITY";

    private final boolean mAvailable;

    LocationAvailability(boolean available) {
        mAvailable = available;
    }

    public boolean isLocationAvailable() {
        return mAvailable;
    }

    public static boolean hasLocationAvailability(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_AVAILABLE);
    }

    public static LocationAvailability extractLocationAvailability(Intent intent) {
        if (!hasLocationAvailability(intent)) {
            return null;
        }
        return new LocationAvailability(intent.getBooleanExtra(EXTRA_AVAILABLE, false));
    }
}
