/*
 * Stand-in for Google Maps' GoogleMap: the markers and camera of one MapView. Camera moves
 * are applied at once (no animation). The loaded callback runs once the view has a size.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private static final float MAX_ZOOM = 21;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();
    }

    final MapView mView;
    final List<Marker> mMarkers = new ArrayList<>();
    final UiSettings mUiSettings = new UiSettings();
    LatLng mTarget = new LatLng(0, 0);
    float mZoom = 2;
    boolean mMyLocationEnabled;
    OnMarkerClickListener mOnMarkerClickListener;
    private OnMapLoadedCallback mOnMapLoadedCallback;

    GoogleMap(MapView view) {
        mView = view;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        mView.updateMyLocation();
    }

    public Marker addMarker(MarkerOptions options) {
        // A marker without a position is accepted here, where the Maps class rejects such options
        // with IllegalArgumentException.
        Marker marker = new Marker(options, mMarkers, mView);
        mMarkers.add(marker);
        mView.invalidate();
        return marker;
    }

    public void clear() {
        mMarkers.clear();
        mView.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.mBounds != null) {
            double west = MapView.x(update.mBounds.southwest.longitude);
            double east = MapView.x(update.mBounds.northeast.longitude);
            double north = MapView.y(update.mBounds.northeast.latitude);
            double south = MapView.y(update.mBounds.southwest.latitude);
            // Before layout, a zero-sized view is fitted as if it were one pixel wide and tall,
            // where the Maps class throws IllegalStateException for a bounds update before layout.
            double scale = Math.min(
                    Math.max(1, mView.getWidth() - 2 * update.mPadding) / (east - west),
                    Math.max(1, mView.getHeight() - 2 * update.mPadding) / (south - north));
            mZoom = (float) Math.min(MAX_ZOOM, Math.log(scale / mView.tileSize()) / Math.log(2));
            mTarget = new LatLng(MapView.latitude((north + south) / 2),
                    MapView.longitude((west + east) / 2));
        } else {
            if (update.mTarget != null) {
                mTarget = update.mTarget;
            }
            if (!Float.isNaN(update.mZoom)) {
                mZoom = update.mZoom;
            }
        }
        mView.invalidate();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // The duration is ignored and onFinish runs before this method returns, whereas the Maps
        // class calls it when the animation ends.
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(mTarget, mZoom);
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mOnMapLoadedCallback = callback;
        if (mView.getWidth() > 0 && mView.getHeight() > 0) {
            dispatchLoaded();
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    /** Runs the pending loaded callback, once, after the current message. */
    void dispatchLoaded() {
        final OnMapLoadedCallback callback = mOnMapLoadedCallback;
        if (callback == null) {
            return;
        }
        mOnMapLoadedCallback = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }
}
