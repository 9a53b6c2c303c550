/*
 * Shows a card of interest icons and opens an interest editor when a signed-in user taps it. On
 * view creation it starts a configuration loader; on success that loader stores the configuration
 * and starts a list loader for "/api/interests", whose result is filtered and passed to
 * populateInterestIcons. Signed-in users see up to four interests they marked, plus a "+N" count
 * of the rest. Anonymous users, and signed-in users with none marked, see the first three items of
 * the list with the anonymous text. onResume and a successful editor result restart the interests
 * loader so the card shows edits.
 */
package com.samsung.galaxylife.fragments;

import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.galaxylife.R;
import com.samsung.galaxylife.api.ResourceList;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.fm.datamodels.Interest;
import com.samsung.galaxylife.fm.dialogs.InterestActivity;
import com.samsung.galaxylife.fm.util.FontManager;
import com.samsung.galaxylife.loaders.GLConfigurationLoader;
import com.samsung.galaxylife.loaders.RequestLoader;
import com.samsung.galaxylife.loaders.ResourceListLoader;
import com.samsung.galaxylife.util.LocalyticsUtil;
import com.samsung.lib.s3o.S3OAccountManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Card fragment that shows a list of the user's current {@link Interest}s. The list may be truncated if there
 * are more than 4 current interests.
 *
 * @see BaseSettingsCardFragment
 * @see Interest
 */
public class InterestsCardFragment extends BaseSettingsCardFragment {
    private static final String TAG = "InterestsCardFragment";
    private static final int LOADER_CONFIG = 1;
    private static final int LOADER_INTERESTS = 2;
    private static final int REQUEST_DIALOG = 1;
    /**
     * Cap on icons for a signed-in user with marked interests.
     */
    private static final int MAX_USER_INTERESTS = 4;
    /**
     * Cap used when falling back to the unfiltered list.
     */
    private static final int MAX_ANON_INTERESTS = 3;

    private Activity mActivity;
    private ViewGroup mContainer;
    private TextView mLoginTextView;
    private TextView mAnonTextView;
    private S3OAccountManager mAccountManager;
    /**
     * Cast from the hosting activity in onViewCreated, so the host must implement
     * AccountManagerCallback<Bundle> or a ClassCastException is thrown.
     */
    private AccountManagerCallback<Bundle> mCallback;
    private GLConfiguration mConfig;
    /**
     * The full, unfiltered list from the last load; it is what the editor receives on click.
     */
    private List<Interest> mInterests;

    private final RequestLoader.Callbacks<ResourceList<Interest>> mInterestsLoaderCallback =
            new RequestLoader.Callbacks<ResourceList<Interest>>() {
                @Override
                public RequestLoader<ResourceList<Interest>> onCreateLoader(int id, Bundle args) {
                    Context context = mActivity;
                    return new ResourceListLoader<Interest>(context, args);
                }

                @Override
                public void onLoadSuccess(RequestLoader<ResourceList<Interest>> loader,
                        ResourceList<Interest> response) {
                    // mInterests keeps the whole list while the local list gets only the shown
                    // items.
                    List<Interest> all = mInterests = response.getItems();
                    List<Interest> interests = null;
                    // count grows for every marked interest, not only the ones shown, so it ends
                    // as the total behind the "+N" label.
                    int count = 0;

                    if ( ! mConfig.getAccount().anonymous) {
                        interests = new ArrayList<Interest>();

                        for (Interest i : all) {
                            if (i.isInterested()) {
                                // The post-increment compares before adding: with six marked
                                // interests, the first four pass at counts 0 to 3 and count ends
                                // at 6.
                                if (count++ < MAX_USER_INTERESTS) {
                                    interests.add(i);
                                }
                            }
                        }
                    }

                    // Fallback for anonymous users, whose list stays null, and for signed-in users
                    // with nothing marked. A two-item list gives size 2; an empty list gives
                    // subList(0, 0), so no icons are shown.
                    if (null == interests || interests.isEmpty()) {
                        int size = Math.min(MAX_ANON_INTERESTS, all.size());
                        interests = all.subList(0, size);
                    }

                    // count stays 0 for anonymous users, which selects the anonymous text in
                    // populateInterestIcons.
                    populateInterestIcons(interests, count);
                }

                @Override
                public void onLoadError(RequestLoader<ResourceList<Interest>> loader, Exception error) {
                    // Errors are logged only when debug logging is on for the tag; the card keeps
                    // any icons it already had.
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "error loading interests", error);
                    }
                }
            };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mContainer = (ViewGroup) view.findViewById(R.id.container_interests);
        mLoginTextView = (TextView) mContainer.findViewById(R.id.text_login);
        mAnonTextView = (TextView) mContainer.findViewById(R.id.text_anon);
        FontManager.setTypeface(mContainer, "fonts/Roboto-Light.ttf", R.id.text_anon);
        mActivity = getActivity();
        mAccountManager = S3OAccountManager.get(mActivity);
        mCallback = (AccountManagerCallback<Bundle>) mActivity;

        LoaderManager manager = getLoaderManager();
        // The interests loader starts only from this loader's success, because its arguments are
        // built from the configuration.
        manager.initLoader(LOADER_CONFIG, new Bundle(), new ConfigurationLoaderCallbacks());
    }

    @Override
    protected int getTitleRes() {
        return R.string.my_interests;
    }

    @Override
    protected int getContentRes() {
        return R.layout.content_interests_card;
    }

    @Override
    protected void onCardClicked(CardView view) {
        // Both fields stay null until both loads succeed, so earlier taps do nothing.
        if (mConfig == null || mInterests == null) {
            return; // card not ready
        }

        if (mConfig.getAccount().anonymous) {
            // Anonymous users get a tracked event instead of the editor.
            LocalyticsUtil.trackSettingsPageUnauth("Interests");
        } else {
            Context context = mActivity;
            Intent intent = InterestActivity.newInstance(context, mInterests);
            // The editor's result comes back to onActivityResult with REQUEST_DIALOG.
            startActivityForResult(intent, REQUEST_DIALOG);
        }
    }

    private void populateInterestIcons(List<Interest> interests, int totalCount) {
        // add the icons; remove existing if necessary
        {
            // The layout puts the icons before the two text views, so every child except the last
            // two is an icon from the previous call: five children means the first three are
            // removed.
            int count = mContainer.getChildCount() - 2; // the last two children are the anon and login text views
            if (count > 0) {
                mContainer.removeViews(0, count);
            }

            LayoutInflater inflater = LayoutInflater.from(mActivity);
            count = 0;
            Picasso picasso = Picasso.with(mActivity);

            for (Interest i : interests) {
                ImageView view = (ImageView) inflater.inflate(
                        R.layout.content_interests_card_icon,
                        mContainer,
                        false);
                // Inserting at an increasing index keeps the icons in list order and ahead of the
                // two text views.
                mContainer.addView(view, count++);
                view.setContentDescription(i.getName());
                // Picasso loads the icon in the background and shows the placeholder until it
                // arrives.
                picasso.load(i.getIconPath())
                        .placeholder(R.drawable.interest_placeholder)
                        .into(view);
            }
        }

        // signed-in users with interests see how many are not shown; otherwise the anon text is shown
        {
            // totalCount is 0 for a signed-in user with nothing marked, who also got the fallback
            // list, so they see the anonymous text too.
            if (mConfig.getAccount().anonymous || totalCount == 0) {
                mAnonTextView.setVisibility(View.VISIBLE);
                mLoginTextView.setVisibility(View.GONE);
            } else {
                mAnonTextView.setVisibility(View.GONE);
                mLoginTextView.setVisibility(View.VISIBLE);
                int shown = interests.size();
                // With totalCount 6 and four icons shown the label reads "+2"; when all are shown
                // the label is cleared.
                if (shown < totalCount) {
                    mLoginTextView.setText("+" + (totalCount - shown));
                } else {
                    mLoginTextView.setText(null);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("TEST", "--- result");
        Log.d("TEST", "--- request code " + requestCode);
        Log.d("TEST", "--- result code " + resultCode);

        // Only a successful return from the editor reloads; every other result goes to the
        // superclass.
        if (REQUEST_DIALOG == requestCode && Activity.RESULT_OK == resultCode) {
            String path = "/api/interests";
            Bundle args = ResourceListLoader.createArguments(path, Interest.FACTORY, mConfig);
            LoaderManager manager = getLoaderManager();
            // restartLoader drops any existing loader with this id and loads again with fresh
            // arguments; initLoader would hand back the cached list.
            manager.restartLoader(LOADER_INTERESTS, args, mInterestsLoaderCallback);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // mConfig is null on the first resume before the configuration arrives, and the
        // configuration callback starts the load in that case; anonymous users are not reloaded
        // here.
        if (null != mConfig && !mConfig.getAccount().anonymous) {
            String path = "/api/interests";
            Bundle args = ResourceListLoader.createArguments(path, Interest.FACTORY, mConfig);
            LoaderManager manager = getLoaderManager();

            manager.restartLoader(LOADER_INTERESTS, args, mInterestsLoaderCallback);
        }
    }

    private class ConfigurationLoaderCallbacks extends GLConfigurationLoader.Callbacks {
        @Override
        public GLConfigurationLoader onCreateLoader(int id, Bundle args) {
            Context context = mActivity;
            return new GLConfigurationLoader(context);
        }

        @Override
        public void onLoadSuccess(GLConfigurationLoader loader, GLConfiguration config) {
            // Kept for the click handler, the display logic and later reloads.
            mConfig = config;

            String path = "/api/interests";
            Bundle args = ResourceListLoader.createArguments(path, Interest.FACTORY, config);
            LoaderManager manager = getLoaderManager();
            // initLoader, so a repeated configuration delivery reuses an existing interests loader
            // instead of fetching again.
            manager.initLoader(LOADER_INTERESTS, args, mInterestsLoaderCallback);
        }

        @Override
        public void onLoadError(GLConfigurationLoader loader, Exception error) {
            // If this fails the interests never load and mConfig stays null, so taps do nothing.
            Log.w(TAG, "Error loading configuration", error);
        }
    }
}
