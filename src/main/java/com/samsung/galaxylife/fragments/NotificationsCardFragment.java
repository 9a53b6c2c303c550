/*
 * Shows the titles of up to three stored notifications on a card and opens the full notifications
 * list when tapped. Once the configuration loader delivers, the card's root view is hidden for
 * anonymous accounts, made clickable with this fragment as listener, and filled from
 * NotificationObject.readNotifications. populateNotifications maps notifications in order onto
 * three fixed slot views and hides the unused ones, and showNotification makes a slot visible and
 * sets its title. Taps are handled by onClick; onCardClicked does nothing.
 */
package com.samsung.galaxylife.fragments;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.galaxylife.MyNotifications;
import com.samsung.galaxylife.R;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.fm.datamodels.NotificationObject;
import com.samsung.galaxylife.fm.util.FontManager;
import com.samsung.galaxylife.loaders.GLConfigurationLoader;

/**
 * Card fragment that shows up to 3 stored user notifications. Clicking on the notifications card will drill into a
 * full list of user notification items.
 *
 * @see MyNotifications
 */

public class NotificationsCardFragment extends BaseSettingsCardFragment implements View.OnClickListener {
    private static final String TAG = "NotificationsCardFrag";
    private static final int LOADER_CONFIG = 1;
    private static final int MAX_USER_NOTIFICATIONS = 3;
    private View mContainer;
    private GLConfiguration mConfig;

    /**
     * The three slots are found by id in onViewCreated; their order in privGroups sets the display
     * order.
     */
    private ViewGroup mPrivOne;
    private ViewGroup mPrivTwo;
    private ViewGroup mPrivThree;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The whole fragment view is kept so the load callback can hide it and attach the click
        // listener.
        mContainer = view;
        mPrivOne = (ViewGroup) view.findViewById(R.id.privOne);
        mPrivTwo = (ViewGroup) view.findViewById(R.id.privTwo);
        mPrivThree = (ViewGroup) view.findViewById(R.id.privThree);

        LoaderManager manager = getLoaderManager();
        // No arguments are passed because the configuration loader is built from the context
        // alone.
        manager.initLoader(LOADER_CONFIG, null, new ConfigurationLoaderCallbacks());
    }

    @Override
    protected int getTitleRes() {
        return R.string.title_activity_notifications_list;
    }

    @Override
    protected int getContentRes() {
        return R.layout.content_notifications_card;
    }

    @Override
    protected void onCardClicked(@SuppressWarnings ("unused") CardView card) {
        // no-op
    }

    /**
     * Reached only after the configuration has loaded, since that is when this fragment becomes
     * the root view's listener.
     */
    @Override
    public void onClick(View v) {
        Context context = getActivity();
        Intent intent = MyNotifications.newIntent(context);
        startActivity(intent);
    }

    private void populateNotifications(NotificationObject[] notifications) {
        int count = 0;

        // Indexes 0 to 2 map to the first, second and third slot.
        ViewGroup[] privGroups = new ViewGroup[]{mPrivOne, mPrivTwo, mPrivThree};

        for (NotificationObject o : notifications) {
            // Stops after three, so the index into privGroups never goes past 2. Slots with no
            // notification are hidden below.
            if (count > MAX_USER_NOTIFICATIONS - 1) {
                break;
            }
            showNotification(o, privGroups[count++]);
        }
        // One notification leaves count at 1, so slots two and three are hidden; with none, all
        // three are hidden.
        for (int i = count; i < privGroups.length; i++) {
            privGroups[i].setVisibility(View.GONE);
        }
    }

    private void showNotification(NotificationObject o, ViewGroup viewGroup) {
        // Made visible again because an earlier call may have hidden this slot.
        viewGroup.setVisibility(View.VISIBLE);
        FontManager.setTypeface(viewGroup, "fonts/Roboto-Light.ttf", R.id.textViewTitle);
        TextView title = (TextView) viewGroup.findViewById(R.id.textViewTitle);
        title.setText(o.getTitle());
    }

    private class ConfigurationLoaderCallbacks extends GLConfigurationLoader.Callbacks {
        @Override
        public GLConfigurationLoader onCreateLoader(int id, Bundle args) {
            Context context = getActivity();
            return new GLConfigurationLoader(context);
        }

        @Override
        public void onLoadSuccess(GLConfigurationLoader loader, GLConfiguration config) {
            mConfig = config;

            // Anonymous accounts hide the whole card, though the slots are still filled below.
            int visibility = (mConfig.getAccount().anonymous) ? View.GONE : View.VISIBLE;
            mContainer.setVisibility(visibility);
            mContainer.setOnClickListener(NotificationsCardFragment.this);

            // Notifications are read again on each configuration delivery and fill the slots from
            // the first; with fewer than three, the later slots are hidden.
            NotificationObject[] notifications = NotificationObject.readNotifications(getActivity());
            populateNotifications(notifications);
        }

        @Override
        public void onLoadError(GLConfigurationLoader loader, Exception error) {
            // On failure the card keeps its layout defaults and gets no click listener.
            Log.w(TAG, "Error loading configuration", error);
        }
    }
}
