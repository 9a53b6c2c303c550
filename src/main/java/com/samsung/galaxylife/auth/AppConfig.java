/*
 * Persists three authentication tokens under separate keys in one private SharedPreferences file,
 * and returns null for any token not yet stored. getInstance wraps a new AppConfig around the
 * application context's preferences on each call, so all instances read and write the same
 * storage. setAuthData copies all three tokens from an auth model in one call.
 */
package com.samsung.galaxylife.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.samsung.galaxylife.fm.datamodels.EPSAuthModel;

/**
 * Stores GalaxyLife's authentication tokens in shared preferences.
 */
public class AppConfig {

    private final SharedPreferences mPreferences ;

    AppConfig(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    public static AppConfig getInstance(Context context) {
        // Using the application context keeps no Activity reference; each call returns a new
        // wrapper over the same named file.
        return new AppConfig(context.getApplicationContext().getSharedPreferences("GalaxyLife", Context.MODE_PRIVATE));
    }

    public String getEpsToken() {
        return mPreferences.getString("epsToken", null);
    }

    public void setEpsToken(String token) {
        // apply() writes to disk asynchronously, but later reads through these preferences see the
        // new value at once.
        mPreferences.edit().putString("epsToken", token).apply();
    }

    public String getSessionToken() {
        return mPreferences.getString("sessionToken", null);
    }

    public void setSessionToken(String token) {
        mPreferences.edit().putString("sessionToken", token).apply();
    }

    public String getHashTag() {
        // Fixed value, never read from preferences.
        return "#galaxylife";
    }

    public String getAnonymousToken() {
        return mPreferences.getString("anonymousToken", null);
    }
    public void setAnonymousToken(String token) {
        mPreferences.edit().putString("anonymousToken", token).apply();
    }
    /**
     * Each token goes through its own edit and apply, so the three keys are stored by three
     * separate writes.
     */
    public void setAuthData(EPSAuthModel epsAuthModel){
        this.setEpsToken(epsAuthModel.getEpsToken());
        this.setSessionToken(epsAuthModel.getSessionToken());
        this.setAnonymousToken(epsAuthModel.getAnonToken());

    }
}
