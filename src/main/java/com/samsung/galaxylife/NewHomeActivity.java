/*
 * Hosts the home screen: a main pager of pages built from the configuration, a header pager and
 * indicator that follow it, and a header that collapses as the current page's list scrolls. The
 * configuration loader from BaseGLActivity drives page setup through onConfigurationLoaded, and a
 * failure goes to checkState, which can detach the adapter and show a retry view. A
 * GoogleApiClient, connected between onStart and onStop, feeds fused location fixes into
 * UtilsLocation.currentLocation and to the deals page. Pages talk back through public fields, such
 * as the communicators and top bars, and through onScroll.
 */
package com.samsung.galaxylife;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.config.GLConfigurationHolder;
import com.samsung.galaxylife.fm.Adapters.HeaderViewAdapter;
import com.samsung.galaxylife.fm.Adapters.HomeScreen.ViewAdapterMain;
import com.samsung.galaxylife.fm.customviews.AnimateTutorial;
import com.samsung.galaxylife.fm.customviews.CustomViewPager;
import com.samsung.galaxylife.fm.interfaces.FragmentCommunicator;
import com.samsung.galaxylife.fm.util.GA;
import com.samsung.galaxylife.fm.util.NetworkChecking;
import com.samsung.galaxylife.fm.util.UtilPixel;
import com.samsung.galaxylife.fm.util.Utils;
import com.samsung.galaxylife.fm.util.UtilsImages_Screens_Pixels;
import com.samsung.galaxylife.fm.util.UtilsLocation;
import com.samsung.galaxylife.fragments.ArticlesFragment;
import com.samsung.galaxylife.fragments.RebateFragment;
import com.samsung.galaxylife.loaders.GLConfigurationLoader;
import com.samsung.galaxylife.services.NearbyDealsService;
import com.samsung.galaxylife.services.UpdateAppboyService;
import com.samsung.galaxylife.util.DebugLogger;
import com.samsung.galaxylife.util.LocalyticsUtil;
import com.samsung.galaxylife.util.UIManipulation.UtilsUI;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.concurrent.TimeUnit;

/**
 * ScrollCallback lets the page lists report their scrolling, and the two GoogleApiClient
 * interfaces drive the connection and location flow.
 */
public class NewHomeActivity extends BaseGLActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ScrollCallback {
    private static final String TAG = "HomeActivity";
    public static final int FIRST_TIME_TUTORIAL = 9233;

    /**
     * Root of the page content; disablePage and enablePage walk it to turn all of its views off or
     * on.
     */
    public View mContainer;

    /**
     * Error view which, with its text, spinner and retry button, is shown by showError and hidden
     * by hideError.
     */
    private View mEmptyView;
    private TextView mEmptyText;
    private ProgressBar mProgressBar;
    private Button mRetryBtn;

    public View mTopBar;
    public View mTopBarFeatures;
    public View mFilterTopBar;
    public FrameLayout mHeader;
    public View mProfilePictureLayout;

    //Articles Fragment
    public TextView mArticlesLatestTextView, mArticlesSavedTextView;

    //Deals Fragment
    public TextView mRecommendedDropDownButton;

    private ImageView mProfilePicture;
    private ImageView mShrinkedHeaderBackground;

    /**
     * Header pager, as opposed to mViewPager, the main content pager that is public so that pages
     * can reach it.
     */
    private CustomViewPager mCustomViewPager;
    public CustomViewPager mViewPager;
    private CirclePageIndicator mCirclePageIndicator;

    /**
     * Null until the first configuration load. onConfigurationLoaded uses that to tell the first
     * load from later ones, and until then setupViewPagerAdapter attaches nothing.
     */
    private ViewAdapterMain mViewAdapter;

    /**
     * Set by the pages themselves and null until they register, so every use in this class checks
     * for null first.
     */
    public FragmentCommunicator articlesFragmentCommunicator, dealsFragmentCommunicator;

    // Google Analytics
    private Tracker mTracker;

    // cache
    private GLConfiguration mConfig;

    private static final int LOADER_CONFIG = 1;
    /**
     * Extra through which a deep link carries a rebate URL; its presence also makes the first load
     * open on page 1.
     */
    private static final String EXTRA_DEEPLINK_URL = "DEEPLINK_URL";

    public static Intent newIntent(Context packageContext) {
        Intent in = new Intent(packageContext, NewHomeActivity.class);
        return in;
    }

    private GoogleApiClient mGoogleApiClient;

    private static final String DIALOG_ERROR = "dialog_error";
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    private boolean mResolvingError = false;

    public AnimateTutorial mTutorialHandler, mTutorialHandler2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Runs before the Google client is built and connected, so any fix that arrives later
        // starts from cleared state.
        UtilsLocation.clearChosenAndDetectedState();

        mContainer = findViewById(R.id.container);

        mEmptyView = findViewById(R.id.emptyView);
        mEmptyText = (TextView) findViewById(R.id.emptyText);
        mProgressBar = (ProgressBar) findViewById(R.id.emptyProgressBar);
        mRetryBtn = (Button) findViewById(R.id.retryBtn);
        mRetryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reloads the configuration, and the outcome comes back through
                // onConfigurationLoaded or onConfigurationError.
                GLConfigurationHolder.getInstance(NewHomeActivity.this).forceRefresh(NewHomeActivity.this);
            }
        });

        // Only builds the client; connecting waits for onStart.
        setupGoogle();

        // Obtain the shared Tracker instance.
        setupAnalytics();
        // Fills the header fields that the page listener below and interpolate later use.
        setupHeader();

        mProfilePicture = (ImageView) findViewById(R.id.img_profile);
        mProfilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(NewHomeActivity.this, SettingsActivity.class));
            }
        });

        // Tagged here for the first page, because onPageSelected does not fire for the page shown
        // at start.
        LocalyticsUtil.trackEvent("Privileges Screen Viewed");

        mViewPager = (CustomViewPager) findViewById(R.id.viewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mCustomViewPager.setCurrentItem(position);


                // The articles bar shows only on the articles page, and the deals filter bar
                // shows only on the first.
                mTopBarFeatures.setVisibility(mViewAdapter.getItem(position) instanceof ArticlesFragment ? View.VISIBLE : View.GONE);
                mFilterTopBar.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                // The order must match the adapter pages. A position above 1 would throw
                // ArrayIndexOutOfBoundsException.
                String[] events = {"Privileges Screen Viewed", "Insights Screen Viewed"};

                LocalyticsUtil.trackEvent(events[position]);
            }
        });

        // mViewAdapter is still null at this point, so no pages are attached; the real adapter
        // comes with the configuration.
        setupViewPagerAdapter();

        // The result arrives later in onConfigurationLoaded or onConfigurationError.
        initConfigurationLoader(LOADER_CONFIG);

        // Cancels every scheduled NearbyDealsService task while the home screen starts.
        GcmNetworkManager.getInstance(this).cancelAllTasks(NearbyDealsService.class);

    }

    /**
     * Lets the deals page set the filter button's label from a string resource.
     */
    public void setHeaderText(int resId) {
        mRecommendedDropDownButton.setText(resId);
    }

    private void setupHeader() {
        mHeader = (FrameLayout) findViewById(R.id.header);
        mShrinkedHeaderBackground = (ImageView) findViewById(R.id.shrinked_header_background);
        // The shrunk background is at least one action bar tall, matching the strip that onScroll
        // leaves on screen.
        mShrinkedHeaderBackground.setMinimumHeight(UtilPixel.getActionBarHeight(this));

        // The header pager only follows the main pager (see onPageSelected), so it takes no swipes.
        // Its pages are those of the main pager, set up once the configuration has loaded.
        mCustomViewPager = (CustomViewPager) findViewById(R.id.header_pager);
        mCustomViewPager.setSwipeable(false);
        mCirclePageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

        // Created here, before any list can scroll, since interpolate uses both.
        mAccelerateInterpolator = new AccelerateInterpolator();
        mDecelerateInterpolator = new DecelerateInterpolator();

        mProfilePictureLayout = findViewById(R.id.profile_picture_layout);
        mTopBar = findViewById(R.id.topbar);
        mFilterTopBar = findViewById(R.id.topbar_deals_shrinked);

        mRecommendedDropDownButton = (TextView) findViewById(R.id.filter_dropdown_button);
        mRecommendedDropDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps before the deals fragment has registered its communicator are ignored.
                if (dealsFragmentCommunicator != null) {
                    dealsFragmentCommunicator.toggleHeader();
                }
            }
        });

        mArticlesLatestTextView = (TextView) findViewById(R.id.txt_articles_latest);
        mArticlesSavedTextView = (TextView) findViewById(R.id.txt_articles_saved);

        mArticlesLatestTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (articlesFragmentCommunicator != null) {
                    // Recorded only when a communicator exists, so the tab that interpolate
                    // animates stays in step with the list the fragment shows.
                    mArticlesListSelectedItem = 0;
                    mArticlesLatestTextView.setTextColor(getResources().getColor(R.color.White));
                    mArticlesSavedTextView.setTextColor(getResources().getColor(R.color.Gray));
                    articlesFragmentCommunicator.sendItemPositionToFragment(0);
                }
            }
        });
        mArticlesSavedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (articlesFragmentCommunicator != null) {
                    mArticlesListSelectedItem = 1;
                    mArticlesLatestTextView.setTextColor(getResources().getColor(R.color.Gray));
                    mArticlesSavedTextView.setTextColor(getResources().getColor(R.color.White));
                    articlesFragmentCommunicator.sendItemPositionToFragment(1);
                }
            }
        });

        mTopBarFeatures = findViewById(R.id.topbar_articles);
    }

    private void setupAnalytics() {
        // Obtain the shared Tracker instance.
        MainApplication application = (MainApplication) getApplication();
        // The same Tracker as every other caller of getAppTracker, because MainApplication caches
        // one per name.
        mTracker = application.getAppTracker();

        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes availability on return, since location may have been switched while the screen
        // was away; nothing happens until the client is connected.
        updateLocation();
        // Sent on every resume, not only on the first display.
        GA.gaTrackEvent(mTracker, "Navigation", "Home Selected", "", GA.NA, GA.TYPE.EVENT);
    }

    /**
     * No internet takes priority over a missing configuration when choosing which error to show.
     */
    private void checkState() {
        if (noInternet()) {
            disablePage();
            showError(R.string.gl_error_no_internet_message);
        } else if (noConfig()) {
            disablePage();
            showError(R.string.gl_error_generic_message);
        } else {
            enablePage();
            hideError();
        }
    }

    private boolean noInternet() {
        return !NetworkChecking.isNetworkAvailable(this);
    }

    private boolean noConfig() {
        // Reads this class's own copy, which only onConfigurationLoaded sets, so after a failed
        // first load it stays null and the generic error shows.
        return mConfig == null;
    }

    private void disablePage() {
        enableDisable(mContainer, false);
        // Detaching the adapter removes the pages. enablePage reattaches it through
        // setupViewPagerAdapter.
        mViewPager.setAdapter(null);
        // Retry is usable only while the page is off; enablePage turns it off again.
        mRetryBtn.setEnabled(true);
    }

    private void enablePage() {
        // Only a page that disablePage turned off is walked, so views a page keeps off itself
        // (the rebates' Proceed until the terms are accepted) stay off on each configuration load.
        if (!mContainer.isEnabled()) enableDisable(mContainer, true);
        setupViewPagerAdapter();
        mRetryBtn.setEnabled(false);
    }

    private void showError(int resId) {
        mEmptyText.setText(resId);
        mEmptyView.setVisibility(View.VISIBLE);
        mRetryBtn.setVisibility(View.VISIBLE);
        // The spinner is hidden in both the error and the cleared state; this class only ever
        // hides it.
        mProgressBar.setVisibility(View.GONE);
    }

    private void hideError() {
        mEmptyView.setVisibility(View.GONE);
        mRetryBtn.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Walks down the whole view tree recursively, because disabling a parent does not disable its
     * children.
     */
    private void enableDisable(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int idx = 0; idx < viewGroup.getChildCount(); idx++)
                enableDisable(viewGroup.getChildAt(idx), enabled);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // While a resolution activity or error dialog is up, reconnecting would fail again and
        // start another resolution.
        if (!mResolvingError) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        // Disconnecting the client also stops the location updates requested through it.
        // onConnected requests them again after the next connect.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    //Header animation state
    private DecelerateInterpolator mDecelerateInterpolator;
    private AccelerateInterpolator mAccelerateInterpolator;

    public float mArticlesLatestX = 0;
    public float mArticlesSavedX = 0;
    /**
     * Chosen article tab, set by the tab clicks; interpolate slides this one and fades the other.
     * A value other than 0 or 1 animates neither tab.
     */
    private int mArticlesListSelectedItem = 0;//0->art latest, 1->art saved

    /**
     * Reused on every scroll so no rect is allocated per frame.
     */
    private RectF mProfilePhotoRect = new RectF();
    private void getOnScreenRect(RectF rect, View view)
    {
        // Layout bounds ignore scale and translation, so the width read later is the picture's
        // unscaled size even mid-collapse.
        rect.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    @Override
    public void onScroll(ListView listView, Object tag) {
        // Only the list on the page currently shown may drive the header; scroll events from the
        // other pages are ignored.
        int idx = (Integer)tag;
        int currentIdx = mViewPager.getCurrentItem();
        if (idx != currentIdx) {
            return;
        }


        // Header may slide up by its own height minus the action bar height, so the action bar
        // strip stays on screen. Example: a 600 px header and 168 px bar give 432 px of travel.
        int minTranslation = mHeader.getHeight() - UtilPixel.getActionBarHeight(this);
        // The list's scroll is capped at the travel, so the header stops at the action bar.
        // Example: a 500 px scroll with 432 px of travel gives a translation of -432.
        int translationY = -Math.min(getScrollY(listView), minTranslation);

        mHeader.setTranslationY(translationY);
        mTopBar.setTranslationY(translationY);
        // Progress of the collapse from 0 (expanded) to 1 (fully collapsed), read back from the
        // translation that was just applied.
        float ratio = Utils.clamp(-mHeader.getTranslationY() / minTranslation, 0f, 1f);

        // Example: a translation of -216 px over 432 px of travel gives ratio 0.5, which
        // interpolate turns into the picture, tab and background changes.
        interpolate(ratio);
    }

    public void interpolate(final float ratio){
        // Past 10% collapse, paging and the article tab buttons are disabled so a half-collapsed
        // header cannot change page or list.
        if (ratio > 0.1f){
            mViewPager.setSwipeable(false);
            mArticlesLatestTextView.setEnabled(false);
            mArticlesSavedTextView.setEnabled(false);
        } else {
            mArticlesLatestTextView.setEnabled(true);
            mArticlesSavedTextView.setEnabled(true);
            mViewPager.setSwipeable(true);
        }
        // Read on every call, so a new layout size for the picture is picked up.
        getOnScreenRect(mProfilePhotoRect, mProfilePicture);

        // Target side of the shrunk picture in pixels, taken from a dimension resource.
        int shrinkedLength = (int) getResources().getDimension(R.dimen.header_shrinked_image_length);
        int screenWidth = UtilsImages_Screens_Pixels.getScreenWidth(this);
        float originalLength = mProfilePhotoRect.right - mProfilePhotoRect.left;

        // Horizontal distance that moves the picture from the centre of the screen to half its
        // shrunk width from the left edge. Example: a 1080 px screen and 96 px shrunk length give
        // 540 - 48 = 492 px.
        int totalTransitionDistance = (int) (screenWidth / 2f - shrinkedLength / 2f);

        // The decelerate curve makes the picture move and shrink mostly early in the collapse.
        // Example: ratio 0.5 gives 0.75 with the default factor.
        float profile_picture_interpolation = mDecelerateInterpolator.getInterpolation(ratio);

        //so the background is transparent from the beginning but takes a little more to be solid
        float interpolation = mAccelerateInterpolator.getInterpolation(mAccelerateInterpolator.getInterpolation(mAccelerateInterpolator.getInterpolation(mAccelerateInterpolator.getInterpolation(profile_picture_interpolation))));

        float scaleX, scaleY;
        float translationX;
        float translationY;

        // Scale goes linearly from 1 at ratio 0 to shrinkedLength/originalLength at full collapse.
        // Example: 96/288 gives about 0.33 when collapsed.
        scaleX = scaleY = shrinkedLength / originalLength + (1 - profile_picture_interpolation) * (1 - shrinkedLength / originalLength);

        // The indicator fades as the picture shrinks and is invisible at full collapse.
        mCirclePageIndicator.setAlpha(1 - profile_picture_interpolation);

        // Example: progress 0.75 with 492 px of distance gives 369 px of horizontal translation.
        translationX = profile_picture_interpolation * totalTransitionDistance;
        // Moves the picture up by half the size it loses, so it shrinks towards its top edge
        // instead of its centre.
        translationY = -0.5f * profile_picture_interpolation * (originalLength - shrinkedLength);

        // Four default accelerate passes raise the progress to the 16th power: 0.75 gives about
        // 0.01, so the background barely shows at mid-collapse.
        mShrinkedHeaderBackground.setAlpha(interpolation);

        // Translation goes on the enclosing layout while the scale below goes on the picture
        // alone.
        mProfilePictureLayout.setTranslationX(translationX);
        mProfilePictureLayout.setTranslationY(translationY);

        // The features bar is lifted by up to 30% of its height, and the article tabs move down by
        // half of that.
        float max_shifted_length = mTopBarFeatures.getHeight() * 0.3f;
        // Example: a 120 px bar lifts by 36 px at full collapse, and the tabs move down by 18 px.
        float interpolated_shift = max_shifted_length * interpolation;

        mTopBarFeatures.setTranslationY(-interpolated_shift);

        mArticlesLatestTextView.setTranslationY(interpolated_shift/2f);
        mArticlesSavedTextView.setTranslationY(interpolated_shift/2f);

        // A stored X of 0 means it has not been captured yet, so the resting position is read once
        // on the first interpolation. A tab whose real X is 0 is read again on each call.
        if (mArticlesLatestX == 0){
            mArticlesLatestX = mArticlesLatestTextView.getX();
        }
        if (mArticlesSavedX == 0){
            mArticlesSavedX = mArticlesSavedTextView.getX();
        }
        // Only the selected tab slides left to the edge, while the other fades out. Index 0 is
        // latest and 1 is saved.
        if (mArticlesListSelectedItem == 0){
            // A translation of minus the resting X brings the tab to x = 0 at full collapse.
            mArticlesLatestTextView.setTranslationX(-mArticlesLatestX * interpolation);
            mArticlesSavedTextView.setAlpha(1-interpolation);
        } else if (mArticlesListSelectedItem == 1){
            mArticlesSavedTextView.setTranslationX(-mArticlesSavedX * interpolation);
            mArticlesLatestTextView.setAlpha(1-interpolation);
        }


        //set the modifications to apply
        mProfilePicture.setScaleX(scaleX);
        mProfilePicture.setScaleY(scaleY);
    }

    public int getScrollY(ListView view) {
        return UtilsUI.getScrollY(mHeader, view);
    }

    private void setupViewPagerAdapter() {
        // The adapter is attached only when none is present, so calling this again is harmless.
        if (mViewPager.getAdapter() == null)
            mViewPager.setAdapter(mViewAdapter);
    }

    /**
     * Held in a field so the same callback object is passed on every location request.
     */
    private LocationCallback mLocationCallback = new Callback();


    private class Callback extends LocationCallback{
        @Override
        public void onLocationResult(LocationResult result) {
            // Only the newest fix in a batch is used.
            Location lastLocation = result.getLastLocation();
            updateLocation(lastLocation);
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            // Availability changes take the same path as a manual check, so location turning off
            // clears the shared location.
            updateLocationAvailability(locationAvailability);
        }
    }

    private void setupGoogle() {
        // Only the location API is added; this activity receives both the connection callbacks and
        // the failures.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * When nearby is true, fixes come every 10 s (at most every 5 s) with high accuracy, for moves
     * of 200 m or more. Otherwise they come hourly at low power, for moves of 1000 m or more.
     */
    public void setNearby(boolean nearby) {
        LocationRequest request = new LocationRequest();
        if (nearby) {
            request.setFastestInterval(TimeUnit.SECONDS.toMillis(5));
            request.setInterval(TimeUnit.SECONDS.toMillis(10));
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            request.setSmallestDisplacement(200);
        } else {
            request.setInterval(TimeUnit.MINUTES.toMillis(60));
            request.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            request.setSmallestDisplacement(1000);
        }

        // Before a connection exists the request is dropped, and onConnected calls this again.
        if (mGoogleApiClient.isConnected()) {
            // Updates are delivered on the main looper, so the callbacks may touch views and the
            // communicator directly.
            LocationServices.FusedLocationApi
                    .requestLocationUpdates(mGoogleApiClient, request,
                            mLocationCallback, Looper.getMainLooper())
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            // Reports availability and the last fix right after registering,
                            // without waiting for the first callback.
                            updateLocation();
                        }
                    });
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Each new connection starts with the high-accuracy request.
        setNearby(true);
        // Pushes the current availability and fix at once instead of waiting for the first update.
        updateLocation();
    }

    private void updateLocation() {
        if (mGoogleApiClient.isConnected()) {
            // A synchronous read that needs a connected client, hence the check.
            LocationAvailability locationAvailability = LocationServices.FusedLocationApi.getLocationAvailability(mGoogleApiClient);
            updateLocationAvailability(locationAvailability);
        }
    }

    private void updateLocationAvailability(LocationAvailability locationAvailability) {
        // A null availability is treated the same as location being off, and null is passed on as
        // the current location.
        if(locationAvailability == null) {
            updateLocation(null);
        } else {
            boolean locationOn = locationAvailability.isLocationAvailable();
            if (locationOn) {
                // The last known fix, which can itself be null when none has been recorded yet.
                Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                updateLocation(lastLocation);
            } else {
                updateLocation(null);
            }
        }
    }

    private void updateLocation(Location location) {
        // The shared static location is cleared to null whenever location is unavailable.
        UtilsLocation.currentLocation = location;
        // The deals page gets the same value, null included, once it has registered.
        if (dealsFragmentCommunicator != null) {
            dealsFragmentCommunicator.updateLocation(location);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only logged; onConnected requests updates again when the client connects again.
        DebugLogger.log(TAG, "Connection suspended.");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // mResolvingError makes sure only one resolution flow or error dialog is active at a time.
        // It is cleared in onActivityResult or onDialogDismissed.
        if (!mResolvingError) {
            if (result.hasResolution()) {
                try {
                    mResolvingError = true;
                    // The flag is set before starting, so a failure reported while the resolution
                    // screen is up is ignored.
                    result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    // If the resolution intent cannot be sent, the code falls back to simply
                    // retrying the connection.
                    mGoogleApiClient.connect();
                }
            } else {
                // No resolution exists, so Play services supplies a dialog that explains the error
                // code.
                showErrorDialog(result.getErrorCode());
                mResolvingError = true;
            }
        }
    }

    private void showErrorDialog(int errorCode) {
        // The error code travels in the arguments, so the fragment can rebuild its dialog after
        // being recreated.
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();

        Bundle args = new Bundle();
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getFragmentManager(), "errordialog");
    }

    public void onDialogDismissed() {
        // Called from ErrorDialogFragment.onDismiss, which lets the next onStart connect again.
        mResolvingError = false;
    }

    @Override
    protected void onConfigurationLoaded(GLConfiguration config) {
        // Stored first, so noConfig sees it during any later state check.
        mConfig = config;
        // Later loads, such as after Retry or a sign-in refresh, keep the adapter and pages built
        // from the first configuration.
        boolean firstLoad = mViewAdapter == null;
        if (firstLoad) {
            mViewAdapter = new ViewAdapterMain(this, getFragmentManager(), config);
            // The header pager wraps the same adapter, so both pagers have the same page count and
            // positions.
            mCustomViewPager.setAdapter(new HeaderViewAdapter(this, mViewAdapter));
            mCirclePageIndicator.setViewPager(mCustomViewPager);
            // A rebate deep link (DeepLinkActivity) hands its URL to the rebates page.
            if (mViewAdapter.getItem(1) instanceof RebateFragment) {
                ((RebateFragment) mViewAdapter.getItem(1)).SBUrl = getIntent().getStringExtra(EXTRA_DEEPLINK_URL);
            }
        }
        setupViewPagerAdapter();
        // Only the first load jumps, so a reload does not pull the user back to the rebates page.
        if (firstLoad && getIntent().hasExtra(EXTRA_DEEPLINK_URL)) {
            mViewPager.setCurrentItem(1); // a rebate link opens on the rebates page
        }
        // Turns the page back on after an earlier error; on a first load the container is already
        // enabled, so this mainly turns Retry off.
        enablePage();
        hideError();

        // The picture loads through mTarget, whose onBitmapLoaded sets it again with the
        // downloaded bitmap.
        UtilsUI.loadProfilePictureBitmap(mProfilePicture, config.getProfile(), mTarget);

        // Every load, first or later, starts the service with the current configuration.
        Intent in = UpdateAppboyService.newInstance(this, config);
        startService(in);
    }

    @Override
    protected void onConfigurationError(GLConfigurationLoader loader, Exception exception) {
        // With the network up and a configuration from an earlier load, a failed reload shows no
        // error and keeps the pages.
        checkState();
    }

    @Override
    protected String getScreen() {
        // Also the screen name that BaseGLActivity.onResume tags with Localytics.
        return TAG;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            // Cleared whatever the result, so a cancelled resolution can be retried on the next
            // onStart.
            mResolvingError = false;
            if (resultCode == RESULT_OK) {
                // Avoids starting a second connection when the resolution finished while one was
                // already in progress.
                if (!mGoogleApiClient.isConnecting() &&
                        !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
            }
        } else {
            // Other codes, such as the S3O sign-in result, are handled by BaseGLActivity.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static class ErrorDialogFragment extends DialogFragment {
        /**
         * Empty public constructor, so the framework can recreate the fragment.
         */
        public ErrorDialogFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The error dialog reports its result under REQUEST_RESOLVE_ERROR, so it goes through
            // the same onActivityResult branch.
            int errorCode = getArguments().getInt(DIALOG_ERROR);
            return GooglePlayServicesUtil.getErrorDialog(errorCode, this.getActivity(),
                    REQUEST_RESOLVE_ERROR);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // The activity can already be gone when the dialog is dismissed during teardown, hence
            // the null check.
            NewHomeActivity activity = (NewHomeActivity) getActivity();
            if (activity != null) {
                activity.onDialogDismissed();
            }
        }
    }

    /**
     * Held in a field because Picasso keeps only a weak reference to a Target, and a local one
     * could be collected before it loads.
     */
    private Target mTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Replaces the picture with the downloaded bitmap.
            UtilsUI.loadProfilePictureBitmap(mProfilePicture, bitmap);
        }

        // A failed load leaves whatever the first loadProfilePictureBitmap call put in the view.
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };
}
