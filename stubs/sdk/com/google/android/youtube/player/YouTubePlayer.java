// Stand-in for the YouTube Player API's player: remembers the video cued in it and plays nothing.
package com.google.android.youtube.player;

public class YouTubePlayer {

    private String mCuedVideoId;

    YouTubePlayer() {
    }

    public void cueVideo(String videoId) {
        mCuedVideoId = videoId;
    }

    public String getCuedVideoId() {
        return mCuedVideoId;
    }

    public interface Provider {

        void initialize(String developerKey, OnInitializedListener listener);
    }

    public interface OnInitializedListener {

        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
