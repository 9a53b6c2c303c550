/*
 * Application object that passes a client id from the manifest metadata to RequestUtil at process
 * start, defers the Localytics integration to setupApp, and caches one Google Analytics Tracker
 * per TrackerName.
 */
package com.samsung.galaxylife;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.localytics.android.Localytics;
import com.samsung.galaxylife.util.RequestUtil;
import com.samsung.lib.s3o.internal.utils.ManifestMetadata;

import java.util.HashMap;

public class MainApplication extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    /**
     * Filled lazily by getTracker; all access goes through that synchronized method, so two
     * threads never create two trackers for one name.
     */
    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Requests read the client id when their class loads, so it is set before any of them.
        RequestUtil.setChinchillaClientId(
                ManifestMetadata.getChinchillaClientId(this, getPackageName()));
    }

    /**
     * Set-up of the SDKs that read the device's phone state or location; PermissionCheckerActivity
     * calls it once those permissions are granted.
     */
    public void setupApp() {
        Localytics.integrate(this, getString(R.string.LOCALYTICS_APP_KEY));
    }

    public Tracker getAppTracker() {
        return getTracker(TrackerName.APP_TRACKER);
    }

    /**
     * Creates a tracker on the first request for a name. Every name uses the same tracking id, so
     * only the map key tells them apart.
     */
    public synchronized Tracker getTracker(TrackerName name) {
        Tracker tracker = mTrackers.get(name);
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
            mTrackers.put(name, tracker);
        }
        return tracker;
    }
}
