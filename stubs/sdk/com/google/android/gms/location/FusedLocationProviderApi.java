/*
 * Stand-in for Google Play services' FusedLocationProviderApi, done with LocationManager: the
 * last location is the newest last known fix of any provider, availability is whether GPS or
 * network is on, and a request listens to the providers its priority names plus the passive
 * one. LocationCallback requests end when their client disconnects; PendingIntent requests
 * stay until the PendingIntent is cancelled.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    /** A later request with the same callback or PendingIntent replaces the earlier one. */
    private final Map<Object, FusedListener> mRequests = new HashMap<>();

    FusedLocationProviderApi() { }

    public Location getLastLocation(GoogleApiClient client) {
        return lastKnownLocation(locationManager(client.getContext()));
    }

    public LocationAvailability getLocationAvailability(GoogleApiClient client) {
        return new LocationAvailability(isAvailable(locationManager(client.getContext())));
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client,
            LocationRequest request, final LocationCallback callback, Looper looper) {
        final FusedListener listener = new FusedListener(locationManager(client.getContext())) {
            @Override
            void onLocation(Location location) {
                callback.onLocationResult(new LocationResult(location));
            }

            @Override
            void onAvailability(boolean available) {
                callback.onLocationAvailability(new LocationAvailability(available));
            }
        };
        client.addDisconnectAction(new Runnable() {
            @Override
            public void run() {
                remove(callback, listener);
            }
        });
        return new PendingResult<>(register(callback, listener, request, looper));
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client,
            LocationRequest request, final PendingIntent intent) {
        final Context context = client.getContext().getApplicationContext();
        final FusedListener listener = new FusedListener(locationManager(context)) {
            @Override
            void onLocation(Location location) {
                send(new Intent().putExtra(LocationResult.EXTRA_LOCATION, location));
            }

            @Override
            void onAvailability(boolean available) {
                send(new Intent().putExtra(LocationAvailability.EXTRA_AVAILABLE, available));
            }

            private void send(Intent fillIn) {
                try {
                    intent.send(context, 0, fillIn);
                } catch (PendingIntent.CanceledException e) {
                    remove(intent, this);
                }
            }
        };
        return new PendingResult<>(register(intent, listener, request, Looper.getMainLooper()));
    }

    private Status register(Object key, FusedListener listener, LocationRequest request,
            Looper looper) {
        FusedListener previous;
        synchronized (mRequests) {
            previous = mRequests.put(key, listener);
        }
        if (previous != null) {
            previous.mLocationManager.removeUpdates(previous);
        }
        LocationManager locationManager = listener.mLocationManager;
        try {
            for (String provider : request.getProviders()) {
                if (locationManager.getAllProviders().contains(provider)) {
                    locationManager.requestLocationUpdates(provider, request.getInterval(),
                            request.getSmallestDisplacement(), listener, looper);
                }
            }
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                    request.getInterval(), request.getSmallestDisplacement(), listener, looper);
            return new Status(Status.SUCCESS, null);
        } catch (SecurityException e) {
            remove(key, listener);
            return new Status(Status.ERROR, e.getMessage());
        }
    }

    private void remove(Object key, FusedListener listener) {
        synchronized (mRequests) {
            if (mRequests.get(key) == listener) {
                mRequests.remove(key);
            }
        }
        listener.mLocationManager.removeUpdates(listener);
    }

    static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    static Location lastKnownLocation(LocationManager locationManager) {
        Location newest = null;
        try {
            for (String provider : locationManager.getAllProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            // Without location permission, this stub returns null as the last location, whereas
            // Play services' getLastLocation throws a SecurityException.
            return null;
        }
        return newest;
    }

    static boolean isAvailable(LocationManager locationManager) {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private abstract static class FusedListener implements LocationListener {
        final LocationManager mLocationManager;
        private Location mLast;

        FusedListener(LocationManager locationManager) {
            mLocationManager = locationManager;
        }

        abstract void onLocation(Location location);

        abstract void onAvailability(boolean available);

        @Override
        public void onLocationChanged(Location location) {
            // A fix arrives once from its provider and once more from the passive provider.
            if (location.equals(mLast)) {
                return;
            }
            mLast = location;
            onLocation(location);
        }

        @Override
        public void onProviderEnabled(String provider) {
            onAvailability(isAvailable(mLocationManager));
        }

        @Override
        public void onProviderDisabled(String provider) {
            onAvailability(isAvailable(mLocationManager));
        }
    }
}
