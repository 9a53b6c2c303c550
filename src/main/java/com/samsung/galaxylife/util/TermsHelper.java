/*
 * Opens the terms and conditions screen for a result, but only for a non-anonymous account that
 * has not yet accepted them; a null configuration or an anonymous account does nothing.
 */
package com.samsung.galaxylife.util;

import android.app.Activity;
import android.content.Intent;

import com.samsung.galaxylife.TermsAndConditionsActivity;
import com.samsung.galaxylife.config.GLConfiguration;

public class TermsHelper {

    /**
     * Being static synchronized, calls lock on the TermsHelper class and run one at a time.
     */
    public static synchronized void startIntent(Activity activity, GLConfiguration config, int requestCode) {
        if (config != null && !config.getAccount().anonymous) {
            boolean hasAccepted = TermsAndConditionsActivity.hasAccepted(activity);
            if (!hasAccepted) {
                Intent intent = TermsAndConditionsActivity.newInstance(activity, config);
                activity.startActivityForResult(intent, requestCode);
            }
        }
    }

}
