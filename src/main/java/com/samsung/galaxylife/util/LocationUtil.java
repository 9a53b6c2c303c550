package com.samsung.galaxylife.util;

import android.location.Location;

import com.samsung.galaxylife.fm.util.UtilsLocation;
import com.samsung.galaxylife.models.Store;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for store distances and for checking store coordinates.
 */
public class LocationUtil {

    /**
     * update distances of stores from the current location
     *
     * @param stores list of stores
     */
    public static void calculateDistances(List<Store> stores) {
        // UtilsLocation.currentLocation must be set before this is called, because it is
        // dereferenced for every store.
        float distance;
        for (Store store : stores) {
            // The provider name is not used for distance math, so an empty one is enough.
            Location storeLocation = new Location("");
            storeLocation.setLatitude(store.getLat());
            storeLocation.setLongitude(store.getLng());
            distance = UtilsLocation.currentLocation.distanceTo(storeLocation);
            // The store is updated in place with the value from Location.distanceTo, in kilometres.
            store.setDistanceInKm(distance / 1000f);
        }
    }


    /**
     * Returns a new list. The input list is left unchanged.
     */
    public static List<Store> filterForStoreLocation(List<Store> stores) {
        List<Store> filteredStore = new ArrayList<Store>();
        for (Store s : stores) {
            // Stores are dropped if either coordinate is null or exactly 0.0.
            if (s.getLng() != null && s.getLat() != null && s.getLat() != 0.0 && s.getLng() != 0.0) {
                filteredStore.add(s);
            }
        }
        return filteredStore;
    }
}
