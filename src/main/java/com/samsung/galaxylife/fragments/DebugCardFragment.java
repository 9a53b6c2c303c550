/*
 * Builds a card listing configuration, account and app key values as label/value rows, for
 * debugging. onCreateView builds a CardView around a vertical LinearLayout and starts the
 * configuration loader. When the loader delivers a GLConfiguration, the callbacks clear the
 * container and append rows through addRow. addRow uses the inflater and container saved in
 * onCreateView, so rows can only be added once the view exists. A failed load leaves the list as
 * it was.
 */
package com.samsung.galaxylife.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.galaxylife.R;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.loaders.GLConfigurationLoader;
import com.samsung.lib.s3o.S3O;
import com.samsung.lib.s3o.S3OConfiguration;

import java.text.MessageFormat;

/**
 * Card fragment that contains a list of values for the debug card.
 */
public class DebugCardFragment extends Fragment {
    /**
     * Loader id for the configuration loader; ids belong to this fragment's own LoaderManager, so
     * other fragments can reuse the same value.
     */
    private static final int LOADER_CONFIG = 1;

    private LayoutInflater mInflater;
    /**
     * Holds the rows; it is created in onCreateView and emptied on each successful load.
     */
    private LinearLayout mContainer;

    public DebugCardFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // save a local copy; it's used in addRow()
        mInflater = inflater;
        Activity context = getActivity();
        // The card is built in code rather than inflated; the container argument is not used
        // because the framework attaches the returned view itself.
        CardView view = new CardView(context);

        mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        view.addView(mContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        LoaderManager manager = getLoaderManager();
        // initLoader reuses a loader with this id if one still exists, for example after a
        // configuration change, so a cached result may arrive without a new load.
        manager.initLoader(LOADER_CONFIG, null, new ConfigurationLoaderCallbacks());

        return view;
    }

    /**
     * Inflates the platform two-line list item, puts the label in the first text view and the
     * value in the second, and appends the row at the end, so rows show in call order. Passing
     * false to inflate gives the row the container's layout params without attaching it twice.
     */
    private void addRow(CharSequence label, CharSequence value) {
        LayoutInflater inflater = mInflater;
        ViewGroup container = mContainer;

        View row = inflater.inflate(android.R.layout.simple_list_item_2, container, false);
        TextView textView1 = (TextView) row.findViewById(android.R.id.text1);
        TextView textView2 = (TextView) row.findViewById(android.R.id.text2);
        textView1.setText(label);
        textView2.setText(value);
        container.addView(row);
    }

    private class ConfigurationLoaderCallbacks extends GLConfigurationLoader.Callbacks {
        @Override
        public GLConfigurationLoader onCreateLoader(int id, Bundle args) {
            Context context = getActivity();

            return new GLConfigurationLoader(context);
        }

        @Override
        public void onLoadSuccess(GLConfigurationLoader loader, GLConfiguration config) {
            Context context = getActivity();
            S3OConfiguration s3oConfig = S3O.getConfiguration(context);

            // Clearing first keeps a repeated delivery from the loader from appending a second
            // copy of every row.
            mContainer.removeAllViews();
            addRow("Package Name", "com.samsung.galaxylife");
            addRow("Version", "6.0.42");
            addRow("Account", config.getAccount().accountName);
            addRow("Anonymous?", config.getAccount().anonymous ? "yes" : "no");
            addRow("Auth Token", config.getAccount().authToken);
            // String.valueOf turns the id into text whatever its type, giving "null" for a null
            // object.
            addRow("Device id", String.valueOf(config.getDeviceId()));
            addRow("Puma endpoint", config.getApiEndpoint());

            addRow("S3O version", "2.6.4-1-alpha");
            addRow("S3O endpoint", s3oConfig.getChinchillaUrl());

            addRow("Google Developer Key", getString(R.string.google_developer_key));
            addRow("Google Analytics Tracking ID", getString(R.string.ga_trackingId));
            addRow("Localytics", getString(R.string.LOCALYTICS_APP_KEY));
            addRow("Appboy GCM Sender ID", getString(R.string.com_appboy_push_gcm_sender_id));
            addRow("Appboy Api Key", getString(R.string.com_appboy_api_key));
            addRow("Facebook App ID", getString(R.string.facebook_app_id));

            addRow("Country", config.getCountry());
            addRow("State", config.getState());
            addRow("State code", config.getStateCode());

            // The location row appears only when the configuration has a location; otherwise the
            // list ends at the state code.
            Location location = config.getLocation();
            if (null != location) {
                // MessageFormat uses the locale's number format, which keeps three fraction
                // digits: latitude 37.56789 and longitude -122.1 give "geo:37.568,-122.1" in an
                // English locale.
                addRow("Location", MessageFormat.format("geo:{0},{1}", location.getLatitude(),
                        location.getLongitude()));
            }
        }

        /**
         * Errors are ignored, so the card keeps its earlier rows, or stays empty on the first
         * load.
         */
        @Override
        public void onLoadError(GLConfigurationLoader loader, Exception error) {
        }
    }
}
