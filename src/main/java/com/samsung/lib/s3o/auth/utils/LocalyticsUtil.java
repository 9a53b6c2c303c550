/*
 * Wraps the Localytics SDK for the auth flow: integrate sets the SDK up once, resumeSession and
 * pauseSession open and close sessions around a visible screen and upload each time, and
 * EventBuilder collects attributes for one auth event before tagging it. EventBuilder keeps
 * attribute values and timer start times in two separate Bundles, so only finished durations are
 * sent with the event. Every timer must be started before it is stopped. Because the builder is
 * Parcelable, a half-built event can be passed between components and finished later.
 */
package com.samsung.lib.s3o.auth.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;
import android.text.TextUtils;
import android.util.Log;

import com.localytics.android.Localytics;
import com.samsung.lib.s3o.auth.R;
import com.samsung.lib.s3o.auth.S3OAuthConfiguration;
import com.samsung.lib.s3o.errors.ChinchillaError;
import com.samsung.lib.s3o.internal.utils.Preconditions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * A wrapper for the Localytics SDK.
 * <p>
 * See documentation for the Localytics SDK for details on calling patterns and procedures. Currently
 * provides high-level integration points only.
 */
public class LocalyticsUtil {

    // localytics event/attribute names
    private static final String AUTH_PROVIDER = "auth-provider";
    private static final String AUTHENTICATOR_APP = "authenticator-app";
    private static final String REQUESTOR_APP = "requestor-app";
    private static final String ATTEMPT_NUMBER = "attempt-number";
    // duration from when the request which required login to the request being fulfilled (in seconds)
    private static final String DURATION_BUCKET = "duration-bucketed";
    private static final String SUBMISSION_STATUS = "submission-status";
    private static final String FAILURE_REASON = "failure-reason";
    /**
     * The three timing keys are used in both Bundles: in mStartTimes they hold the start time, and
     * in mAttributes they hold the measured duration.
     */
    private static final String CHINCHILLA_REQUEST_TIME = "chinchilla-request-time";
    private static final String EXTERNAL_PROVIDER_REQUEST_TIME = "external-provider-request-time";

    // localytics values
    public static final String SUBMISSION_ABANDONED = "abandoned";
    public static final String SUBMISSION_FAILED = "failed";
    public static final String SUBMISSION_SUBMITTED = "submitted";

    /**
     * SOURCE retention means this is checked only by lint at build time; at run time any String
     * can still be passed in.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            SUBMISSION_ABANDONED,
            SUBMISSION_FAILED,
            SUBMISSION_SUBMITTED
    })
    public @interface SubmissionStatus {
    }

    public static void integrate(Context context, boolean isDebug) {
        // Integration runs only when the SDK has no app key yet, so repeated calls don't
        // reinitialise it, but the logging flag below is applied on every call.
        if (TextUtils.isEmpty(Localytics.getAppKey())) {
            // make sure we have the app context to avoid leaking the activity
            context = context.getApplicationContext();
            Localytics.integrate(context, context.getString(R.string.s3o_localytics_app_key));
        }
        // only enable localytics logging if debug build AND we're debug-logging
        Localytics.setLoggingEnabled(isDebug && Log.isLoggable("Localytics", Log.VERBOSE));
    }

    /**
     * Resumes a localytics session in its entirety.
     * @param intent The intent that triggered the session.
     */
    public static void resumeSession(@Nullable Intent intent) {
        // resume session, upload if there's upload to do, and check for test mode
        Localytics.openSession();
        // Uploading right after opening sends any events still queued from earlier sessions.
        Localytics.upload();
        if (intent != null) {
            Localytics.handleTestMode(intent);
        }
    }

    public static void pauseSession() {
        // close session and upload
        Localytics.closeSession();
        // The session is closed before the upload so that the closed session is included in it.
        Localytics.upload();
    }

    private LocalyticsUtil() {
        // Throwing here blocks instantiation even through reflection, since the class is only a
        // holder for static methods.
        throw new AssertionError("no instances");
    }

    /**
     * Builds one auth event step by step; every setter returns this, so calls can be chained.
     */
    public static class EventBuilder implements Parcelable {
        private final Bundle mAttributes;
        private final Bundle mStartTimes;

        public EventBuilder() {
            mAttributes = new Bundle();
            mStartTimes = new Bundle();
        }

        /**
         * With a null config the event has no requestor-app attribute at all; it is not set to an
         * empty value.
         */
        public EventBuilder(Context authenticatorContext, @Nullable S3OAuthConfiguration config) {
            this();
            setAuthenticatorApp(authenticatorContext);
            // without a config the requester is unknown to the EventBuilder.
            if (config != null) {
                setRequestorApp(config.getRequesterPackageName());
            }
        }

        public EventBuilder setAuthProvider(String provider) {
            mAttributes.putString(AUTH_PROVIDER, provider);
            return this;
        }

        public EventBuilder setAuthenticatorApp(Context authenticatorContext) {
            mAttributes.putString(AUTHENTICATOR_APP, authenticatorContext.getPackageName());
            return this;
        }

        public EventBuilder setRequestorApp(String packageName) {
            mAttributes.putString(REQUESTOR_APP, packageName);
            return this;
        }

        public EventBuilder setSubmissionPending() {
            mAttributes.remove(FAILURE_REASON);
            // A pending submission is recorded as abandoned, so an event tagged before the flow
            // finishes counts as abandoned unless a later setter changes it.
            return setSubmissionStatus(SUBMISSION_ABANDONED);
        }

        public EventBuilder setSubmissionSuccess() {
            mAttributes.remove(FAILURE_REASON);
            return setSubmissionStatus(SUBMISSION_SUBMITTED);
        }

        public EventBuilder setSubmissionFailure(Throwable cause) {
            // Any earlier failure reason is overwritten by the one taken from this cause.
            return setSubmissionStatus(SUBMISSION_FAILED)
                    .setFailureReason(cause);
        }

        private EventBuilder setSubmissionStatus(@SubmissionStatus String status) {
            // Any status other than failed drops a stale failure reason, so a retry that succeeds
            // doesn't report the error from the previous attempt.
            if (!SUBMISSION_FAILED.equals(status)) {
                mAttributes.remove(FAILURE_REASON);
            }

            mAttributes.putString(SUBMISSION_STATUS, status);
            return this;
        }

        private EventBuilder setFailureReason(String error) {
            mAttributes.putString(FAILURE_REASON, error);
            return this;
        }

        private EventBuilder setFailureReason(Throwable error) {
            // get the first non-ExecutionException in the chain, as ExecutionExceptions wrap
            // the underlying failure
            Throwable wrappedError = error;
            // The loop unwraps nested wrappers too: an ExecutionException wrapping another
            // ExecutionException that wraps IOException("timeout") gives "IOException: timeout".
            while (wrappedError instanceof ExecutionException) {
                wrappedError = wrappedError.getCause();
            }
            String result = wrappedError.getClass().getSimpleName() + ": ";

            String message;
            if (wrappedError instanceof ChinchillaError) {
                message = ((ChinchillaError) wrappedError).getStatusMessage();
            } else {
                // A null message is joined as the text "null" by the string concatenation below.
                message = wrappedError.getMessage();
            }

            return setFailureReason(result + message);
        }

        public EventBuilder startDurationBucketed() {
            startTiming(DURATION_BUCKET);
            return this;
        }

        public EventBuilder stopDurationBucketed() {
            stopTiming(DURATION_BUCKET, TimeUnit.SECONDS);
            return this;
        }

        public EventBuilder startExternalProviderRequest() {
            startTiming(EXTERNAL_PROVIDER_REQUEST_TIME);
            return this;
        }

        public EventBuilder stopExternalProviderRequest() {
            stopTiming(EXTERNAL_PROVIDER_REQUEST_TIME, TimeUnit.SECONDS);
            return this;
        }

        public EventBuilder startChinchillaRequest() {
            startTiming(CHINCHILLA_REQUEST_TIME);
            return this;
        }

        public EventBuilder stopChinchillaRequest() {
            stopTiming(CHINCHILLA_REQUEST_TIME, TimeUnit.SECONDS);
            return this;
        }

        public EventBuilder countAttempt() {
            count(ATTEMPT_NUMBER);
            return this;
        }

        public EventBuilder count(String attribute) {
            // A missing key reads as 0, so the first call stores 1 and the second stores 2.
            mAttributes.putInt(attribute, mAttributes.getInt(attribute) + 1);
            return this;
        }

        public String getEventStatus() {
            // Returns null until one of the submission setters has been called.
            return mAttributes.getString(SUBMISSION_STATUS);
        }

        public void tag(String eventName) {
            // The attribute map is a fresh copy on each call, so the builder can keep being
            // changed and tagged again.
            Localytics.tagEvent(eventName, buildAttributeMap());
        }

        public void tagAuthAttempt() {
            tag("Auth Attempt");
        }

        private void startTiming(String event) {
            mStartTimes.putLong(event, System.currentTimeMillis());
        }

        private void stopTiming(String event, TimeUnit timeUnit) {
            long stopTime = System.currentTimeMillis();
            // Stopping a timer that was never started fails this state check instead of measuring
            // from zero.
            Preconditions.checkState(mStartTimes.containsKey(event), "Stop called before start");
            long startTime = mStartTimes.getLong(event);
            // convert the result to the provided time-unit
            long duration = timeUnit.convert(stopTime - startTime, TimeUnit.MILLISECONDS);
            // set that value as a String into the bundle
            mAttributes.putString(event, String.valueOf(duration));
        }

        /**
         * Builds a String-valued Map, which can be consumed by the Localytics SDK.
         * <p>
         * Null values in the bundle are skipped; all other values are converted with toString().
         *
         * @return a Map containing all non-null values in the bundle, as string->string maps.
         */
        private Map<String, String> buildAttributeMap() {
            // Values are stringified because tagEvent takes only String attributes; an attempt
            // count of 3 is sent as "3".
            final Map<String, String> destination = new HashMap<>(mAttributes.size());
            for (String key : mAttributes.keySet()) {
                Object value = mAttributes.get(key);
                if (value != null) {
                    destination.put(key, value.toString());
                }
            }
            return destination;
        }

        /* Parcelable */

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The read order in the Parcel constructor must match this write order: attributes
            // first, then start times.
            dest.writeBundle(mAttributes);
            dest.writeBundle(mStartTimes);
        }

        public static final Parcelable.Creator<EventBuilder> CREATOR = new Parcelable.Creator<EventBuilder>() {
            @Override
            public EventBuilder createFromParcel(Parcel in) {
                return new EventBuilder(in);
            }

            @Override
            public EventBuilder[] newArray(int size) {
                return new EventBuilder[size];
            }
        };

        protected EventBuilder(Parcel in) {
            // The two Bundles are read in the order writeToParcel wrote them; swapping them would
            // mix start times into the attributes.
            mAttributes = in.readBundle();
            mStartTimes = in.readBundle();
        }
    }
}
