/*
 * Shows an about card whose summary, spelled-out download count, rating text and rating bar are
 * filled from a configuration loaded through the loader manager. onViewCreated binds the views and
 * starts the configuration loader. Its success callback stores the configuration, fills the views
 * and only then makes the card clickable. A click logs analytics events and opens AboutActivity
 * with the stored configuration.
 */
package com.samsung.galaxylife.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.samsung.galaxylife.AboutActivity;
import com.samsung.galaxylife.MainApplication;
import com.samsung.galaxylife.R;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.fm.util.FontManager;
import com.samsung.galaxylife.fm.util.GA;
import com.samsung.galaxylife.fm.util.UtilsNumberToEnglish;
import com.samsung.galaxylife.loaders.GLConfigurationLoader;
import com.samsung.galaxylife.util.LocalyticsUtil;

public class AboutCardFragment extends BaseSettingsCardFragment implements View.OnClickListener {
    private static final String TAG = "AboutCardFragment";
    private static final int    LOADER_CONFIG = 1;

    /**
     * Null until the configuration loader succeeds. onClick can rely on it because the click
     * listener is attached in the same callback that sets it.
     */
    private GLConfiguration mConfig;
    private View mContainer;

    private TextView  mSummaryTextView;
    private TextView  mDownloadTextView;
    private TextView  mRatingTextView;
    private RatingBar mRatingRatingBar;

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        mContainer = v;

        FontManager.setTypeface(v, "fonts/Roboto-Light.ttf",
                R.id.textViewSummary,
                R.id.txtRating,
                R.id.txtDownloads
        );

        mSummaryTextView    = (TextView)  v.findViewById(R.id.textViewSummary);
        mDownloadTextView   = (TextView)  v.findViewById(R.id.txtDownloads);
        mRatingTextView     = (TextView)  v.findViewById(R.id.txtRating);
        mRatingRatingBar    = (RatingBar) v.findViewById(R.id.ratingBar);
        // initLoader reuses an existing loader with this id, so a recreated view gets the already
        // loaded configuration delivered again instead of starting a new load.
        getLoaderManager().initLoader(LOADER_CONFIG, null, new ConfigurationLoaderCallbacks());
    }

    @Override
    protected int getTitleRes() {
        return R.string.aboutus;
    }

    @Override
    protected int getContentRes() {
        return R.layout.content_about_card;
    }

    @Override
    protected void onCardClicked(android.support.v7.widget.CardView v) {
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        MainApplication application = (MainApplication) getActivity().getApplication();
        Tracker gaTracker = application.getAppTracker();
        gaTracker.setScreenName("Profile Screen");
        GA.gaTrack(gaTracker, "About us");
        GA.gaTrackEvent(gaTracker, "View", "About Us", "", GA.NA, GA.TYPE.EVENT);
        LocalyticsUtil.trackAboutUsScreenViewed();
        Intent intent = AboutActivity.newIntent(getActivity(), mConfig);
        startActivity(intent);
    }

    private class ConfigurationLoaderCallbacks extends GLConfigurationLoader.Callbacks {
        @Override
        public GLConfigurationLoader onCreateLoader(int i, Bundle bundle) {
            return new GLConfigurationLoader(getActivity());
        }

        @Override
        public void onLoadSuccess(GLConfigurationLoader loader, GLConfiguration config) {
            mConfig = config;
            mSummaryTextView.setText(config.getSummaryText());
            String ConvertedDownloadCount = UtilsNumberToEnglish.convert(config.getDownloadCount());
            mDownloadTextView.setText(ConvertedDownloadCount);
            mRatingTextView.setText(config.getRating());
            // The rating text must parse as a float: for example "4.5" fills four and a half
            // stars. Text that does not parse makes Float.valueOf throw before the click listener
            // below is set.
            final Float rating = Float.valueOf(config.getRating());
            mRatingRatingBar.setRating(rating);
            // Setting the listener here replaces the base class listener that called
            // onCardClicked, so clicks work only after a successful load.
            mContainer.setOnClickListener(AboutCardFragment.this);
        }

        @Override
        public void onLoadError(GLConfigurationLoader loader, Exception error) {
            Log.w(TAG, "Error loading configuration", error);
        }
    }
}
