/*
 * Shows the user's redeemed privilege deals in a list. onCreate reads the configuration from the
 * launching intent, adds a header row, shows a progress bar and starts a loader for the
 * "/api/privileges/redeemed" resource. The loader callbacks then either fill the list and the
 * header count, or only hide the progress bar on error. newIntent builds the launching intent with
 * the configuration attached.
 */
package com.samsung.galaxylife;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.samsung.galaxylife.api.ResourceList;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.fm.Adapters.MyPrivilegesItemsAdapter;
import com.samsung.galaxylife.fm.util.FontManager;
import com.samsung.galaxylife.loaders.RequestLoader;
import com.samsung.galaxylife.loaders.ResourceListLoader;
import com.samsung.galaxylife.models.Deal;
import com.samsung.galaxylife.util.ActionBarUtil;

import java.util.List;

public class MyPrivileges extends Activity {

    /**
     * Loader id for the activity's LoaderManager; initLoader reuses a running loader with this id,
     * for example after a configuration change, instead of starting a second request.
     */
    private static final int LOADER_DEALS = 3;

    private static final String ARG_DEALS = "deals";
    private static final String ARG_CONFIG = "config";

    private GLConfiguration config;

    private ListView listView;
    private View header;
    private List<Deal> deals;
    private ProgressBar progressBar;


    /**
     * Only the configuration is attached here; the deals extra read in onCreate is not set by this
     * builder.
     */
    public static Intent newIntent(Context context, GLConfiguration configuration) {
        final Intent intent = new Intent(context, MyPrivileges.class);
        intent.putExtra(ARG_CONFIG, configuration);
        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_privileges);
        config = getIntent().getParcelableExtra(ARG_CONFIG);
        // With an intent from newIntent this extra is absent, so deals can be null until
        // onLoadSuccess replaces it with the loaded items.
        deals = getIntent().getParcelableArrayListExtra(ARG_DEALS);

        // Get reference to the progress bar, for us to toggle visibility
        progressBar = (ProgressBar) findViewById(R.id.emptyProgressBar);

        // Show the progressBar
        progressBar.setVisibility(View.VISIBLE);
        // The header is added here, before any adapter is set in onLoadSuccess; older platform
        // versions of ListView reject addHeaderView after setAdapter.
        header = getLayoutInflater().inflate(R.layout.my_privileges_list_header, null);
        FontManager.setTypeface(header, "fonts/Roboto-Light.ttf", R.id.disclaimerTextView, R.id.redemptionsTextView);
        listView = (ListView) findViewById(R.id.privilegesListView);
        listView.addHeaderView(header);
        new ActionBarUtil.ActionBarBuilder(this)
                .setTitle(R.string.my_privileges)
                .setArrow(R.drawable.btn_back)
                .setBackground(R.color.header_bg)
                .build();


        // createArguments packs the path, the Deal factory and the configuration into the Bundle
        // that onCreateLoader receives as args.
        getLoaderManager().initLoader(LOADER_DEALS, ResourceListLoader.createArguments("/api/privileges/redeemed", Deal.FACTORY, config), mDealsLoaderCallback);

    }


    private final RequestLoader.Callbacks<ResourceList<Deal>> mDealsLoaderCallback = new RequestLoader.Callbacks<ResourceList<Deal>>() {
        @Override
        public RequestLoader<ResourceList<Deal>> onCreateLoader(int id, Bundle args) {
            return new ResourceListLoader<Deal>(MyPrivileges.this,args,false);
        }

        @Override
        public void onLoadSuccess(RequestLoader<ResourceList<Deal>> loader, ResourceList<Deal> response) {
            deals = response.getItems();
            ((TextView) header.findViewById(R.id.redemptionsTextView)).setText(getString(R.string.my_privileges_past_redemption) + " (" + deals.size() + ")");
            listView.setAdapter(new MyPrivilegesItemsAdapter(MyPrivileges.this,deals));
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onLoadError(RequestLoader<ResourceList<Deal>> loader, Exception error) {
            // On error the list keeps no adapter and the header count is never set; only the
            // progress bar is hidden.
            Log.d("LocationStoreList", "error loading deals", error);
            progressBar.setVisibility(View.GONE);
        }
    };
}
