/*
 * Stand-in for Google Play services' Geofence: a circular region watched by GeofencingApi.
 */
package com.google.android.gms.location;

public final class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;

    final String mRequestId;
    final double mLatitude;
    final double mLongitude;
    final float mRadius;
    final long mExpirationDuration;
    final int mLoiteringDelay;
    final int mTransitionTypes;

    private Geofence(Builder builder) {
        mRequestId = builder.mRequestId;
        mLatitude = builder.mLatitude;
        mLongitude = builder.mLongitude;
        mRadius = builder.mRadius;
        mExpirationDuration = builder.mExpirationDuration;
        mLoiteringDelay = builder.mLoiteringDelay;
        mTransitionTypes = builder.mTransitionTypes;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public static final class Builder {
        private String mRequestId;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private long mExpirationDuration = -1;
        private int mLoiteringDelay;
        private int mTransitionTypes;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        /** A negative duration never expires. */
        public Builder setExpirationDuration(long millis) {
            mExpirationDuration = millis;
            return this;
        }

        /** Transitions are sent as soon as a fix shows them, which is within any bound. */
        public Builder setNotificationResponsiveness(int millis) {
            return this;
        }

        public Builder setLoiteringDelay(int millis) {
            mLoiteringDelay = millis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            mTransitionTypes = transitionTypes;
            return this;
        }

        /**
         * Nothing is checked here, while the real builder throws IllegalArgumentException when the
         * request id, region, expiration or transition types are missing; an unset expiration here
         * means never expires.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }
}
