// Stand-in for the Facebook SDK's LoginManager. There is no Facebook login screen here: login
// succeeds with the token a caller gave (AccessToken.setCurrentAccessToken) and is cancelled
// without one.
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    private static LoginManager sInstance;

    private FacebookCallback<LoginResult> mCallback;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    /** Answers the registered callback on the main thread, after the caller's own call returns. */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        // The fragment and the permissions are ignored, so the current token is returned as set,
        // even if it lacks a requested permission.
        final FacebookCallback<LoginResult> callback = mCallback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                if (accessToken != null) {
                    callback.onSuccess(new LoginResult(accessToken));
                } else {
                    callback.onCancel();
                }
            }
        });
    }
}
