/*
 * Base of the auth flow activities. Static helpers store the flow's configuration on an Intent as
 * a Bundle extra and read it back. Each activity keeps a Bundle that maps fragment tags to
 * analytics event builders. onCreate restores or creates it before the fragments return,
 * onSaveInstanceState writes it out, and the AnalyticsEventStore methods read and change it.
 * Localytics sessions follow onResume and onPause.
 */
package com.samsung.lib.s3o.auth.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.samsung.lib.s3o.auth.S3OAuthConfiguration;
import com.samsung.lib.s3o.auth.utils.AnalyticsEventStore;
import com.samsung.lib.s3o.auth.utils.LocalyticsUtil;

/**
 * Host of the auth flow fragments: carries the configuration in its intent and keeps the
 * fragments' analytics events, in saved state, so that running events survive re-creation.
 */
public abstract class AbstractAuthFlowActivity extends FragmentActivity implements AnalyticsEventStore {

    private static final String EXTRA_CONFIGURATION = "com.samsung.lib.s3o.auth.activities.configuration";

    private static final String STATE_EVENTS = "AbstractAuthFlowActivity.events";

    /**
     * Tag-to-event store shared by the fragments; created or restored in onCreate before any
     * fragment can reach it.
     */
    private Bundle mEvents;

    /**
     * @return the configuration, or null when the intent carries none
     */
    @Nullable
    public static S3OAuthConfiguration getConfigurationExtra(Intent intent) {
        Bundle configuration = intent.getBundleExtra(EXTRA_CONFIGURATION);
        return configuration != null ? new S3OAuthConfiguration(configuration) : null;
    }

    public static void putConfigurationExtra(Intent intent, S3OAuthConfiguration configuration) {
        putConfigurationExtra(intent, configuration.toBundle());
    }

    /**
     * Both forms are stored as the Bundle, so the extra reads the same whichever way it was put.
     */
    public static void putConfigurationExtra(Intent intent, Bundle configuration) {
        intent.putExtra(EXTRA_CONFIGURATION, configuration);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Restored before super.onCreate, which re-attaches the fragments that use the store.
        if (savedInstanceState != null) {
            mEvents = savedInstanceState.getBundle(STATE_EVENTS);
            // The class loader lets the stored EventBuilder parcelables be read back when the
            // bundle is unparcelled.
            mEvents.setClassLoader(getClassLoader());
        } else {
            mEvents = new Bundle();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(STATE_EVENTS, mEvents);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalyticsUtil.resumeSession(getIntent());
    }

    @Override
    protected void onPause() {
        // The session is paused before super.onPause, mirroring onResume, where it resumes after
        // super.
        LocalyticsUtil.pauseSession();
        super.onPause();
    }

    @Override
    public boolean hasEvent(@NonNull String tag) {
        // True only for tags stored by getEvent and not yet popped or removed.
        return mEvents.containsKey(tag);
    }

    /**
     * Returns the event already stashed under the tag, and creates and stashes one only when there
     * is none, so a running event is never replaced.
     */
    @NonNull
    @Override
    public LocalyticsUtil.EventBuilder getEvent(@NonNull String tag) {
        LocalyticsUtil.EventBuilder event = mEvents.getParcelable(tag);
        if (event == null) {
            // The new builder gets the intent's configuration, which is null when the intent has
            // none.
            event = new LocalyticsUtil.EventBuilder(this, getConfigurationExtra(getIntent()));
            mEvents.putParcelable(tag, event);
        }
        return event;
    }

    @NonNull
    @Override
    public LocalyticsUtil.EventBuilder popEvent(@NonNull String tag) {
        // Because it goes through getEvent, popping a tag that was never stored still returns a
        // fresh builder, which is then not kept.
        LocalyticsUtil.EventBuilder event = getEvent(tag);
        mEvents.remove(tag);
        return event;
    }

    @Override
    public void removeEvent(@NonNull String tag) {
        mEvents.remove(tag);
    }
}
