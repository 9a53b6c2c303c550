/*
 * Resolves the device's current S3O account asynchronously. getCurrentAccountInfo builds an
 * AccountInfoFuture, which creates an S3OClient with itself as both connection and failure
 * listener and then connects. The callbacks complete the future: on connection it gets the first
 * account and its anonymous flag, and on a remote error or a failed connection it gets an
 * exception. Its done hook disconnects and releases the client however the future finishes.
 */
package com.samsung.galaxylife.s3o.http;

import android.accounts.Account;
import android.content.Context;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.samsung.lib.s3o.S3OClient;
import com.samsung.lib.s3o.aidl.IS3OService;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class S3OUtil {
    /**
     * Throws even when reached through reflection, so the class stays a holder of static methods
     * only.
     */
    private S3OUtil() {
        throw new AssertionError("no instances");
    }

    @NonNull
    public static Future<Pair<Account, Boolean>> getCurrentAccountInfo(Context context) {
        return AccountInfoFuture.create(context);
    }

    private static class AccountInfoFuture extends FutureTask<Pair<Account, Boolean>>
            implements S3OClient.ConnectionCallbacks, S3OClient.OnConnectionFailedListener {

        /**
         * The callable is only the argument the FutureTask constructor requires; the result comes
         * from set or setException in the callbacks below.
         */
        private static final Callable<Pair<Account, Boolean>> NOOP = new Callable<Pair<Account, Boolean>>() {
            @Override
            public Pair<Account, Boolean> call() throws Exception {
                return null;
            }
        };

        private S3OClient mClient;

        /**
         * connect is called only after the constructor has returned and mClient is assigned, so a
         * callback arriving at once still finds the client in place.
         */
        public static AccountInfoFuture create(Context context) {
            AccountInfoFuture future = new AccountInfoFuture(context);
            future.mClient.connect();
            return future;
        }

        private AccountInfoFuture(Context context) {
            super(NOOP);
            mClient = new S3OClient.Builder(context)
                    .setConnectionCallbacks(this)
                    .setOnConnectionFailedListener(this)
                    .build();
        }

        /**
         * FutureTask calls this once on completion, whether by result, exception or cancel, so the
         * client is disconnected exactly once; mClient is null afterwards.
         */
        @Override
        protected void done() {
            mClient.disconnect();
            mClient = null;
        }

        @Override
        public void onConnected(@NonNull IS3OService service, @NonNull String servicePackage) {
            try {
                Account[] accounts = service.getAccounts();
                // Only the first account is used; with no accounts the future yields a pair of two
                // nulls rather than failing, so callers must check both fields.
                if (accounts.length > 0) {
                    Account account = accounts[0];
                    boolean isAnonymous = service.isAnonymous(account);
                    set(new Pair<>(account, isAnonymous));
                } else {
                    set(new Pair<Account, Boolean>(null, null));
                }
            } catch (RemoteException e) {
                // Remote errors complete the future exceptionally; get then throws an
                // ExecutionException wrapping this RemoteException.
                setException(e);
            }
        }

        @Override
        public void onConnectionSuspended(@NonNull String servicePackage) {

        }

        @Override
        public void onConnectionFailed(S3OClient.ConnectionFailure cause) {
            setException(new IllegalStateException("Failed to connect to S3O service: " + cause));
        }
    }
}
