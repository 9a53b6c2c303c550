/*
 * Subclasses call initConfigurationLoader, and mConfigCallbacks stores the loaded configuration,
 * hands it to onConfigurationLoaded and then starts the terms screen; a load failure is logged and
 * forwarded to onConfigurationError. The stored configuration is reused in onResume, where the
 * terms check runs again. The end-of-life receiver is registered only between onResume and
 * onPause. mErrorDialog holds at most one dialog, replaced on each broadcast and dismissed on
 * destroy.
 */
package com.samsung.galaxylife;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.localytics.android.Localytics;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.config.GLConfigurationHolder;
import com.samsung.galaxylife.fm.util.Appboy.AppboyUtil;
import com.samsung.galaxylife.fm.util.PrefUtils;
import com.samsung.galaxylife.fm.util.UtilsActions;
import com.samsung.galaxylife.loaders.GLConfigurationLoader;
import com.samsung.galaxylife.util.ErrorResponseUtil;
import com.samsung.galaxylife.util.LocalyticsUtil;
import com.samsung.galaxylife.util.PermissionUtil;
import com.samsung.galaxylife.util.TermsHelper;

import java.io.IOException;

/**
 * Activity twin of BaseGLFragment: loads the app configuration through a loader, shows the terms
 * screen once it arrives and opens or closes an analytics session around resume and pause. It is
 * also the sign-in callback of its screens, takes the result of the S3O Samsung sign-in and sends
 * the user to the store when the server says this version has reached its end of life.
 */
public abstract class BaseGLActivity extends AppCompatActivity
        implements AccountManagerCallback<Bundle>, Response.ErrorListener {

    private static final String TAG = "BaseGLActivity";
    /**
     * Request code given to TermsHelper for the terms screen; onActivityResult here does not
     * handle it and passes it on to super.
     */
    private static final int REQUEST_TERMS = 1;

    /** Request code under which S3OSamsungActivity is launched, as in BaseGLFragment. */
    private static final int RC_S3O_SAMSUNG = BaseGLFragment.RC_S3O_SAMSUNG;

    /** Local broadcast sent by EndOfLifeInterceptor. */
    private static final String ACTION_OPEN_PLAY_STORE = "open-play-store";

    /**
     * Null until the loader succeeds; onResume passes it to TermsHelper even while it is still
     * null.
     */
    private GLConfiguration mConfig;

    private AlertDialog mErrorDialog;

    /**
     * Created once with the activity, so every loader init delivers to the same callbacks object.
     */
    private final GLConfigurationLoader.Callbacks mConfigCallbacks = new GLConfigurationLoader.Callbacks() {

        @Override
        public GLConfigurationLoader onCreateLoader(int id, Bundle args) {
            // args come from initConfigurationLoader and are null when its one-argument form was
            // used.
            return new GLConfigurationLoader(BaseGLActivity.this, args);
        }

        @Override
        public void onLoadSuccess(GLConfigurationLoader loader, GLConfiguration config) {
            // Stored before the subclass hook runs, so any later onResume sees this configuration.
            mConfig = config;
            onConfigurationLoaded(config);
            // Runs after onConfigurationLoaded, as in BaseGLFragment.
            TermsHelper.startIntent(BaseGLActivity.this, config, REQUEST_TERMS);
        }

        @Override
        public void onLoadError(GLConfigurationLoader loader, Exception e) {
            Log.w(TAG, "Error loading configuration", e);
            onConfigurationError(loader, e);
        }

    };

    private final BroadcastReceiver mEndOfLifeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Tells the user why the screen goes; forceUpdate opens the store and finishes.
            hideErrorDialog();
            // Not cancelable, so the user cannot dismiss the message before forceUpdate acts.
            mErrorDialog = new AlertDialog.Builder(BaseGLActivity.this)
                    .setMessage(R.string.s3o_msg_update_app)
                    .setCancelable(false)
                    .show();
            UtilsActions.forceUpdate(BaseGLActivity.this);
        }
    };

    protected void initConfigurationLoader(int id) {
        initConfigurationLoader(id, null);
    }

    protected void initConfigurationLoader(int id, Bundle args) {
        // initLoader reuses an existing loader with this id, so a second call, such as after
        // recreation, reconnects to that loader instead of starting a new load.
        getLoaderManager().initLoader(id, args, mConfigCallbacks);
    }

    protected abstract void onConfigurationLoaded(GLConfiguration config);

    protected abstract void onConfigurationError(GLConfigurationLoader loader, Exception e);

    protected abstract String getScreen();

    protected void hideErrorDialog() {
        // The null check makes every call after the first do nothing until a new dialog is shown.
        if (mErrorDialog != null) {
            mErrorDialog.dismiss();
            mErrorDialog = null;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Volley errors from requests that use this activity as their error listener are shown
        // through ErrorResponseUtil.
        ErrorResponseUtil.showError(this, error);
    }

    /**
     * Result of the S3O sign-in started with this activity as the callback: the sign-in is
     * recorded and the configuration reloaded for the new account.
     */
    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        try {
            // The bundle itself is not used; getResult only confirms that the sign-in finished,
            // and throws when it was cancelled or failed.
            future.getResult();
            PrefUtils.setPrefOpsLoggedIn(this, true);
            GLConfigurationHolder.getInstance(this).forceRefresh(this);
        } catch (OperationCanceledException | IOException | AuthenticatorException e) {
            Log.w(TAG, "Sign-in not completed", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_S3O_SAMSUNG) {
            if (resultCode == RESULT_OK) {
                PrefUtils.setPrefOpsS3OLoggedIn(this, true);
                LocalyticsUtil.trackS3OSamsungMigratedUser(this);
                AppboyUtil.trackS3OSamsungMigratedUser(this);
            } else {
                LocalyticsUtil.trackS3OSamsungCanceledUser(this);
                AppboyUtil.trackS3OSamsungCanceledUser(this);
            }
        } else {
            // Other request codes, REQUEST_TERMS included, go to the superclass, which passes them
            // on to fragments.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered after super.onResume and removed before super.onPause, so the end-of-life
        // dialog only appears over a screen in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mEndOfLifeReceiver,
                new IntentFilter(ACTION_OPEN_PLAY_STORE));
        // Terms check and analytics session both depend on the required permissions; onPause tests
        // the same condition, so session opens and closes are paired while it does not change.
        if (PermissionUtil.isRequiredPermissionAvailable(this)) {
            TermsHelper.startIntent(this, mConfig, REQUEST_TERMS);
            Localytics.openSession();
            Localytics.tagScreen(getScreen());
            Localytics.upload();
        }
    }

    @Override
    protected void onPause() {
        if (PermissionUtil.isRequiredPermissionAvailable(this)) {
            Localytics.closeSession();
            Localytics.upload();
        }
        // Unregistered on every pause, whatever the permission state, matching the unconditional
        // registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mEndOfLifeReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so that no dialog stays attached to the window of a destroyed activity.
        hideErrorDialog();
        super.onDestroy();
    }

}
