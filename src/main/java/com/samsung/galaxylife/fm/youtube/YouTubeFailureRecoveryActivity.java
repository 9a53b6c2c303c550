/*
 * Acts as the player's initialisation listener and adds a retry path. A fixable failure opens the
 * library's error dialog under RECOVERY_REQUEST. When that flow returns to onActivityResult, the
 * subclass's provider is initialised again with the developer key. Subclasses supply the success
 * callback and the provider.
 */
package com.samsung.galaxylife.fm.youtube;

import android.content.Intent;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.samsung.galaxylife.R;

/**
 * YouTube player host that handles a failed player initialisation: an error the user can fix
 * gets the player's own dialog and, on return, a new attempt; any other error is shown briefly.
 */
public abstract class YouTubeFailureRecoveryActivity extends YouTubeBaseActivity
        implements YouTubePlayer.OnInitializedListener {

    /**
     * Tells the recovery result apart from other activity results.
     */
    private static final int RECOVERY_REQUEST = 1;

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
            YouTubeInitializationResult result) {
        if (result.isUserRecoverableError()) {
            result.getErrorDialog(this, RECOVERY_REQUEST).show();
        } else {
            // The result's text is placed into the youtube_player_error string.
            Toast.makeText(this, getString(R.string.youtube_player_error, result.toString()),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RECOVERY_REQUEST) {
            // Retries whatever the result code is, so a repeated failure comes back to
            // onInitializationFailure.
            getYouTubePlayerProvider().initialize(getString(R.string.google_developer_key), this);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** The player view that was initialised, so a recovered error can be retried on it. */
    protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();
}
