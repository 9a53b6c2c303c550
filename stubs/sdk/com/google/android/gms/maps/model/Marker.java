/*
 * Stand-in for Google Maps' Marker: a point on a MapView's map with a title and snippet shown
 * in its info window. Markers compare by identity.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.view.View;

import java.util.List;

public final class Marker {
    private final MarkerOptions mOptions;
    private final List<Marker> mMarkers;
    private final View mMapView;
    private boolean mInfoWindowShown;

    /** Stand-in plumbing: GoogleMap.addMarker makes markers on its map's marker list. */
    public Marker(MarkerOptions options, List<Marker> markers, View mapView) {
        mOptions = options;
        mMarkers = markers;
        mMapView = mapView;
    }

    public LatLng getPosition() {
        return mOptions.mPosition;
    }

    public String getTitle() {
        return mOptions.mTitle;
    }

    public String getSnippet() {
        return mOptions.mSnippet;
    }

    /** Stand-in plumbing: the image the map view draws, or null for the default pin. */
    public Bitmap getIcon() {
        return mOptions.mIcon == null ? null : mOptions.mIcon.mBitmap;
    }

    public void remove() {
        mMarkers.remove(this);
        mMapView.invalidate();
    }

    /** Shows this marker's info window and hides any other; a removed marker shows nothing. */
    public void showInfoWindow() {
        if (!mMarkers.contains(this)) {
            return;
        }
        for (Marker marker : mMarkers) {
            marker.mInfoWindowShown = false;
        }
        mInfoWindowShown = true;
        mMapView.invalidate();
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
        mMapView.invalidate();
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }
}
