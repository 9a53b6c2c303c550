// Stand-in for the YouTube Player API's initialisation result: why a player could not be had.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    /** A player is only handed out for a developer key; the user cannot supply one. */
    INVALID_DEVELOPER_KEY;

    public boolean isUserRecoverableError() {
        return false;
    }

    /**
     * No app can fix an error of this stand-in, so the dialog only names the error and starts
     * nothing for the request code.
     */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage(name())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
