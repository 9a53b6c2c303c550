/*
 * Keeps the chosen region, the last known location and the detected state in static fields shared
 * across the app. It also formats distances and the current coordinates as text.
 */
package com.samsung.galaxylife.fm.util;

import android.location.Location;

import com.samsung.galaxylife.fm.datamodels.Region;

public class UtilsLocation {

    public static Region chosenState;
    public static Location currentLocation;
    public static String currentState;

    public static Location getBestLocation() {
        return currentLocation;
    }

    /**
     * Resets any chosen or detected States
     */
    public static void clearChosenAndDetectedState(){
        chosenState = null;
        currentState = null;
        currentLocation = null;
    }

    /**
     * Distances under 100 are shown as a whole count with unit M. Larger ones are multiplied by
     * 0.001 with two decimals, so 1500 gives "1.50" plus KM, using the default locale's decimal
     * separator.
     */
    public static String getDistanceHumanReadable(int distance, String M, String KM) {
        String m;
        if (distance < 100) {
            m = String.valueOf(distance) + " " + M;
        } else {
            double d = distance * 0.001;
            m = String.format("%.2f", d) + " " + KM;
        }
        return m;
    }

    /**
     * Returns "lat,lng" from the stored location, or "" when none has been set.
     */
    public static String getLocation() {
        String loc = "";
        try {
            Location location = currentLocation;
            if (location != null)
                loc = location.getLatitude() + "," + location.getLongitude();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loc;
    }

}
