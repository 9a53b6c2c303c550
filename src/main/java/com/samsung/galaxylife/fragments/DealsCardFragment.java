/*
 * Shows a card listing up to three of the user's redeemed privileges, each with a merchant name
 * and expiry text. The configuration loader runs first. Its success hides the card for anonymous
 * accounts and starts the deals loader with that configuration. The deals loader's success makes
 * the card clickable and fills the icons. A click logs an event and opens MyPrivileges with the
 * stored configuration.
 */
package com.samsung.galaxylife.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.galaxylife.MyPrivileges;
import com.samsung.galaxylife.R;
import com.samsung.galaxylife.api.ResourceList;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.fm.util.FontManager;
import com.samsung.galaxylife.loaders.GLConfigurationLoader;
import com.samsung.galaxylife.loaders.RequestLoader;
import com.samsung.galaxylife.loaders.ResourceListLoader;
import com.samsung.galaxylife.models.Deal;
import com.samsung.galaxylife.util.LocalyticsUtil;
import com.samsung.galaxylife.util.UtilsTime;

import java.util.List;

public class DealsCardFragment extends BaseSettingsCardFragment implements View.OnClickListener {
    private static final String TAG = "DealsCardFragment";
    private static final int LOADER_CONFIG = 1;
    private static final int LOADER_DEALS = 2;
    // Limited to three icons
    private static final int MAX_USER_DEALS = 3;

    private GLConfiguration mConfig;

    private View mContainer;
    /**
     * The three icon containers are filled in order. None is hidden here, so a container without a
     * deal keeps the visibility from its layout.
     */
    private ViewGroup mPrivOne;
    private ViewGroup mPrivTwo;
    private ViewGroup mPrivThree;

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        mContainer = v;
        mPrivOne = (ViewGroup) v.findViewById(R.id.privOne);
        mPrivTwo = (ViewGroup) v.findViewById(R.id.privTwo);
        mPrivThree = (ViewGroup) v.findViewById(R.id.privThree);

        getLoaderManager().initLoader(LOADER_CONFIG, null, new ConfigurationLoaderCallbacks());
    }

    @Override
    protected int getTitleRes() {
        return R.string.my_privileges;
    }

    @Override
    protected int getContentRes() {
        return R.layout.content_deals_card;
    }

    @Override
    protected void onCardClicked(CardView v) {
    }

    /**
     * Takes the deals in the order the list gives them, so only the first three of that order can
     * appear.
     */
    private void populateDealIcons(List<Deal> deals) {
        final ViewGroup[] dealIcons = { mPrivOne, mPrivTwo, mPrivThree };
        // Update visibility and contents
        int i = 0;
        for (Deal deal : deals) {
            // Stops once three deals are shown. With five deals, i reaches 3 after the third and
            // the loop breaks, leaving the last two unshown. With fewer than three, only the first
            // containers are filled.
            if (i > MAX_USER_DEALS - 1) {
                break;
            }
            showPrivilege(deal, dealIcons[i++]);
        }
    }

    private void showPrivilege(Deal deal, ViewGroup privContainer) {
        privContainer.setVisibility(View.VISIBLE);

        FontManager.setTypeface(privContainer, "fonts/Roboto-Light.ttf",
                R.id.merchantTextView,
                R.id.textExpiresTime
                );

        String displayName   = deal.getMerchant().getName();
        TextView merchantTextView =  (TextView) privContainer.findViewById(R.id.merchantTextView);
        merchantTextView.setText(displayName);

        UtilsTime.getEnglishDate(deal.getExpiration());
        // The expiry text is built with the activity context, so this must run while the fragment
        // is attached.
        String expiresIn = UtilsTime.expiresIn(getActivity() , deal.getExpiration());
        TextView textExpiresTime = (TextView) privContainer.findViewById(R.id.textExpiresTime);
        textExpiresTime.setText(expiresIn);
    }

    /**
     * Callbacks for loading the user's redeemed deals.
     */
    private final RequestLoader.Callbacks<ResourceList<Deal>> mDealsLoaderCallback =
            new RequestLoader.Callbacks<ResourceList<Deal>>() {
                @Override
                public RequestLoader<ResourceList<Deal>> onCreateLoader(int i, Bundle bundle) {
                    return new ResourceListLoader<>(getActivity(), bundle);
                }

                @Override
                public void onLoadSuccess(RequestLoader<ResourceList<Deal>> loader, ResourceList<Deal> result) {
                    // Replaces the base card listener, so clicks now reach onClick. Before the
                    // deals arrive, a click only reaches the empty onCardClicked.
                    mContainer.setOnClickListener(DealsCardFragment.this);
                    populateDealIcons(result.getItems());
                }

                @Override
                public void onLoadError(RequestLoader<ResourceList<Deal>> loader, Exception error) {
                    Log.d(TAG, "error loading deals", error);
                }
            };

    @Override
    public void onClick(View v) {
        // mConfig is set by now, because the listener is attached only after the deals loader
        // succeeds, and that loader is started only after the configuration arrives.
        LocalyticsUtil.trackRedemptionHistoryCardViewed();
        // Launch My Privileges activity.
        Intent intent = MyPrivileges.newIntent(getActivity(), mConfig);
        startActivity(intent);
    }

    private class ConfigurationLoaderCallbacks extends GLConfigurationLoader.Callbacks {
        @Override
        public GLConfigurationLoader onCreateLoader(int id, Bundle bundle) {
            return new GLConfigurationLoader(getActivity());
        }

        @Override
        public void onLoadSuccess(GLConfigurationLoader loader, GLConfiguration config) {
            mConfig = config;
            // Anonymous accounts get a hidden card, but the deals loader below is still started
            // for them.
            final int visibility = mConfig.getAccount().anonymous ? View.GONE : View.VISIBLE;
            mContainer.setVisibility(visibility);

            // Chained after the configuration because the deals request arguments carry it.
            // initLoader keeps an existing deals loader if the configuration result is delivered
            // again.
            getLoaderManager().initLoader(LOADER_DEALS,
                    ResourceListLoader.createArguments("/api/privileges/redeemed", Deal.FACTORY, config),
                    mDealsLoaderCallback);
        }

        @Override
        public void onLoadError(GLConfigurationLoader loader, Exception error) {
            Log.w(TAG, "Error loading configuration", error);
        }
    }
}
