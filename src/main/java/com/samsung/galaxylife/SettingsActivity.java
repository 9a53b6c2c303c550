/*
 * Inflates activity_settings on creation and names the screen by TAG through getScreen. Both
 * configuration callbacks, for a result and for an error, do nothing here.
 */
package com.samsung.galaxylife;

import android.os.Bundle;

import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.loaders.GLConfigurationLoader;

/**
 * Settings, opened from the home header's profile picture: holds the settings cards of
 * activity_settings. A BaseGLActivity, so the interests card finds its AccountManagerCallback here.
 */
public class SettingsActivity extends BaseGLActivity {

    /**
     * Also the screen name that getScreen hands to the base class.
     */
    private static final String TAG = "SettingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    }

    @Override
    protected void onConfigurationLoaded(GLConfiguration config) {
    }

    @Override
    protected void onConfigurationError(GLConfigurationLoader loader, Exception e) {
    }

    @Override
    protected String getScreen() {
        return TAG;
    }
}
