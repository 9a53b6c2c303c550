/*
 * Holds the endpoint URL, client ids and debug flag that the auth code passes to ChinchillaClient,
 * and can turn them into a Bundle and back so they can travel between components. A nested
 * configuration gets the endpoint from a loaded Tag Manager container unless the app's resources
 * set an override; that container is loaded on a background pool and returned as a future. Static
 * helpers store and read one cached version string per user and package pair in a private
 * SharedPreferences file.
 */
package com.samsung.lib.s3o.auth;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.tagmanager.ContainerHolder;
import com.samsung.lib.s3o.S3O;
import com.samsung.lib.s3o.S3OConfiguration;
import com.samsung.lib.s3o.auth.utils.ContainerLoader;
import com.samsung.lib.s3o.concurrent.ListenableFuture;
import com.samsung.lib.s3o.internal.concurrent.ListenableThreadPoolExecutor;
import com.samsung.lib.s3o.internal.utils.ChinchillaClient;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * Values are copied once when the object is built and are never changed afterwards.
 */
public class S3OAuthConfiguration implements S3OConfiguration, Serializable {
    /**
     * These key strings are shared by toBundle and the Bundle constructor, so a Bundle only
     * converts back correctly if both keep using the same literals.
     */
    private static final String API_ENDPOINT = "apiEnpoint";
    private static final String AUTHENTICATOR_CLIENT_ID = "authenticatorClientId";
    private static final String DEBUG = "debug";
    private static final String REQUESTER_CLIENT_ID = "requesterClientId";
    private static final String REQUESTER_PACKAGE_NAME = "requesterPackageName";
    /**
     * Name of the private SharedPreferences file used by getCachedVersion and setCachedVersion.
     */
    private static final String SHARED_PREFERENCES = "com.samsung.lib.s3o.auth.cachedVersion";
    private final String mApiEndpoint;
    private final String mAuthenticatorClientId;
    private final boolean mDebug;
    private final String mRequesterClientId;
    private final String mRequesterPackageName;

    /**
     * Takes the client id and debug flag from the base configuration, but can take the endpoint
     * URL from the container.
     */
    private static class S3OTagManagerConfiguration implements S3OConfiguration {
        private final S3OConfiguration mBaseConfiguration;
        private final ContainerHolder mContainerHolder;
        private final boolean mHasOverride;

        /**
         * Both the container load and its blocking get() run on a pool thread, so the caller only
         * gets a future. Any failure in loading shows up when get is called on that future.
         */
        public static ListenableFuture<S3OConfiguration> from(final Context context) {
            return ListenableThreadPoolExecutor.getInstance().submit(new Callable<S3OConfiguration>() {
                public S3OConfiguration call() throws Exception {
                    return new S3OTagManagerConfiguration(context, ContainerLoader.getInstance().loadConfigurationHolder(context).get());
                }
            });
        }

        private S3OTagManagerConfiguration(Context context, ContainerHolder containerHolder) {
            this.mBaseConfiguration = S3O.getConfiguration(context);
            this.mContainerHolder = containerHolder;
            // The override is on when the s3o_endpoint_override string resource is not empty. It
            // is checked once here, when the object is built.
            boolean z = !TextUtils.isEmpty(context.getString(R.string.s3o_endpoint_override));
            this.mHasOverride = z;
        }

        public String getChinchillaUrl() {
            // With the override on, the base configuration's URL is used. Otherwise the value
            // comes from the container's "chinchilla_endpoint" key, read again on every call.
            return this.mHasOverride ? this.mBaseConfiguration.getChinchillaUrl() : this.mContainerHolder.getContainer().getString("chinchilla_endpoint");
        }

        public String getChinchillaClientId() {
            return this.mBaseConfiguration.getChinchillaClientId();
        }

        public boolean isDebug() {
            return this.mBaseConfiguration.isDebug();
        }
    }

    public static ListenableFuture<S3OConfiguration> loadTagManagerConfiguration(Context context) {
        return S3OTagManagerConfiguration.from(context);
    }

    /**
     * The requester values may be null. They come from the calling app, while the endpoint,
     * authenticator client id and debug flag are copied from baseConfig.
     */
    public S3OAuthConfiguration(S3OConfiguration baseConfig, @Nullable String requesterClientId, @Nullable String requesterPackageName) {
        this.mApiEndpoint = baseConfig.getChinchillaUrl();
        this.mAuthenticatorClientId = baseConfig.getChinchillaClientId();
        this.mRequesterClientId = requesterClientId;
        this.mRequesterPackageName = requesterPackageName;
        this.mDebug = baseConfig.isDebug();
    }

    /**
     * Keys missing from the bundle give null strings and false for debug.
     */
    public S3OAuthConfiguration(Bundle bundle) {
        this.mApiEndpoint = bundle.getString(API_ENDPOINT);
        this.mAuthenticatorClientId = bundle.getString(AUTHENTICATOR_CLIENT_ID);
        this.mRequesterClientId = bundle.getString(REQUESTER_CLIENT_ID);
        this.mRequesterPackageName = bundle.getString(REQUESTER_PACKAGE_NAME);
        this.mDebug = bundle.getBoolean(DEBUG);
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(API_ENDPOINT, this.mApiEndpoint);
        bundle.putString(AUTHENTICATOR_CLIENT_ID, this.mAuthenticatorClientId);
        bundle.putString(REQUESTER_CLIENT_ID, this.mRequesterClientId);
        bundle.putString(REQUESTER_PACKAGE_NAME, this.mRequesterPackageName);
        bundle.putBoolean(DEBUG, this.mDebug);
        return bundle;
    }

    public String getChinchillaUrl() {
        return this.mApiEndpoint;
    }

    public String getChinchillaClientId() {
        return this.mAuthenticatorClientId;
    }

    public String getRequesterClientId() {
        return this.mRequesterClientId;
    }

    public String getRequesterPackageName() {
        return this.mRequesterPackageName;
    }

    public boolean isDebug() {
        return this.mDebug;
    }

    public ChinchillaClient buildChinchillaClient() {
        // The client is built from this configuration together with the requester's client id,
        // which may be null.
        return ChinchillaClient.create(this, getRequesterClientId());
    }

    /**
     * Returns null when nothing has been stored for this user and package pair.
     */
    public static String getCachedVersion(Context context, String user, String packageName) {
        return context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(getCachedVersionKey(user, packageName), null);
    }

    public static void setCachedVersion(Context context, String user, String packageName, String version) {
        // apply() writes to disk in the background, so the new value can be read from the same
        // preferences at once even before it is on disk.
        context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString(getCachedVersionKey(user, packageName), version).apply();
    }

    /**
     * For example, user "alice" and package "com.example.app" give the key
     * "alice:com.example.app".
     */
    private static String getCachedVersionKey(String user, String packageName) {
        return user + ":" + packageName;
    }
}
