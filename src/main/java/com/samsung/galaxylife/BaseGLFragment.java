/*
 * Base for fragments that need the app configuration. A subclass calls initConfigurationLoader,
 * the loader manager builds a GLConfigurationLoader through the shared callbacks, and a successful
 * load is cached in mConfig, handed to onConfigurationLoaded and then used to launch the terms
 * flow under REQUEST_TERMS. Each resume and pause also opens or closes an analytics session and
 * uploads it, but only while the required permission is held, with getScreen naming the screen
 * that is tagged.
 */
package com.samsung.galaxylife;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.localytics.android.Localytics;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.loaders.GLConfigurationLoader;
import com.samsung.galaxylife.util.PermissionUtil;
import com.samsung.galaxylife.util.TermsHelper;

public abstract class BaseGLFragment extends Fragment implements Response.ErrorListener {

    private static final String TAG = "BaseGLFragment";
    protected final static int REQUEST_TERMS = 1;
    protected final static int REQUEST_FIRST_USER = 2;

    protected final static int RC_S3O_SAMSUNG = 101;

    /**
     * Null until the first successful load, and onResume passes it on as it is.
     */
    private GLConfiguration mConfig;

    private final GLConfigurationLoader.Callbacks mConfigCallbacks = new GLConfigurationLoader.Callbacks() {

        @Override
        public GLConfigurationLoader onCreateLoader(int id, Bundle args) {
            return new GLConfigurationLoader(getActivity(), args);
        }

        @Override
        public void onLoadSuccess(GLConfigurationLoader loader, GLConfiguration config) {
            // Cached before the subclass hook runs, so later onResume calls see the same
            // configuration.
            mConfig = config;
            onConfigurationLoaded(config);
            TermsHelper.startIntent(getActivity(), config, REQUEST_TERMS);
        }

        @Override
        public void onLoadError(GLConfigurationLoader loader, Exception e) {
            // Failures are only logged, so mConfig keeps its previous value and the subclass hook
            // is not called.
            Log.w(TAG, "Error loading configuration", e);
        }

    };

    protected void initConfigurationLoader(int id) {
        initConfigurationLoader(id, null);
    }

    protected void initConfigurationLoader(int id, Bundle args) {
        // initLoader reuses an existing loader with the same id, so repeated calls with one id do
        // not start a second load; the one-argument overload passes null args.
        getLoaderManager().initLoader(id, args, mConfigCallbacks);
    }

    public abstract void onConfigurationLoaded(GLConfiguration config);

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (PermissionUtil.isRequiredPermissionAvailable(getActivity())) {
            TermsHelper.startIntent(getActivity(), mConfig, REQUEST_TERMS);
            Localytics.openSession();
            Localytics.tagScreen(getScreen());
            Localytics.upload();
        }
    }

    @Override
    public void onPause() {
        if (PermissionUtil.isRequiredPermissionAvailable(getActivity())) {
            Localytics.closeSession();
            Localytics.upload();
        }
        super.onPause();
    }


    protected abstract String getScreen();

}
