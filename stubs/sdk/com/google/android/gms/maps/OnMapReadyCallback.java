/*
 * Stand-in for Google Maps' OnMapReadyCallback: receives a MapView's GoogleMap.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
