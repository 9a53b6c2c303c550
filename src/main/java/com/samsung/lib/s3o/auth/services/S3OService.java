/*
 * Exposes a bound IS3OService interface that lets callers list accounts of type "com.samsung.s3o"
 * and ask whether an account is anonymous. Each call first blocks until the whitelist validator
 * checks the calling uid. It throws SecurityException when that check returns false, fails or is
 * interrupted. The account manager and validator come from a ContextDependencyProvider, either
 * built from the service itself or passed to the package-private constructor.
 */
package com.samsung.lib.s3o.auth.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.samsung.lib.s3o.aidl.IS3OService;
import com.samsung.lib.s3o.auth.S3OAuthenticator;
import com.samsung.lib.s3o.auth.di.ContextDependencyProvider;
import com.samsung.lib.s3o.auth.utils.WhitelistValidator;

import java.util.concurrent.ExecutionException;

public class S3OService extends Service {
    private final ContextDependencyProvider mDependencyProvider;

    private S3OService.Binder mBinder;

    @SuppressWarnings("unused")
    public S3OService() {
        mDependencyProvider = new ContextDependencyProvider(this);
    }

    /**
     * Lets code in the same package supply its own dependency provider in place of one built from
     * this service.
     */
    S3OService(ContextDependencyProvider dependencyProvider) {
        mDependencyProvider = dependencyProvider;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The binder is created once per service instance, and every bind returns that same
        // instance.
        mBinder = new Binder(
                mDependencyProvider.provideAccountManager(),
                mDependencyProvider.provideWhitelistValidator()
        );
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private static class Binder extends IS3OService.Stub {

        private final AccountManager mAccountManager;
        private final WhitelistValidator mWhitelistValidator;

        Binder(AccountManager accountManager, WhitelistValidator whitelistValidator) {
            mAccountManager = accountManager;
            mWhitelistValidator = whitelistValidator;
        }

        @Override
        public Account[] getAccounts() throws RemoteException {
            blockingValidateCaller();
            return mAccountManager.getAccountsByType("com.samsung.s3o");
        }

        @Override
        public boolean isAnonymous(Account account) throws RemoteException {
            blockingValidateCaller();
            return S3OAuthenticator.isAnonymous(mAccountManager, account);
        }

        /**
         * A false result, an interruption or a validator failure all become SecurityException; for
         * a failure, the cause is unwrapped from the ExecutionException.
         */
        private void blockingValidateCaller() throws SecurityException {
            try {
                if (!mWhitelistValidator.validateCallingUid().get()) {
                    throw new SecurityException("Caller unauthorized");
                }
            } catch (InterruptedException e) {
                throw new SecurityException("Interrupted while validating caller", e);
            } catch (ExecutionException e) {
                throw new SecurityException("Error while validating caller", e.getCause());
            }
        }
    }
}
