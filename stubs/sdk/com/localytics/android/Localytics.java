// Stand-in for the Localytics SDK's static facade: records sessions, screens, events and the
// customer's details in memory and sends nothing.
package com.localytics.android;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps every value in static fields behind the class lock, so tests can read events back through
 * getTaggedEvents.
 */
public class Localytics {

    private static final String TAG = "Localytics";

    private static String sAppKey;
    private static boolean sLoggingEnabled;
    private static String sCustomerId;
    private static Location sLocation;
    private static final Map<String, String> sIdentifiers = new HashMap<>();
    private static final List<Pair<String, Map<String, String>>> sEvents = new ArrayList<>();

    /**
     * The context is ignored and nothing is set up; only the key is kept.
     */
    public static synchronized void integrate(Context context, String appKey) {
        sAppKey = appKey;
    }

    public static synchronized String getAppKey() {
        return sAppKey;
    }

    public static synchronized void setLoggingEnabled(boolean enabled) {
        sLoggingEnabled = enabled;
    }

    /**
     * Only writes a debug line when logging is on; no session is opened or timed.
     */
    public static synchronized void openSession() {
        log("session opened");
    }

    public static synchronized void closeSession() {
        log("session closed");
    }

    /** Nothing is sent: the recorded data stays here. */
    public static synchronized void upload() {
        log(sEvents.size() + " events recorded for customer " + sCustomerId + " " + sIdentifiers
                + " at " + sLocation + ", none uploaded");
    }

    public static synchronized void tagScreen(String screen) {
        log("screen " + screen);
    }

    /** There is no Localytics test mode to switch to, so the intent is never one for it. */
    public static boolean handleTestMode(Intent intent) {
        return false;
    }

    public static void tagEvent(String event) {
        tagEvent(event, new HashMap<String, String>());
    }

    public static synchronized void tagEvent(String event, Map<String, String> attributes) {
        // Copied, because callers may keep filling their map; values may be null.
        sEvents.add(new Pair<String, Map<String, String>>(event, new HashMap<>(attributes)));
        log("event " + event + " " + attributes);
    }

    public static synchronized void setCustomerId(String customerId) {
        sCustomerId = customerId;
    }

    public static synchronized void setLocation(Location location) {
        sLocation = location;
    }

    public static synchronized void setIdentifier(String key, String value) {
        sIdentifiers.put(key, value);
    }

    /** The events tagged so far, oldest first, with their attributes. */
    public static synchronized List<Pair<String, Map<String, String>>> getTaggedEvents() {
        return new ArrayList<>(sEvents);
    }

    private static void log(String message) {
        if (sLoggingEnabled) {
            Log.d(TAG, message);
        }
    }
}
