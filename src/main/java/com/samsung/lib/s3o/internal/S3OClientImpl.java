/*
 * Finds the app that registers the S3O account authenticator, checks the version in its manifest
 * metadata, and binds to its service. Progress is reported through Callbacks. The flow is connect,
 * then either fail or CONNECTING, then onServiceConnected to CONNECTED. A later drop goes back to
 * CONNECTING, and disconnect resets everything to DISCONNECTED. mBound pairs each bindService with
 * one unbindService. mStatus holds the current status and dispatches only real changes.
 */
package com.samsung.lib.s3o.internal;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.samsung.lib.s3o.S3OClient;
import com.samsung.lib.s3o.aidl.IS3OService;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Interop with the S3O service hosted by the authenticator app
 */
public class S3OClientImpl implements S3OClient, ServiceConnection {

    private static final String SERVICE_ACTION = "com.samsung.s3o.S3O_SERVICE";
    private static final String METADATA_VERSION = "com.samsung.s3o.version";
    /**
     * Lower bound for the integer version read from the authenticator's metadata. A package
     * without the metadata key reads as version 0, so it always fails this check.
     */
    private static final int MIN_SERVICE_VERSION = 20060000;

    @NonNull
    private final Context mContext;
    @NonNull
    private final PackageManager mPackageManager;
    @NonNull
    private final AccountManager mAccountManager;
    @NonNull
    private final Callbacks mCallbacks;

    @Nullable
    private IS3OService mServiceInterface = null;
    @Nullable
    private String mServicePackage = null;
    /**
     * True from the moment bindService is requested until unbindService runs. compareAndSet in
     * bind and unbind makes a repeated connect or disconnect a no-op for the binding itself.
     */
    private final AtomicBoolean mBound = new AtomicBoolean(false);
    /**
     * Starts DISCONNECTED. Writes go through setConnectionStatus so listeners hear only actual
     * transitions.
     */
    private final AtomicReference<ConnectionStatus> mStatus = new AtomicReference<>(ConnectionStatus.DISCONNECTED);

    public S3OClientImpl(@NonNull Context context,
                         @NonNull PackageManager packageManager,
                         @NonNull AccountManager accountManager,
                         @NonNull Callbacks callbacks) {
        mContext = context;
        mPackageManager = packageManager;
        mAccountManager = accountManager;
        mCallbacks = callbacks;
    }

    @Override
    public void connect() {
        // While bound, connect does nothing, even if the service has dropped and the status is
        // CONNECTING. Call disconnect first to run the lookup again.
        if (!mBound.get()) {
            // Find the S3O service app
            final String servicePackage = findAuthenticatorPackage();
            if (servicePackage == null) {
                fail(ConnectionFailure.NO_AUTHENTICATOR);
                return;
            }
            // Check S3O version
            final int serviceVersion = getS3OVersion(servicePackage);
            // Example: a package with version metadata equal to the minimum passes. A package with
            // no metadata gets 0 from getS3OVersion and fails with AUTHENTICATOR_UPDATE_REQUIRED.
            if (MIN_SERVICE_VERSION > serviceVersion) {
                fail(ConnectionFailure.AUTHENTICATOR_UPDATE_REQUIRED);
                return;
            }

            // Connect to the service app
            final Intent serviceIntent = new Intent(SERVICE_ACTION).setPackage(servicePackage);
            // Resolving the intent first confirms that the authenticator package exports a service
            // for the action. A null or empty list ends in SERVICE_UNAVAILABLE instead of a bind
            // attempt.
            final List<ResolveInfo> services = mPackageManager.queryIntentServices(serviceIntent, 0);
            if (services != null && services.size() != 0) {
                // Status moves to CONNECTING before binding, so listeners always see CONNECTING
                // ahead of the CONNECTED set in onServiceConnected.
                setConnectionStatus(ConnectionStatus.CONNECTING);
                bind(serviceIntent);
            } else {
                fail(ConnectionFailure.SERVICE_UNAVAILABLE);
            }
        }
    }

    @Override
    public void disconnect() {
        // unbind only calls unbindService when a bind is outstanding, so disconnect also works
        // before any connect. The DISCONNECTED change is dispatched only if the status was
        // something else.
        unbind();
        mServicePackage = null;
        mServiceInterface = null;
        setConnectionStatus(ConnectionStatus.DISCONNECTED);
    }

    private void fail(ConnectionFailure reason) {
        // Disconnecting first drops the status to DISCONNECTED, and dispatches that change if it
        // differs, before the failure listener receives the reason.
        disconnect();
        mCallbacks.dispatchConnectionFailed(reason);
    }

    private void bind(Intent serviceIntent) {
        if (mBound.compareAndSet(false, true)) {
            mContext.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbind() {
        if (mBound.compareAndSet(true, false)) {
            mContext.unbindService(this);
        }
    }

    @Override
    @NonNull
    public ConnectionStatus getConnectionStatus() {
        return mStatus.get();
    }

    private void setConnectionStatus(@NonNull ConnectionStatus status) {
        // getAndSet returns the previous value, and the listener fires only when it differs. For
        // example, a failure straight from DISCONNECTED dispatches no status change.
        if (status != mStatus.getAndSet(status)) {
            mCallbacks.dispatchConnectionStatusChanged(status);
        }
    }

    @Override
    @Nullable
    public IS3OService getServiceInterface() {
        return mServiceInterface;
    }

    @Override
    @Nullable
    public String getServicePackage() {
        return mServicePackage;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        final IS3OService iface = IS3OService.Stub.asInterface(service);
        final String pkg = name.getPackageName();

        // The fields are stored before the status change and callback, so listeners that query
        // getServiceInterface or getServicePackage already see the new values.
        mServiceInterface = iface;
        mServicePackage = pkg;
        setConnectionStatus(ConnectionStatus.CONNECTED);
        mCallbacks.dispatchConnected(iface, pkg);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The binding is kept (mBound stays true), so the system can reconnect and call
        // onServiceConnected again. Until then the status reads CONNECTING.
        setConnectionStatus(ConnectionStatus.CONNECTING);
        // These will be re-set in onServiceConnected if the app relaunches
        mServicePackage = null;
        mServiceInterface = null;
        mCallbacks.dispatchConnectionSuspended(name.getPackageName());
    }

    @Nullable
    private String findAuthenticatorPackage() {
        String servicePackage = null;
        // The first authenticator with the S3O account type wins. If none matches, the result is
        // null and connect fails with NO_AUTHENTICATOR.
        for (final AuthenticatorDescription auth : mAccountManager.getAuthenticatorTypes()) {
            if ("com.samsung.s3o".equals(auth.type)) {
                servicePackage = auth.packageName;
                break;
            }
        }
        return servicePackage;
    }

    private int getS3OVersion(String pkg) {
        Bundle metaData = null;
        try {
            final ApplicationInfo info = mPackageManager.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // Fall through
        }
        // A missing package, missing metadata bundle or missing key each yield 0.
        return (metaData != null && metaData.containsKey(METADATA_VERSION))
            ? metaData.getInt(METADATA_VERSION)
            : 0;
    }

    /**
     * Container for the callback and listener implementations
     */
    public static class Callbacks {
        @Nullable
        private final ConnectionCallbacks mConnectionCallbacks;
        @Nullable
        private final OnConnectionFailedListener mConnectionFailedListener;
        @Nullable
        private final OnConnectionStatusChangedListener mConnectionStatusChangedListener;

        public Callbacks(@Nullable ConnectionCallbacks connectionCallbacks,
                         @Nullable OnConnectionFailedListener connectionFailedListener,
                         @Nullable OnConnectionStatusChangedListener connectionStatusChangedListener) {
            mConnectionCallbacks = connectionCallbacks;
            mConnectionFailedListener = connectionFailedListener;
            mConnectionStatusChangedListener = connectionStatusChangedListener;
        }

        /**
         * Each dispatch method does nothing when its listener was passed as null.
         */
        void dispatchConnected(@NonNull IS3OService binder, @NonNull String servicePackage) {
            if (mConnectionCallbacks != null) {
                mConnectionCallbacks.onConnected(binder, servicePackage);
            }
        }

        void dispatchConnectionSuspended(@NonNull String servicePackage) {
            if (mConnectionCallbacks != null) {
                mConnectionCallbacks.onConnectionSuspended(servicePackage);
            }
        }

        void dispatchConnectionFailed(ConnectionFailure reason) {
            if (mConnectionFailedListener != null) {
                mConnectionFailedListener.onConnectionFailed(reason);
            }
        }

        void dispatchConnectionStatusChanged(ConnectionStatus status) {
            if (mConnectionStatusChangedListener != null) {
                mConnectionStatusChangedListener.onConnectionStatusChanged(status);
            }
        }
    }
}
