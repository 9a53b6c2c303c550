/*
 * Shows the home screen's deal list, with five tabs: recommended, latest, trending, nearby and
 * saved, chosen from an animated drop-down header. A tab click builds a State subclass whose
 * update sets the header title, adjusts the header views through maybeShowStateHeaders and
 * restarts the shared items loader. The loader gets the tab's path plus an optional state_code
 * query. When the configuration arrives, the items, roadblocks and region loaders start. Location
 * updates and region results re-run maybeShowStateHeaders, which chooses between the deal list, a
 * browse-by-states list and the empty views. On the nearby tab the loaded deals also feed a map
 * header with one pin per deal, and a deal can be liked by only one request at a time, guarded by
 * mLikedFlag.
 */
package com.samsung.galaxylife.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.samsung.galaxylife.BaseGLFragment;
import com.samsung.galaxylife.DealActivity;
import com.samsung.galaxylife.NewHomeActivity;
import com.samsung.galaxylife.R;
import com.samsung.galaxylife.adapters.StatesAdapter;
import com.samsung.galaxylife.api.ResourceList;
import com.samsung.galaxylife.api.likes.LikesRequest;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.config.GLConfigurationHolder;
import com.samsung.galaxylife.fm.Adapters.PrivilegesItemsAdapter;
import com.samsung.galaxylife.fm.datamodels.Region;
import com.samsung.galaxylife.fm.interfaces.FragmentCommunicator;
import com.samsung.galaxylife.fm.util.FontManager;
import com.samsung.galaxylife.fm.util.UtilsLocation;
import com.samsung.galaxylife.loaders.RequestLoader;
import com.samsung.galaxylife.loaders.ResourceListLoader;
import com.samsung.galaxylife.models.Deal;
import com.samsung.galaxylife.models.Roadblock;
import com.samsung.galaxylife.models.Store;
import com.samsung.galaxylife.util.LocalyticsUtil;
import com.samsung.galaxylife.util.LocationUtil;
import com.samsung.galaxylife.util.RequestUtil;
import com.samsung.galaxylife.util.RoadblockUtil;
import com.samsung.galaxylife.util.StoppableListView;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the scroll listener for both lists and the click listener for the drop-down rows. It is
 * also the Volley listener for like requests, the adapter callback for deal taps and likes, and
 * the map-ready callback for the nearby map header.
 */
public class DealsFragment extends BaseGLFragment
        implements AbsListView.OnScrollListener, FragmentCommunicator, View.OnClickListener, Response.Listener<JSONObject>, Response.ErrorListener, PrivilegesItemsAdapter.Callback, OnMapReadyCallback {
    /**
     * Key for the one flag saved in onSaveInstanceState. The header, footer and like flags mirror
     * the old views and requests, so they are not saved.
     */
    private static final String STATE_LOADING = "mLoaded";
    /**
     * Endpoint paths are relative, and getStateParam appends a state query when a state has been
     * chosen. For example, a chosen region with code X turns PATH_RECOMMENDED into
     * api/privileges/recommended?state_code=X.
     */
    private static final String PATH_RECOMMENDED = "api/privileges/recommended";
    private static final String PATH_LATEST = "api/privileges/latest";
    private static final String PATH_TRENDING = "api/privileges/trending";
    private static final String PATH_NEARBY = "api/privileges/nearby";
    /**
     * Region info is requested without the state parameter, and its items fill the states adapter.
     */
    private static final String PATH_REGION_INFO = "api/settings/region_info";
    private static final String PATH_ROADBLOCKS = "api/roadblocks";

    /**
     * Endpoint of the saved tab, which the Saved state loads through the same items loader as the
     * other tabs.
     */
    private static final String PATH_LIKED = "api/privileges/liked";

    private static final String TAG = "DealsFragment";

    /**
     * Loader ids for the LoaderManager. loadPrivileges restarts LOADER_ITEMS, so the tabs share one
     * items loader. LOADER_INTERESTS is not used in this class.
     */
    private static final int LOADER_CONFIG = 1;
    private static final int LOADER_ITEMS = 2;
    private static final int LOADER_ROADBLOCKS = 3;
    private static final int LOADER_REGIONS = 5;
    private static final int LOADER_INTERESTS = 4;


    /**
     * True while the drop-down sort header is open. toggleHeader flips it only when no header
     * animation is running.
     */
    public boolean mHeaderExpanded;
    public LinearLayout mExpandedHeaderLayout;
    /**
     * The deal list. Its headers (padding, roadblock, map and nearby hint) are added and removed
     * as the tab, location and regions change.
     */
    public StoppableListView mListView;

    /**
     * Set when a header animation starts and cleared in that animation's end listener, so
     * toggleHeader ignores taps during an animation.
     */
    private boolean isAnimating;

    private TextView mSortText;
    private PrivilegesItemsAdapter mPrivilegesItemsAdapter;
    private RoadblocksLoaderCallbacks mRoadblocksLoaderCallbacks;
    private ItemsLoaderCallbacks mItemsLoaderCallbacks;
    private RegionsLoaderCallbacks mRegionsLoaderCallbacks;

    private LinearLayout mRecommendedLayout;
    private LinearLayout mLatestLayout;
    private LinearLayout mTrendingLayout;
    private LinearLayout mNearbyLayout;
    private LinearLayout mSavedLayout;
    private TextView mRecommendedDropDownButton;
    /**
     * Host activity, cast in onAttach. The fragment registers itself there as the deals
     * communicator and clears that link in onDetach.
     */
    private NewHomeActivity mHomeActivity;

    /**
     * Null until onConfigurationLoaded. updateLocation, hasStateHeader and the items load result
     * check it before using it.
     */
    private GLConfiguration mConfig;
    /**
     * Source of roadblock views, built when roadblocks load. It is null while roadblocks are being
     * (re)loaded, which makes showNextRoadblock do nothing.
     */
    private RoadblockUtil mRoadblock;

    /**
     * Roadblock view currently added as a deal-list header, or null. The Saved and Nearby states
     * clear it.
     */
    private View mCurrentRoadblock = null;
    /**
     * Last fix accepted by updateLocation. Null means no location, which drives the nearby tab and
     * state-header choices.
     */
    private Location mLocation = null;
    private StatesAdapter mStatesAdapter;
    private View mEmptySavedView;
    private View mEmptyNearbyView;
    private View mEmptyView;
    private ListView mStatesListView;
    private View mBrowseByStates;

    /**
     * Header of the states list that opens the system location settings when tapped.
     */
    private View mTurnOnLocationsTextView;
    /**
     * Tracks whether mTurnOnLocationsForPrivilegesNearYou is a header of mListView, so adding and
     * removing it stay paired and it is never added twice.
     */
    private boolean mShowingYourStateTextView = false;
    private View mTurnOnLocationsForPrivilegesNearYou;
    /**
     * True while a like request is in flight. onLike drops further likes until onResponse or
     * onErrorResponse resets it.
     */
    private boolean mLikedFlag = false;
    private boolean mShowingBrowseByStates = false;

    /**
     * Invisible view used as the first header of the states list.
     */
    private View mStatePadding;

    /**
     * Hidden, non-selectable first header of the deal list.
     */
    private View mPadding;
    private TextView mNearbyTabTextView;
    private TextView mCheckoutStateTextView;
    /**
     * Set once the first non-null location has forced a configuration refresh. It is saved so that
     * a recreated fragment restoring true skips that refresh.
     */
    private boolean mLoaded = false;
    /**
     * Tracks whether mTurnOnLocationsTextView is attached as a header of the states list.
     */
    private boolean mShowingStateHeaders = false;
    /**
     * Tracks whether the mEmptyView footer, shown while items load, is attached to mListView.
     */
    private boolean mShowingEmpty = false;

    /**
     * The three loader callback objects are built here, before onCreateView. They therefore exist
     * whenever onConfigurationLoaded, loadPrivileges or loadRoadblocks starts a loader.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHeaderExpanded = false;
        mItemsLoaderCallbacks = new ItemsLoaderCallbacks();
        mRoadblocksLoaderCallbacks = new RoadblocksLoaderCallbacks();
        mRegionsLoaderCallbacks = new RegionsLoaderCallbacks();
    }

    /**
     * Restores only mLoaded when recreated from a bundle. The header and like flags keep the values
     * set for the new views, which do not carry the old headers or in-flight requests.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            mLoaded = savedInstanceState.getBoolean(STATE_LOADING, false);
        }
    }

    /**
     * The bundle is forwarded to the MapView as well, which gets its lifecycle calls from this
     * fragment, before mLoaded is stored.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mapView.onSaveInstanceState(outState);
        outState.putBoolean(STATE_LOADING, mLoaded);
    }

    /**
     * Handles the result of the deal screen started by onClick(Deal) with request code 99. On the
     * saved tab the tab is redrawn, which reloads the liked deals, whatever the result. On other
     * tabs, a result whose Message extra equals REDEEMED removes the tapped deal from dealList and
     * gives the shorter list to the adapter, so the redeemed deal disappears without a reload.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mCurrentState instanceof Saved) {
            mCurrentState.draw();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 99 && data != null && data.getStringExtra("Message") != null && data.getStringExtra("Message").equals("REDEEMED")) {

                if (selectedDeal != null) {
                    dealList.remove(selectedDeal);
                    mPrivilegesItemsAdapter.updateItems(dealList);
                }


            }
        }
    }

    /**
     * Takes a new location fix. The first non-null fix forces a configuration refresh, unless one
     * was already done. With a configuration present, a fix whose latitude and longitude equal the
     * stored ones is ignored. Otherwise the new fix (which may be null and then clears the stored
     * one) replaces mLocation, drops any chosen state, re-evaluates the headers and redraws the
     * nearby tab. The method is synchronized, so two calls can't interleave the compare and the
     * assignment.
     */
    public synchronized void updateLocation(@Nullable Location location) {

        if (mLocation == null && location != null && !mLoaded) {
            mLoaded = true;

            GLConfigurationHolder.getInstance(getActivity()).forceRefresh(getActivity());
        }
        // Nothing happens when both the old and new locations are null, or before the
        // configuration arrives. In the second case onConfigurationLoaded later replays
        // UtilsLocation.currentLocation.
        if (mConfig != null && (mLocation != null || location != null)) {

            Log.d(TAG, "Location: " + location);
            if (mLocation != null && location != null) {
                // Double.compare returns 0 only for equal values, for example 51.5 against 51.5.
                // Both latitude and longitude must match for the update to be skipped.
                boolean sameLat = Double.compare(mLocation.getLatitude(), location.getLatitude()) == 0;
                boolean sameLong = Double.compare(mLocation.getLongitude(), location.getLongitude()) == 0;
                if (sameLat && sameLong) return;
            }

            mLocation = location;
            // A location replaces any manually chosen state, so getStateParam stops adding
            // state_code to later requests.
            UtilsLocation.chosenState = null;
            UtilsLocation.currentLocation = location;

            Log.d(TAG, "At nearby: "+isNearbyScreen());
            maybeShowStateHeaders();

            // Only the nearby tab reloads on a location change. The other tabs keep their current
            // items.
            if (isNearbyScreen()) {
                mCurrentState.draw();
                Location curLoc = mLocation;

                if (curLoc != null) {
                    LocalyticsUtil.trackNearByUserLocation(curLoc);
                }
            }

        }
    }

    /**
     * Runs with the loaded configuration. It gives the account to the adapter and starts the items
     * (recommended path), roadblocks and regions loaders. initLoader reuses an existing loader
     * with the same id instead of starting a new request.
     */
    public void onConfigurationLoaded(final GLConfiguration config) {
        mConfig = config;
        mPrivilegesItemsAdapter.setAccount(config.getAccount());
        getLoaderManager().initLoader(LOADER_ITEMS,
                ResourceListLoader.createArguments(PATH_RECOMMENDED+getStateParam(), Deal.FACTORY, mConfig),
                mItemsLoaderCallbacks);
        getLoaderManager().initLoader(LOADER_ROADBLOCKS,
                ResourceListLoader.createArguments(PATH_ROADBLOCKS+getStateParam(), Roadblock.FACTORY, mConfig),
                mRoadblocksLoaderCallbacks);
        getLoaderManager().initLoader(LOADER_REGIONS,
                ResourceListLoader.createArguments(PATH_REGION_INFO, Region.FACTORY, mConfig),
                mRegionsLoaderCallbacks);
        // A fix that came before the configuration was not drawn; it is used now.
        updateLocation(UtilsLocation.currentLocation);
    }

    /**
     * Returns the static chosen state from UtilsLocation, or null when none has been chosen.
     */
    private Region getChosenState() {
        return hasChosenState() ? UtilsLocation.chosenState : null;
    }

    /**
     * Builds the query suffix for endpoints. It is empty when no state is chosen, and for example
     * ?state_code=CA for a chosen region whose code is CA.
     */
    private String getStateParam() {
        String stateCode =  "";
        if(hasChosenState()) {
            stateCode =  "?state_code=" + getChosenState().getCode();
        }
        return stateCode;
    }

    /**
     * State name from the configuration. A null value makes hasStateHeader report no header.
     */
    private String getStateHeader() {
        return mConfig.getState();
    }

    /**
     * Registers this fragment as the activity's deals communicator. The cast requires the host to
     * be a NewHomeActivity and throws ClassCastException otherwise.
     */
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        mHomeActivity = (NewHomeActivity) activity;
        mHomeActivity.dealsFragmentCommunicator = this;
    }

    /**
     * Inflates the list layout and builds all the detached header views up front. It then wires
     * the drop-down rows and the settings links, and attaches the adapters and scroll listeners.
     * It gives the expanded header a one-pixel height below the pager, so it starts closed. The
     * configuration loader is started last.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_screen_list_layout, container, false);

        mTurnOnLocationsTextView=inflater.inflate(R.layout.header_turn_on_locations, null);
        mBrowseByStates = inflater.inflate(R.layout.header_browse_by_states, null);

        mStatesListView = (ListView) view.findViewById(R.id.listView_state);
        // The invisible padding view becomes the first header of the states list, ahead of the
        // settings-link header added by showStatesHeader.
        mStatePadding = new LinearLayout(getActivity());
        mStatePadding.setVisibility(View.INVISIBLE);
        mStatesListView.addHeaderView(mStatePadding);

        showStatesHeader();



        mPadding = new LinearLayout(getActivity());
        mPadding.setVisibility(View.GONE);

        // The map header is inflated once and later added to or removed from mListView as the
        // nearby list changes. mapView and the touch overlay live inside it.
        mHeaderView = inflater.inflate(R.layout.header_map, null);

        mapTransparentView = mHeaderView.findViewById(R.id.transparent_view);

        mapView = (MapView) mHeaderView.findViewById(R.id.mapview);
        mListView = (StoppableListView) view.findViewById(R.id.listview);
        mListView.addHeaderView(mPadding, null, false);

        // Maps from a map marker to its store's location id, and from that id to the store.
        // drawMap rebuilds them, and the marker click listener reads and re-keys them.
        storeMarkerMap = new HashMap<Marker, Long>();
        nearestStoreMap = new HashMap<Long, Store>();
        // The MapView needs its lifecycle forwarded. This onCreate pairs with the forwards in
        // onResume, onPause, onDestroy and onSaveInstanceState.
        mapView.onCreate(savedInstanceState);

        mRecommendedDropDownButton = (TextView) view.findViewById(R.id.filter_dropdown_button);
        mRecommendedDropDownButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                toggleHeader();
            }
        });

        mExpandedHeaderLayout = (LinearLayout) view.findViewById(R.id.header_viewpager_expanded);

        FontManager.setTypeface(mExpandedHeaderLayout, "fonts/Roboto-Light.ttf",
                R.id.txtPrivilegesNearestVertical,
                R.id.txtPrivilegesSavedVertical,
                R.id.txtPrivilegesTrendingVertical,
                R.id.txtPrivilegesRecommendedVertical,
                R.id.txtPrivilegesLatestVertical,
                R.id.sortby_title
        );

        FontManager.setTypeface(view, "fonts/Roboto-Medium.ttf", R.id.filter_dropdown_button);
        mSortText = (TextView) mExpandedHeaderLayout.findViewById(R.id.sortby_title);
        mRecommendedLayout = (LinearLayout) mExpandedHeaderLayout.findViewById(R.id.recommended_row);
        mLatestLayout = (LinearLayout) mExpandedHeaderLayout.findViewById(R.id.latest_row);
        mTrendingLayout = (LinearLayout) mExpandedHeaderLayout.findViewById(R.id.trending_row);
        mNearbyLayout = (LinearLayout) mExpandedHeaderLayout.findViewById(R.id.nearby_row);
        mSavedLayout = (LinearLayout) mExpandedHeaderLayout.findViewById(R.id.saved_row);

        // All five tab rows route to onClick(View), which closes the header first and then
        // switches tab by view id.
        mExpandedHeaderLayout.findViewById(R.id.txtPrivilegesRecommendedVertical).setOnClickListener(this);
        mExpandedHeaderLayout.findViewById(R.id.txtPrivilegesLatestVertical).setOnClickListener(this);
        mExpandedHeaderLayout.findViewById(R.id.txtPrivilegesTrendingVertical).setOnClickListener(this);
        mExpandedHeaderLayout.findViewById(R.id.txtPrivilegesNearestVertical).setOnClickListener(this);
        mExpandedHeaderLayout.findViewById(R.id.txtPrivilegesSavedVertical).setOnClickListener(this);

        mNearbyTabTextView = (TextView)mExpandedHeaderLayout.findViewById(R.id.txtPrivilegesNearestVertical);

        // A second inflation of the turn-on-locations layout, used as a deal-list header. Tapping
        // it switches to the nearby tab through onClick(int), without toggling the header.
        mTurnOnLocationsForPrivilegesNearYou = inflater.inflate(R.layout.header_turn_on_locations, null);
        mTurnOnLocationsForPrivilegesNearYou.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DealsFragment.this.onClick(R.id.txtPrivilegesNearestVertical);
            }
        });
        mEmptyView = inflater.inflate(R.layout.empty_view, null);
        // Text in the hint header that shows the state name or the default text.
        // setNearbyExpandText and setNearbyExpandTextToDefault set it.
        mCheckoutStateTextView = (TextView)mTurnOnLocationsForPrivilegesNearYou.findViewById(R.id.checkout_state_textview);
        mStatesAdapter = new StatesAdapter(this);

        // Must run after mStatesAdapter exists, because hasStates reads its count. The default
        // Recommended state sends this call down the non-nearby branch.
        maybeShowStateHeaders();

        mStatesListView.setAdapter(mStatesAdapter);
        mStatesListView.setVisibility(View.GONE);

        mEmptySavedView = view.findViewById(R.id.emptySavedView);
        mEmptyNearbyView = view.findViewById(R.id.emptyNearbyView);

        // Opens the system location settings. If no activity can handle the intent, the failure is
        // only logged.
        View.OnClickListener settingsCallback = new View.OnClickListener() {
            public void onClick(View v) {
                Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                try {
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "Failed to start locations", e);
                }
            }
        };
        mTurnOnLocationsTextView.setOnClickListener(settingsCallback);
        mEmptyNearbyView.setOnClickListener(settingsCallback);

        // The adapter must exist before the configuration loader starts, because
        // onConfigurationLoaded calls setAccount on it.
        mPrivilegesItemsAdapter = new PrivilegesItemsAdapter(mHomeActivity, this);
        mListView.setAdapter(mPrivilegesItemsAdapter);

        mStatesListView.setOnScrollListener(this);
        mListView.setOnScrollListener(this);

        // The expanded header starts one pixel tall below the pager. animateExpandHeader grows it,
        // and animateContractHeader shrinks it back to one pixel.
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        p.addRule(RelativeLayout.BELOW, R.id.header_viewpager);

        mExpandedHeaderLayout.setLayoutParams(p);

        initConfigurationLoader(LOADER_CONFIG);
        return view;
    }

    private void setHeaderText(int resId) {
        mRecommendedDropDownButton.setText(resId);
    }

    /**
     * Reloads the roadblocks and switches to the recommended tab. Both requests carry state_code
     * through getStateParam if a state is chosen.
     */
    public void onStateSelected() {
        loadRoadblocks();
        onClick(R.id.txtPrivilegesRecommendedVertical);
    }

    /**
     * Opens the deal screen with the adapter's full deal list and remembers the tapped deal, so
     * that a REDEEMED result can remove it.
     */
    public void onClick(Deal deal) {
        Intent intent = DealActivity.newIntent(mHomeActivity, deal, mPrivilegesItemsAdapter.getDeals());
        selectedDeal = deal;
        startActivityForResult(intent, 99);
    }

    /**
     * Sends a like request for the deal with the given HTTP method. While a request is pending,
     * further calls are dropped. Clearing the queue's cache right after queueing means earlier
     * cached responses in that queue are not reused.
     */
    public void onLike(Deal deal, int method) {
        if(!mLikedFlag) {
            mLikedFlag = true;
            RequestQueue requestQueue = RequestUtil.getRequestQueue(getActivity());
            requestQueue.add(new LikesRequest(method, mConfig, deal.getId(), "privilege", this, this));
            requestQueue.getCache().clear();
        }
    }

    /**
     * Last loaded deals. drawMap reads them, and onActivityResult removes redeemed deals from
     * them.
     */
    private List<Deal> dealList;
    private BitmapDescriptor mapPinActive;
    private BitmapDescriptor mapPinInactive;
    /**
     * The active pin bitmap is kept so drawMap can use its height as camera padding.
     */
    private Bitmap mapPinActiveBitmap;
    private HashMap<Marker, Long> storeMarkerMap;
    private HashMap<Long, Store> nearestStoreMap;
    /**
     * Created in drawMap and bound to the calling thread's looper. It runs hideInfoRunnable three
     * seconds after a marker tap.
     */
    private Handler hideInfoHandler;
    private Deal selectedDeal;
    private View mapTransparentView;
    private View mHeaderView;
    private MapView mapView;
    /**
     * Set in onMapReady. drawMap returns early while it is null.
     */
    private GoogleMap googleMap;
    /**
     * Marker currently drawn with the active pin. The click listener redraws it as inactive when
     * another marker is tapped.
     */
    private Marker selectedMarker;

    /**
     * Handles a tab row click by closing the header and then switching tab by the row's id.
     */
    public void onClick(View view) {
        toggleHeader();
        onClick(view.getId());
    }

    /**
     * Switches tab: hides both empty views and the states list, records the analytics event, and
     * replaces mCurrentState with a new State for the id. The new state's update then reloads. Any
     * id without a case, including the trending row, falls to Trending.
     */
    private void onClick(int resId) {
        this.mEmptyNearbyView.setVisibility(View.GONE);
        this.mEmptySavedView.setVisibility(View.GONE);

        showDealsHideStates();

        switch (resId) {
            case R.id.txtPrivilegesRecommendedVertical:
                LocalyticsUtil.trackRecommendedTab();
                this.mCurrentState = new Recommended();
                break;
            case R.id.txtPrivilegesLatestVertical:
                LocalyticsUtil.trackLatestTab();
                this.mCurrentState = new Latest();
                break;
            case R.id.txtPrivilegesNearestVertical: {
                LocalyticsUtil.trackNearbyTab();
                this.mCurrentState = new Nearby();
                Location curLoc = this.mLocation;

                if (curLoc != null) {
                    LocalyticsUtil.trackNearByUserLocation(this.mLocation);
                }
            }
            break;
            case R.id.txtPrivilegesSavedVertical:
                LocalyticsUtil.trackSavedTab();
                this.mCurrentState = new Saved();
                break;
            default:
                LocalyticsUtil.trackTrendingTab();
                this.mCurrentState = new Trending();
        }
        this.mCurrentState.update();
    }

    private void showDealsHideStates() {
        mListView.setVisibility(View.VISIBLE);
        mStatesListView.setVisibility(View.GONE);
    }

    /**
     * Adds the nearby hint header to the deal list at most once. The flag prevents duplicate
     * headers.
     */
    private void showListHeader() {
        if(!mShowingYourStateTextView) {
            mShowingYourStateTextView=true;
            mListView.addHeaderView(mTurnOnLocationsForPrivilegesNearYou, null, false);
        }
    }

    /**
     * Formats the nearby row as the tab text followed by the state in parentheses. For example,
     * tab text T and state Texas give "T (Texas)". The hint header shows the state name alone.
     */
    private void setNearbyExpandText(String stateName) {
        mNearbyTabTextView.setText(MessageFormat.format("{0} ({1})",getString(R.string.nearby_tab),stateName));
        mCheckoutStateTextView.setText(stateName);
    }

    private void setNearbyExpandTextToDefault(){
        mNearbyTabTextView.setText(R.string.nearby_tab);
        mCheckoutStateTextView.setText(R.string.checkout_privileges_state);
    }

    /**
     * Removes the hint header only if it was added, keeping mShowingYourStateTextView accurate.
     */
    private void removeListHeader() {
        if(mShowingYourStateTextView) {
            mShowingYourStateTextView = false;
            mListView.removeHeaderView(mTurnOnLocationsForPrivilegesNearYou);
        }
    }

    /**
     * Adds the settings-link header to the states list at most once.
     */
    private void showStatesHeader() {
        if(!mShowingStateHeaders) {
            mShowingStateHeaders = true;
            mStatesListView.addHeaderView(mTurnOnLocationsTextView, null, false);
        }
    }

    private void removeStatesHeader() {
        if(mShowingStateHeaders) {
            mShowingStateHeaders = false;
            mStatesListView.removeHeaderView(mTurnOnLocationsTextView);
        }
    }

    private boolean hasLocation() {
        return mLocation != null;
    }

    /**
     * True only when a configuration exists and it names a state.
     */
    private boolean hasStateHeader() {
        return mConfig!=null && getStateHeader()!=null;
    }

    /**
     * Requires a count above one, so an adapter holding a single item counts as having no states.
     */
    private boolean hasStates() {
        return mStatesAdapter.getCount() > 1;
    }

    private boolean hasChosenState() {
        return UtilsLocation.chosenState != null;
    }

    private void showStates() {
        mListView.setVisibility(View.GONE);
        mStatesListView.setVisibility(View.VISIBLE);
    }

    /**
     * Removes the map header and clears the deals before showing the nearby empty view, so no
     * stale items appear with it.
     */
    private void showEmptyNearby() {
        mListView.removeHeaderView(mHeaderView);
        mPrivilegesItemsAdapter.clearItems();
        mEmptyNearbyView.setVisibility(View.VISIBLE);
        mEmptySavedView.setVisibility(View.GONE);
    }

    private void showEmptySaved() {
        mEmptyNearbyView.setVisibility(View.GONE);
        mEmptySavedView.setVisibility(View.VISIBLE);
    }

    /**
     * Decides the header layout; it runs after tab changes, location changes and region loads. It
     * first sets the nearby row text to the configured state name when both a location and a state
     * name exist. On the saved and nearby tabs, that pair hides the state headers and shows the
     * deal list. Without the pair, the states list gets its headers, the hint header is shown on
     * nearby when states exist, and it is removed on saved.
     */
    private void maybeShowStateHeaders() {
        boolean hasLocationAndStateHeaders = hasLocation()&&hasStateHeader();

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "location: " + mLocation);
        }

        // set text for state view
        if(hasLocationAndStateHeaders) {
            String headerText = getStateHeader();
            setNearbyExpandText(headerText);
        } else {
            setNearbyExpandTextToDefault();
        }


        if(isSavedScreen() || isNearbyScreen()) {
            if(hasLocationAndStateHeaders) {
                removeStatesHeader();
                removeBrowseByStates();
                removeListHeader();
                showDealsHideStates();
            } else {
                showStatesHeader();
                showBrowseByStates();

                if(isNearbyScreen() && hasStates()) {
                    showListHeader();
                }

                if(isSavedScreen()) {
                    removeListHeader();
                }
            }
        } else {
            // On the other tabs, a chosen state comes first: the hint header shows that state's
            // name, whatever regions or location exist.
            if(hasChosenState()) {
                showListHeader();
                setNearbyExpandText(getChosenState().getName());
            } else if(hasStates()) {
                // The roadblock header is removed and re-added after the hint header, so the
                // roadblock follows it in header order and is not attached twice.
                removeRoadblockHeader();
                showListHeader();
                showRoadblockHeader();
            } else if(hasLocation()) {
                // With only a location, an open header is closed unless the hint header is
                // showing. Headers are otherwise left as they are.
                if(mHeaderExpanded && !mShowingYourStateTextView) {
                    toggleHeader();
                }
            } else {
                removeListHeader();
            }
        }
    }

    /**
     * Resets the empty views and the map header, then shows an empty view only when the adapter
     * has no deals. On the saved tab that is the saved empty view. On nearby without a location it
     * is the states list when states exist, and the nearby empty view otherwise. Nearby with a
     * location and no deals shows nothing extra.
     */
    private void showEmptyViews() {
        hideEmptyViews();
        if(!hasDeals()) {
            if(isSavedScreen()) {
                showEmptySaved();
            } else if(isNearbyScreen()) {
                if(!hasLocation()) {
                    if(hasStates()) {
                        showStates();
                    } else {
                        showEmptyNearby();
                    }
                }
            }
        }
    }

    private boolean hasDeals() {
        return !mPrivilegesItemsAdapter.isEmpty();
    }

    private boolean isSavedScreen() {
        return mCurrentState instanceof Saved;
    }

    private boolean isNearbyScreen() {
        return mCurrentState instanceof Nearby;
    }

    @Override
    protected String getScreen() {
        return TAG;
    }

    /**
     * Resumes the map and rotates to the next roadblock each time the fragment returns to the
     * foreground.
     */
    public void onResume() {
        super.onResume();
        mapView.onResume();
        showNextRoadblock();
    }

    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * Clears the activity's reference to this fragment before dropping the activity reference.
     */
    public void onDetach() {
        mHomeActivity.dealsFragmentCommunicator = null;
        mHomeActivity = null;
        super.onDetach();
    }

    /**
     * Any scroll state other than 0 (idle) closes an open header. The event is then passed on to
     * the StoppableListView.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != 0) {
            if (mHeaderExpanded)
                toggleHeader();
        }

        mListView.onScrollStateChanged(view, scrollState);
    }

    /**
     * Both lists report here, and every scroll event, including those from the states list, is
     * forwarded to mListView.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mStatesListView.getVisibility()==View.VISIBLE) {
            // do nothing
        }
        mListView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    /**
     * Part of FragmentCommunicator. This fragment does nothing with the position.
     */
    public void sendItemPositionToFragment(int position) {
    }

    /**
     * A like request failed. The base handling runs, then likes are allowed again.
     */
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        mLikedFlag = false;
    }

    /**
     * A like request succeeded. The body is ignored, and likes are allowed again.
     */
    public void onResponse(JSONObject response) {
        mLikedFlag = false;
    }

    /**
     * Restarts the shared items loader with the endpoint plus the state parameter and the current
     * location, or null. restartLoader replaces any load running for that id, so the most recently
     * chosen tab's results are the ones delivered.
     */
    private void loadPrivileges(String endpoint) {
        Log.d(TAG, endpoint);
        Location location=null;
        if (mLocation != null) {
            location = mLocation;
        }
        getLoaderManager().restartLoader(LOADER_ITEMS,
                ResourceListLoader.createArguments(endpoint+getStateParam(), Deal.FACTORY, mConfig, location),
                mItemsLoaderCallbacks);
    }

    /**
     * Restarts the roadblock loader. Its onCreateLoader nulls mRoadblock until new roadblocks
     * arrive.
     */
    private void loadRoadblocks() {
        getLoaderManager().restartLoader(LOADER_ROADBLOCKS,
                ResourceListLoader.createArguments(PATH_ROADBLOCKS+getStateParam(), Roadblock.FACTORY, mConfig),
                mRoadblocksLoaderCallbacks);
    }

    /**
     * Adds the loading footer at most once, tracked by mShowingEmpty.
     */
    private void showProgress() {
        if(!mShowingEmpty) {
            mShowingEmpty = true;
            mListView.addFooterView(mEmptyView);
        }
    }

    /**
     * Called on both success and error of the items load, so the footer never outlives a request.
     */
    private void hideProgress() {
        mShowingEmpty = false;
        mListView.removeFooterView(mEmptyView);
    }

    /**
     * Opens or closes the drop-down. Closing plays the contract animation, restores the empty
     * views and re-adds the map header on nearby when deals and markers exist. Opening removes the
     * roadblock and browse headers, animates open, and re-adds the state, roadblock and browse
     * headers in that order while hiding the empty views. Taps during an animation are ignored.
     */
    public void toggleHeader() {
        if (!isAnimating) {

            if (mHeaderExpanded) {
                contractHeader();
                showEmptyViews();
                if (isNearbyScreen() && hasDeals() && !storeMarkerMap.isEmpty()) {
                    mListView.addHeaderView(mHeaderView, null, false);
                }
            } else {
                // Removing first and re-adding after expandHeader keeps the roadblock header,
                // which has no guard flag, from being added twice.
                removeRoadblockHeader();
                removeBrowseByStates();
                expandHeader();
                showStatesHeader();
                showRoadblockHeader();
                showBrowseByStates();
                hideEmptyViews();
            }

            mHeaderExpanded = !mHeaderExpanded;
        }
    }

    /**
     * Rows slide up bottom-first, 75 ms apart. Saved starts at once and the sort title last at 375
     * ms, the reverse of expandHeader's top-first order.
     */
    private void contractHeader() {
        animateContractHeader();
        startUpAnimationWithDelay(mSortText, 375);
        startUpAnimationWithDelay(mRecommendedLayout, 300);
        startUpAnimationWithDelay(mLatestLayout, 225);
        startUpAnimationWithDelay(mTrendingLayout, 150);
        startUpAnimationWithDelay(mNearbyLayout, 75);
        startUpAnimationWithDelay(mSavedLayout, 0);
    }

    private void expandHeader() {
        animateExpandHeader();
        startDropAnimationWithDelay(mSortText, 0);
        startDropAnimationWithDelay(mRecommendedLayout, 75);
        startDropAnimationWithDelay(mLatestLayout, 150);
        startDropAnimationWithDelay(mTrendingLayout, 225);
        startDropAnimationWithDelay(mNearbyLayout, 300);
        startDropAnimationWithDelay(mSavedLayout, 375);
    }

    /**
     * Loads a new animation for each view so each view can carry its own start offset.
     */
    private void startDropAnimationWithDelay(View view, int delay) {
        Animation animationDrop = AnimationUtils.loadAnimation(getActivity(), R.anim.listitem_down);
        animationDrop.setStartOffset(delay);
        view.startAnimation(animationDrop);
    }

    private void startUpAnimationWithDelay(View mView, int delay) {
        Animation animationUp = AnimationUtils.loadAnimation(getActivity(), R.anim.listitem_header_up);
        animationUp.setStartOffset(delay);
        mView.startAnimation(animationUp);
    }

    /**
     * Besides hiding both empty views, this also detaches the map header.
     */
    private void hideEmptyViews() {
        mEmptySavedView.setVisibility(View.GONE);
        mEmptyNearbyView.setVisibility(View.GONE);
        mListView.removeHeaderView(mHeaderView);
    }

    /**
     * Only recommended, latest and trending show roadblocks. The current roadblock header is
     * swapped for the next view from mRoadblock.
     */
    private void showNextRoadblock() {
        if(mRoadblock != null && !isSavedScreen() && !isNearbyScreen()) {
            removeRoadblockHeader();
            mCurrentRoadblock = mRoadblock.getNext();
            showRoadblockHeader();
        }
    }

    /**
     * No flag guards this add, so every caller removes the current roadblock before calling it.
     */
    private void showRoadblockHeader() {
        if(mCurrentRoadblock != null) {
            mListView.addHeaderView(mCurrentRoadblock, null, false);
        }
    }

    private void removeRoadblockHeader() {
        if(mCurrentRoadblock != null) {
            mListView.removeHeaderView(mCurrentRoadblock);
        }
    }

    /**
     * Adds the browse-by-states header to the states list only when states exist, and at most
     * once.
     */
    private void showBrowseByStates() {
        if(hasStates()) {
            if(!mShowingBrowseByStates) {
                mShowingBrowseByStates=true;
                mStatesListView.addHeaderView(mBrowseByStates);
            }
        }
    }

    private void removeBrowseByStates() {
        if(mShowingBrowseByStates) {
            mShowingBrowseByStates = false;
            mStatesListView.removeHeaderView(mBrowseByStates);
        }
    }


    // Animation method to collapse the dropdown header
    public void animateContractHeader() {
        // Height measured at the start. The header fades, then shrinks from this value to 0.
        final int initialHeight = mExpandedHeaderLayout.getMeasuredHeight();

        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mExpandedHeaderLayout
                .getLayoutParams();

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(this, "alpha", 0f).setDuration(375);

        ValueAnimator heightAnimator = ValueAnimator.ofInt(initialHeight, 0).setDuration(475);

        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                layoutParams.height = (Integer) valueAnimator.getAnimatedValue();
                mExpandedHeaderLayout.setLayoutParams(layoutParams);
            }
        });

        AnimatorSet set = new AnimatorSet();
        // Plays the 375 ms alpha animator first, then the 475 ms height animator, about 850 ms in
        // total, under one interpolator.
        set.playSequentially(alphaAnimator, heightAnimator);

        isAnimating = true;
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
                // At the end the height is set to 1, not 0, matching the one-pixel closed height
                // set in onCreateView.
                layoutParams.height = 1;
                mExpandedHeaderLayout.setLayoutParams(layoutParams);
            }
        });
        set.start();
    }

    // Animation method to generate dropdown animation
    public void animateExpandHeader() {

        // Measures the content height to use as the target. For example, a measured 600 px makes
        // the height run from 0 to 600 over 475 ms.
        mExpandedHeaderLayout.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int initialHeight = mExpandedHeaderLayout.getMeasuredHeight();

        // New params keep the BELOW rule on the pager while the height animates.
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        p.addRule(RelativeLayout.BELOW, R.id.header_viewpager);

        ValueAnimator heightAnimator = ValueAnimator.ofInt(0, initialHeight).setDuration(475);

        final RelativeLayout.LayoutParams finalLayoutParams = p;
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                finalLayoutParams.height = (Integer) valueAnimator.getAnimatedValue();
                mExpandedHeaderLayout.setLayoutParams(finalLayoutParams);
            }
        });

        AnimatorSet set = new AnimatorSet();
        set.playSequentially(heightAnimator);

        isAnimating = true;
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
            }
        });
        set.start();
    }

    /**
     * Map callback, requested after nearby items load. It hides the my-location button but turns
     * on the location layer, decodes both pin bitmaps, then draws the markers.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        this.googleMap.setMyLocationEnabled(true);
        MapsInitializer.initialize(getActivity());

        mapPinActiveBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.map_pin_active);
        mapPinActive=BitmapDescriptorFactory.fromBitmap(mapPinActiveBitmap);
        Bitmap mapPinInactiveBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.map_pin_inactive);
        mapPinInactive=BitmapDescriptorFactory.fromBitmap(mapPinInactiveBitmap);

        drawMap();
    }

    /**
     * Draws one marker per deal: the nearest valid store when a location is known, or else the
     * first valid one in list order. Only the first marker overall gets the active pin, is
     * selected, and is reported as the nearest store. Stores with null or 0.0 coordinates are
     * skipped. The marker maps are rebuilt on each call, and earlier markers are cleared from
     * the map.
     */
    private void drawMap() {
        if (googleMap == null || dealList == null) return;
        googleMap.clear();
        storeMarkerMap.clear();
        nearestStoreMap.clear();


        // A new Handler is created on each draw. hideInfoRunnable is posted to it from marker
        // taps.
        hideInfoHandler = new Handler();
        boolean selectNearest = true;

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        boolean nearestDealStore = true;

        for (Deal item : dealList) {
            List<Store> listMarkers = item.getMerchant().getStores();
            listMarkers = LocationUtil.filterForStoreLocation(listMarkers);

            // With a known location, stores are sorted by ascending distance, so the loop's first
            // valid store is the nearest. For example, stores at 3.2 km and 0.8 km are tried 0.8
            // km first.
            if (UtilsLocation.currentLocation != null) {
                LocationUtil.calculateDistances(listMarkers);
                Collections.sort(listMarkers, new Comparator<Store>() {
                    @Override
                    public int compare(Store lhs, Store rhs) {
                        return Double.compare(lhs.getDistanceInKm(), rhs.getDistanceInKm());
                    }
                });
            }

            for (Store marker : listMarkers) {
                if (marker.getLat() != null && marker.getLng() != null && marker.getLat() != 0.0 && marker.getLng() != 0.0) {
                    LatLng coordinate = new LatLng(marker.getLat(), marker.getLng());
                    BitmapDescriptor icon = mapPinInactive;
                    if (selectNearest) {
                        icon = mapPinActive;
                    }
                    Marker newMarker = googleMap.addMarker(new MarkerOptions()
                            .icon(icon)
                            .title(item.getTitleText())
                            .snippet(marker.getBranchName())
                            .position(coordinate));
                    storeMarkerMap.put(newMarker, marker.getLocId());
                    nearestStoreMap.put(marker.getLocId(), marker);
                    if (selectNearest) {
                        selectedMarker = newMarker;
                        selectNearest = false;
                    }
                    // Each pinned store's position joins the bounds, so the camera can fit every
                    // pin.
                    builder.include(marker.getPosition());

                    // Analytics records only the very first pin drawn, not the first pin of each
                    // deal.
                    if (nearestDealStore) {
                        LocalyticsUtil.trackNearestStore(item, item.getMerchant(), marker);
                    }
                    nearestDealStore = false;
                    // Stops after the first valid store of this deal, giving at most one pin per
                    // deal.
                    break;
                }
            }
        }

        // With at least one pin, the map header is removed and re-added so it is attached once.
        // The user's location joins the bounds, and the camera update is chosen.
        if (storeMarkerMap.size() != 0) {
            boolean onePin = false;
            if (storeMarkerMap.size() == 1) {
                onePin = true;
            }

            mListView.removeHeaderView(mHeaderView);
            mListView.addHeaderView(mHeaderView, null, false);
            if (UtilsLocation.currentLocation != null) {
                LatLng coordinate = new LatLng(UtilsLocation.currentLocation.getLatitude(), UtilsLocation.currentLocation.getLongitude());
                builder.include(coordinate);
            }

            // The padding equals the pin bitmap's height in pixels, leaving room around the pins
            // at the edges of the bounds.
            int padding = mapPinActiveBitmap.getHeight(); // offset from edges of the map in pixels
            LatLngBounds bounds = builder.build();
            final CameraUpdate cameraUpdate;
            // A single pin is centered at zoom 15 instead of being fitted by bounds. The 2-second
            // zoom to 14 runs at once, while the zoom-15 update waits for onMapLoaded.
            if (onePin) {
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(selectedMarker.getPosition(), 15);
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(14), 2000, null);
            } else {
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            }


            // Touches on the overlay above the map stop the list from intercepting down and move
            // events, so the map can be dragged inside the scrolling list. An up event releases
            // the list again. Returning false lets down and move events go on to be handled beyond
            // this listener.
            mapTransparentView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mListView.requestDisallowInterceptTouchEvent(true);
                            return false;
                        case MotionEvent.ACTION_UP:
                            mListView.requestDisallowInterceptTouchEvent(false);
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            mListView.requestDisallowInterceptTouchEvent(true);
                            return false;
                        default:
                            return true;
                    }
                }
            });


            // The chosen camera update is applied only once the map has loaded, since a bounds
            // update needs the map laid out. The selected marker's info window opens at that
            // point.
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    googleMap.moveCamera(cameraUpdate);
                    if (selectedMarker != null) selectedMarker.showInfoWindow();
                }
            });

            // Handles a marker tap for markers known to the maps. The previous selection is
            // redrawn as an inactive copy and the tapped marker as an active copy, and both are
            // re-keyed in storeMarkerMap. The new info window opens and hides 3 seconds later, and
            // each tap restarts that timer. Returning false lets the map run its default tap
            // behavior as well.
            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    Long storeLocationId = storeMarkerMap.get(marker);
                    Store store = nearestStoreMap.get(storeLocationId);
                    if (store != null) {


                        String markerTitle = marker.getTitle();
                        String markerSnippet = marker.getSnippet();

                        if (selectedMarker != null) {
                            Long oldMarkerStoreLocationId = storeMarkerMap.get(selectedMarker);

                            Store oldMarkerStore = nearestStoreMap.get(oldMarkerStoreLocationId);

                            // If the old selection's store can't be found, the tap is passed on
                            // without any redraw.
                            if (oldMarkerStore == null) {
                                return false;
                            }

                            String oldMarkerTitle = selectedMarker.getTitle();
                            String oldMarkerSnippet = selectedMarker.getSnippet();

                            // The old selected marker is removed and redrawn with the inactive
                            // pin, keeping its title, snippet and store id.
                            storeMarkerMap.remove(selectedMarker);
                            selectedMarker.remove();

                            LatLng coordinate = new LatLng(oldMarkerStore.getLat(), oldMarkerStore.getLng());
                            Marker newMarker = googleMap.addMarker(new MarkerOptions()
                                    .icon(mapPinInactive)
                                    .title(oldMarkerTitle)
                                    .snippet(oldMarkerSnippet)
                                    .position(coordinate));
                            storeMarkerMap.put(newMarker, oldMarkerStoreLocationId);

                        }
                        storeMarkerMap.remove(marker);
                        marker.remove();

                        LatLng coordinate = new LatLng(store.getLat(), store.getLng());
                        Marker newMarker = googleMap.addMarker(new MarkerOptions()
                                .icon(mapPinActive)
                                .title(markerTitle)
                                .snippet(markerSnippet)
                                .position(coordinate));
                        selectedMarker = newMarker;
                        storeMarkerMap.put(newMarker, store.getLocId());
                        newMarker.showInfoWindow();
                        hideInfoHandler.removeCallbacks(hideInfoRunnable);
                        hideInfoHandler.postDelayed(hideInfoRunnable, 3000);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Hides the info window of whichever marker is selected when it runs, which may differ from
     * the marker that was tapped.
     */
    Runnable hideInfoRunnable = new Runnable() {
        @Override
        public void run() {
            if (selectedMarker != null) {
                selectedMarker.hideInfoWindow();
            }
        }
    };

    /**
     * Fills the states adapter from the region endpoint. The adapter is cleared when a load
     * starts, and the headers are re-evaluated only when more than one region item arrives.
     */
    private class RegionsLoaderCallbacks extends RequestLoader.Callbacks<ResourceList<Region>> {

        @Override
        public RequestLoader<ResourceList<Region>> onCreateLoader(int id, Bundle args) {
            mStatesAdapter.clearItems();
            return new ResourceListLoader<Region>(getActivity(), args);
        }
        @Override
        public void onLoadSuccess(RequestLoader<ResourceList<Region>> loader, ResourceList<Region> data) {
            Log.d(TAG, "Loaded regions.");
            mStatesAdapter.setRegions(data.getItems());

            if(hasStates()) {
                maybeShowStateHeaders();
            }
        }

        @Override
        public void onLoadError(RequestLoader<ResourceList<Region>> loader, Exception ex) {
            Log.d(TAG, "Failed to load regions.");
        }


    }


    /**
     * Builds the roadblock source from the loaded roadblocks and the adapter's current deals, then
     * shows the next roadblock.
     */
    private class RoadblocksLoaderCallbacks extends RequestLoader.Callbacks<ResourceList<Roadblock>> {
        public RequestLoader<ResourceList<Roadblock>> onCreateLoader(int id, Bundle args) {
            Log.d(TAG, "Loading roadblocks");
            mRoadblock = null;
            return new ResourceListLoader<Roadblock>(getActivity(), args);
        }

        public void onLoadSuccess(RequestLoader<ResourceList<Roadblock>> loader,  ResourceList<Roadblock> roadblocks) {
            Log.d(TAG, "Loaded roadblocks");
            mRoadblock =  RoadblockUtil.getInstance(getActivity(), roadblocks.getItems(), mPrivilegesItemsAdapter.getDeals());
            showNextRoadblock();
        }

        public void onLoadError(RequestLoader<ResourceList<Roadblock>> loader, Exception error) {
            Log.w(TAG, "Failed to load roadblocks", error);
        }
    }

    /**
     * Shared by every tab's items load under LOADER_ITEMS.
     */
    private class ItemsLoaderCallbacks extends RequestLoader.Callbacks<ResourceList<Deal>> {
        /**
         * When a load starts, the loading footer is shown, the map header is detached and the old
         * deals are cleared, so a new tab never shows the previous tab's items.
         */
        public RequestLoader<ResourceList<Deal>> onCreateLoader(int id, Bundle args) {
            showProgress();
            if(mapView!=null) {
                mListView.removeHeaderView(mHeaderView);
            }

            Log.d(TAG, "Loading items.");
            mPrivilegesItemsAdapter.clearItems();
            return new ResourceListLoader<Deal>(getActivity(), args);
        }

        /**
         * Stores the deals for the map, then fills the adapter. Signed-in accounts get the plain
         * list. Anonymous accounts get the list with a sign-in row at the configured index, or the
         * plain list when no index is configured. With no configuration the list stays empty.
         * Afterwards the empty views, the footer and, on nearby, the map are updated.
         */
        public void onLoadSuccess(RequestLoader<ResourceList<Deal>> loader, ResourceList<Deal> response) {
            Log.d(TAG, "Loaded items");

            dealList = response.getItems();
            if (mConfig != null && !mConfig.getAccount().anonymous) {
                mPrivilegesItemsAdapter.setItems(response.getItems());
            } else if (mConfig == null) {
                Log.d(TAG, "Config is null");
            } else if (mConfig.getMandatorySignInRow() == null || mConfig.getMandatorySignInRow().isEmpty()) {
                mPrivilegesItemsAdapter.setItems(response.getItems());
            } else {
                // The row index comes from configuration text, for example "3" gives row 3. A
                // non-numeric value makes parseInt throw NumberFormatException.
                int destinedRow = Integer.parseInt(mConfig.getMandatorySignInRow());
                mPrivilegesItemsAdapter.setItemsWithSignIn(response.getItems(), destinedRow);
            }

            showEmptyViews();
            hideProgress();
            if(isNearbyScreen()) {
                if(mapView!=null) {
                    // Asks for the map asynchronously. onMapReady then draws pins from dealList.
                    mapView.getMapAsync(DealsFragment.this);
                }
            }
        }

        public void onLoadError(RequestLoader<ResourceList<Deal>> loader, Exception error) {
            Log.w(TAG, "Failed to load items", error);
            hideProgress();
        }
    }

    /**
     * Tab behavior as a template: update runs beforeUpdate, the header title, the header layout,
     * draw and afterUpdate, in that order. By default draw reloads the tab's endpoint, and Nearby
     * overrides it. updateLocation and onActivityResult call draw alone to reload without the
     * other steps.
     */
    abstract class State {
        public void update() {
            beforeUpdate();
            setHeaderText(getHeaderText());
            maybeShowStateHeaders();
            draw();
            afterUpdate();
        }

        protected void draw() {
            loadPrivileges(getEndpoint());
        }

        protected abstract void beforeUpdate();
        protected abstract void afterUpdate();
        protected abstract int getHeaderText();
        protected abstract String getEndpoint();
    }

    /**
     * Starts on recommended, matching the items loader that onConfigurationLoaded starts.
     */
    private State mCurrentState = new Recommended();

    /**
     * Recommended, Latest and Trending differ only in title and endpoint. Each rotates the
     * roadblock before loading.
     */
    class Recommended extends State {
        @Override
        protected void beforeUpdate() {
            showNextRoadblock();
        }

        @Override
        protected void afterUpdate() {
        }

        @Override
        protected int getHeaderText() {
            return R.string.recommended_tab;
        }

        @Override
        protected String getEndpoint() {
            return PATH_RECOMMENDED;
        }

    }

    class Latest extends State {
        @Override
        protected void beforeUpdate() {
            showNextRoadblock();
        }

        @Override
        protected void afterUpdate() {
        }

        @Override
        protected int getHeaderText() {
            return R.string.latest_tab;
        }

        @Override
        protected String getEndpoint() {
            return PATH_LATEST;
        }
    }

    class Trending extends State {
        @Override
        protected void beforeUpdate() {
            showNextRoadblock();
        }

        @Override
        protected void afterUpdate() {
        }

        @Override
        protected int getHeaderText() {
            return R.string.trending_tab;
        }

        @Override
        protected String getEndpoint() {
            return PATH_TRENDING;
        }
    }

    /**
     * Saved drops the roadblock and shows its empty view up front. When the load finishes,
     * showEmptyViews hides that view again if deals arrived.
     */
    class Saved extends State {
        @Override
        protected void beforeUpdate() {
            removeRoadblockHeader();
            mCurrentRoadblock = null;
            mEmptySavedView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void afterUpdate() {
        }

        @Override
        protected int getHeaderText() {
            return R.string.saved_tab;
        }

        @Override
        protected String getEndpoint() {
            return PATH_LIKED;
        }
    }

    /**
     * Nearby drops the roadblock and decides what to show from two facts: whether regions exist
     * and whether a location is known.
     */
    class Nearby extends State {
        @Override
        protected void beforeUpdate() {
            removeRoadblockHeader();
            mCurrentRoadblock = null;
        }

        @Override
        protected void afterUpdate() {
        }

        @Override
        protected int getHeaderText() {
            return R.string.nearby_tab;
        }

        @Override
        protected String getEndpoint() {
            return PATH_NEARBY;
        }

        /**
         * Four cases. States with a location load nearby deals into the deal list. States without
         * a location show the states list. No states with a location load deals. Neither shows the
         * nearby empty view, with no request.
         */
        @Override
        protected void draw() {
            Log.d(TAG, "draw");
            if(hasStates()) {
                withStates();
            } else {
                withoutStates();
            }
        }

        private void withStates() {
            if(hasLocation()) {
                withStatesAndLocations();
            } else {
                withStatesAndWithoutLocations();
            }
        }

        private void withStatesAndLocations() {
            if(showingStates()) {
                showDealsHideStates();
            }
            loadPrivileges(getEndpoint());
        }

        private void withStatesAndWithoutLocations() {
            if(!showingStates()) {
                showStates();
            }
        }

        private void withoutStates() {
            if(hasLocation()) {
                withoutStatesAndWithLocations();
            } else {
                withoutStatesAndWithoutLocations();
            }
        }

        private void withoutStatesAndWithLocations() {
            // Switches back to the deal list when the empty view is up or the list is hidden, for
            // example after the states list was shown.
            if(showingEmpty() || !showingItems()) {
                showDealsHideStates();
            }
            loadPrivileges(getEndpoint());
        }

        /**
         * Shows the nearby empty view only if it isn't already visible, which also avoids clearing
         * the adapter again.
         */
        private void withoutStatesAndWithoutLocations() {
            if(!showingEmpty()) {
                showEmptyNearby();
            }
        }

        private boolean showingEmpty() {
            return mEmptyNearbyView.getVisibility()==View.VISIBLE;
        }

        private boolean showingStates() {
            return mStatesListView.getVisibility()==View.VISIBLE;
        }

        private boolean showingItems() {
            return mListView.getVisibility()==View.VISIBLE;
        }


    }


}
