/*
 * Stand-in for Google Maps' UiSettings. The stand-in map view pans by dragging when gestures
 * are on; it draws no my-location button or map toolbar, so those settings are only kept.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    boolean mGesturesEnabled = true;
    boolean mMyLocationButtonEnabled = true;
    boolean mMapToolbarEnabled = true;

    public void setAllGesturesEnabled(boolean enabled) {
        mGesturesEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbarEnabled = enabled;
    }
}
