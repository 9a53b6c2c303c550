package com.samsung.lib.s3o.auth.utils;

import android.support.annotation.NonNull;

/**
 * Helper interface for stashing {@link LocalyticsUtil.EventBuilder} instances.
 */
public interface AnalyticsEventStore {

    /**
     * Check whether a given event already exists.
     *
     * @param tag tag identifying the event
     * @return {@code true} if an event with {@code tag} has been stashed
     */
    boolean hasEvent(@NonNull String tag);

    /**
     * Creates a new {@link com.samsung.lib.s3o.auth.utils.LocalyticsUtil.EventBuilder}
     * with the given tag, stashes the new {@code EventBuilder} for later retrieval, and
     * returns it.
     *
     * @param tag tag identifying the event
     * @return a new {@code EventBuilder}
     */
    @NonNull
    LocalyticsUtil.EventBuilder getEvent(@NonNull String tag);

    /**
     * Returns the {@code EventBuilder} previously stashed with the given tag and then
     * removes the reference from the store before returning it.
     *
     * @param tag tag identifying the event
     * @return event builder instance
     */
    @NonNull
    LocalyticsUtil.EventBuilder popEvent(@NonNull String tag);

    /**
     * Removes the {@link com.samsung.lib.s3o.auth.utils.LocalyticsUtil.EventBuilder}
     * previously stashed with the given tag, if any.
     *
     * @param tag tag identifying the event
     */
    void removeEvent(@NonNull String tag);
}
