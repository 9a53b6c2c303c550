/*
 * Stand-in for Google Maps' MapView: a plain View that keeps a GoogleMap's markers and camera
 * and draws them on a blank Web Mercator plane: the marker images, the shown info window
 * (title and snippet) and, with my-location on, the device's last fix from LocationManager.
 * A tap on a marker goes to the marker click listener, then (unless it returns true) centres
 * the marker and shows its info window; dragging pans when gestures are on.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private static final String STATE_LATITUDE = "com.google.android.gms.maps.MapView.latitude";
    private static final String STATE_LONGITUDE = "com.google.android.gms.maps.MapView.longitude";
    private static final String STATE_ZOOM = "com.google.android.gms.maps.MapView.zoom";

    private final GoogleMap mMap = new GoogleMap(this);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private final LocationManager mLocationManager;
    private boolean mResumed;
    private Location mMyLocation;
    private float mLastX;
    private float mLastY;
    private boolean mDragged;

    private final LocationListener mMyLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mMyLocation = location;
            invalidate();
        }
    };

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mPaint.setTextSize(14 * mDensity);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ZOOM)) {
            mMap.mTarget = new LatLng(savedInstanceState.getDouble(STATE_LATITUDE),
                    savedInstanceState.getDouble(STATE_LONGITUDE));
            mMap.mZoom = savedInstanceState.getFloat(STATE_ZOOM);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putDouble(STATE_LATITUDE, mMap.mTarget.latitude);
        outState.putDouble(STATE_LONGITUDE, mMap.mTarget.longitude);
        outState.putFloat(STATE_ZOOM, mMap.mZoom);
    }

    public void onResume() {
        mResumed = true;
        updateMyLocation();
    }

    public void onPause() {
        mResumed = false;
        updateMyLocation();
    }

    public void onDestroy() {
        onPause();
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }

    /** Follows the device's fixes while resumed with my-location on. */
    void updateMyLocation() {
        mLocationManager.removeUpdates(mMyLocationListener);
        mMyLocation = null;
        if (mResumed && mMap.mMyLocationEnabled) {
            try {
                mMyLocation = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0,
                        mMyLocationListener, Looper.getMainLooper());
            } catch (SecurityException e) {
                mMyLocation = null;
            }
        }
        invalidate();
    }

    // Web Mercator: x and y run from 0 to 1 over the world; the world is tileSize * 2^zoom px.
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return 90 - Math.toDegrees(2 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)));
    }

    float tileSize() {
        return 256 * mDensity;
    }

    private double worldSize() {
        return tileSize() * Math.pow(2, mMap.mZoom);
    }

    private float screenX(LatLng point) {
        return (float) ((x(point.longitude) - x(mMap.mTarget.longitude)) * worldSize()
                + getWidth() / 2f);
    }

    private float screenY(LatLng point) {
        return (float) ((y(point.latitude) - y(mMap.mTarget.latitude)) * worldSize()
                + getHeight() / 2f);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getWidth() > 0 && getHeight() > 0) {
            mMap.dispatchLoaded();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
        Marker shown = null;
        for (Marker marker : mMap.mMarkers) {
            float x = screenX(marker.getPosition());
            float y = screenY(marker.getPosition());
            Bitmap icon = marker.getIcon();
            if (icon != null) {
                canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight(), null);
            } else {
                mPaint.setColor(Color.RED);
                canvas.drawCircle(x, y - 8 * mDensity, 8 * mDensity, mPaint);
            }
            if (marker.isInfoWindowShown()) {
                shown = marker;
            }
        }
        if (mMyLocation != null) {
            LatLng me = new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude());
            mPaint.setColor(Color.rgb(0x42, 0x85, 0xF4));
            canvas.drawCircle(screenX(me), screenY(me), 6 * mDensity, mPaint);
        }
        if (shown != null) {
            drawInfoWindow(canvas, shown);
        }
    }

    private void drawInfoWindow(Canvas canvas, Marker marker) {
        List<String> lines = new ArrayList<>();
        for (String line : new String[] {marker.getTitle(), marker.getSnippet()}) {
            if (line != null && !line.isEmpty()) {
                lines.add(line);
            }
        }
        if (lines.isEmpty()) {
            return;
        }
        float width = 0;
        for (String line : lines) {
            width = Math.max(width, mPaint.measureText(line));
        }
        float pad = 8 * mDensity;
        float lineHeight = mPaint.getFontSpacing();
        Bitmap icon = marker.getIcon();
        float x = screenX(marker.getPosition());
        float bottom = screenY(marker.getPosition()) - (icon != null ? icon.getHeight() : 16 * mDensity);
        float top = bottom - lines.size() * lineHeight - 2 * pad;
        mPaint.setColor(Color.WHITE);
        canvas.drawRect(x - width / 2 - pad, top, x + width / 2 + pad, bottom, mPaint);
        mPaint.setColor(Color.BLACK);
        for (int i = 0; i < lines.size(); i++) {
            canvas.drawText(lines.get(i), x - width / 2, top + pad + (i + 1) * lineHeight
                    - mPaint.descent(), mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                mDragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - mLastX;
                float dy = event.getY() - mLastY;
                // Only one-finger panning is handled; the pinch, rotate and tilt gestures of the
                // Maps class do nothing here.
                if (mMap.mUiSettings.mGesturesEnabled && (mDragged
                        || Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop())) {
                    mDragged = true;
                    mMap.mTarget = new LatLng(latitude(y(mMap.mTarget.latitude) - dy / worldSize()),
                            longitude(x(mMap.mTarget.longitude) - dx / worldSize()));
                    mLastX = event.getX();
                    mLastY = event.getY();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mDragged) {
                    tap(event.getX(), event.getY());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * A tap that hits no marker does nothing, so a shown info window stays open, whereas the Maps
     * class closes it when the map is tapped elsewhere.
     */
    private void tap(float tapX, float tapY) {
        for (int i = mMap.mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMap.mMarkers.get(i);
            Bitmap icon = marker.getIcon();
            float halfWidth = icon != null ? icon.getWidth() / 2f : 8 * mDensity;
            float height = icon != null ? icon.getHeight() : 16 * mDensity;
            float x = screenX(marker.getPosition());
            float y = screenY(marker.getPosition());
            if (tapX >= x - halfWidth && tapX <= x + halfWidth && tapY >= y - height && tapY <= y) {
                GoogleMap.OnMarkerClickListener listener = mMap.mOnMarkerClickListener;
                if (listener == null || !listener.onMarkerClick(marker)) {
                    mMap.mTarget = marker.getPosition();
                    marker.showInfoWindow();
                }
                return;
            }
        }
    }
}
