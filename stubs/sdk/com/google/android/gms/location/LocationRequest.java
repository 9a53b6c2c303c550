/*
 * Stand-in for Google Play services' LocationRequest: the quality of location updates asked
 * for. FusedLocationProviderApi turns the priority into LocationManager providers and uses
 * the interval and smallest displacement as their minimum time and distance.
 */
package com.google.android.gms.location;

import android.location.LocationManager;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;

    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long mInterval = 3600000L;
    private float mSmallestDisplacement;

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    /** Updates come no faster than the interval here, so this bound is already met. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        mSmallestDisplacement = meters;
        return this;
    }

    /** Updates are delivered one by one, never batched. */
    public LocationRequest setMaxWaitTime(long millis) {
        return this;
    }

    /** Requests last until they are removed, as LocationManager's do. */
    public LocationRequest setExpirationDuration(long millis) {
        return this;
    }

    long getInterval() {
        return mInterval;
    }

    float getSmallestDisplacement() {
        return mSmallestDisplacement;
    }

    /** The providers that are asked for fixes; the passive one is always listened to as well. */
    String[] getProviders() {
        // Balanced and low power both ask only the network provider here, whereas the real fused
        // provider treats them differently by power use and accuracy.
        switch (mPriority) {
            case PRIORITY_HIGH_ACCURACY:
                return new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
            default:
                return new String[] {LocationManager.NETWORK_PROVIDER};
        }
    }
}
