/*
 * Declares the contract of a client that binds to the authenticator's IS3OService, along with the
 * listeners and the builder that creates it. The interface exposes connect and disconnect, the
 * current ConnectionStatus and, through nullable getters, the bound service and its package.
 * Builder stores three optional listeners, packs them into S3OClientImpl.Callbacks and returns a
 * new S3OClientImpl. That client is given the context's PackageManager and AccountManager.
 */
package com.samsung.lib.s3o;

import android.accounts.AccountManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.samsung.lib.s3o.aidl.IS3OService;
import com.samsung.lib.s3o.internal.S3OClientImpl;

public interface S3OClient {
    void connect();
    void disconnect();

    @NonNull ConnectionStatus getConnectionStatus();

    /**
     * Both getters are declared nullable, so callers must check for null before using the service
     * or its package name.
     */
    @Nullable IS3OService getServiceInterface();
    @Nullable String getServicePackage();

    interface ConnectionCallbacks {
        void onConnected(@NonNull IS3OService service, @NonNull String servicePackage);
        void onConnectionSuspended(@NonNull String servicePackage);
    }

    enum ConnectionStatus {
        DISCONNECTED,
        CONNECTING,
        CONNECTED;
    }

    interface OnConnectionStatusChangedListener {
        void onConnectionStatusChanged(ConnectionStatus newStatus);
    }

    enum ConnectionFailure {
        NO_AUTHENTICATOR,
        AUTHENTICATOR_UPDATE_REQUIRED,
        SERVICE_UNAVAILABLE
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionFailure reason);
    }

    class Builder {
        private final Context mContext;

        /**
         * All three listeners are optional and stay null if their setters are never called.
         */
        private ConnectionCallbacks mConnectionCallbacks;
        private OnConnectionFailedListener mConnectionFailedListener;
        private OnConnectionStatusChangedListener mConnectionStatusChangedListener;

        public Builder(@NonNull Context context) {
            mContext = context;
        }

        @NonNull
        public Builder setConnectionCallbacks(@Nullable ConnectionCallbacks callbacks) {
            mConnectionCallbacks = callbacks;
            return this;
        }

        @NonNull
        public Builder setOnConnectionFailedListener(@Nullable OnConnectionFailedListener failedListener) {
            mConnectionFailedListener = failedListener;
            return this;
        }

        @NonNull
        public Builder setOnConnectionStatusChangedListener(@Nullable OnConnectionStatusChangedListener statusChangedListener) {
            mConnectionStatusChangedListener = statusChangedListener;
            return this;
        }

        @NonNull
        public S3OClient build() {
            // Any unset listener goes into the callbacks holder as null. Each build call creates a
            // new client that shares the same listener instances.
            S3OClientImpl.Callbacks callbacks = new S3OClientImpl.Callbacks(
                    mConnectionCallbacks,
                    mConnectionFailedListener,
                    mConnectionStatusChangedListener
            );
            // The client gets the builder's context as given, not its application context.
            return new S3OClientImpl(mContext, mContext.getPackageManager(), AccountManager.get(mContext), callbacks);
        }
    }
}
