/*
 * Bound service that hands the AccountManager the binder of one S3O authenticator per service
 * instance.
 */
package com.samsung.lib.s3o.auth.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.samsung.lib.s3o.auth.S3OAuthenticator;

/**
 * The account authenticator of type com.samsung.s3o, bound by the platform's AccountManager. Its
 * name is the same in every S3O package, which is how the other packages enable or disable it.
 */
public class AuthenticatorService extends Service {

    private S3OAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once in onCreate, which runs before any onBind, so every bind gets the same
        // binder.
        mAuthenticator = S3OAuthenticator.create(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
