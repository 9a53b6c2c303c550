/*
 * Shows one privilege deal in detail and runs its two-step redemption: a StartRedemptionRequest
 * returns a time-limited code, and a later ConfirmRedemptionRequest marks it used. The confirm
 * step runs when the slider is swiped, or when the countdown ends for online offers. The deal
 * comes from the "deal" intent extra read in onCreateView, or from DealLoader once the
 * configuration loads. Either way, the related deal is then loaded and setupFragment records the
 * view and sends a non-user StartRedemptionRequest, so a redemption already under way reopens its
 * code. Volley listeners feed each server Redemption into onRedeem, redeemErrorCallback and
 * handleRedeemResponseStatus, which expand or collapse the stage layouts and show the finished
 * overlays. Once the map is ready, a MapView shows up to five stores; marker taps swap pins and
 * open a store list.
 */
package com.samsung.galaxylife.fm.fragments.Privilege;

import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;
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
import com.samsung.galaxylife.ConfirmationDialog;
import com.samsung.galaxylife.DealActivity;
import com.samsung.galaxylife.MainApplication;
import com.samsung.galaxylife.NewHomeActivity;
import com.samsung.galaxylife.R;
import com.samsung.galaxylife.TermsActivity;
import com.samsung.galaxylife.api.NullListener;
import com.samsung.galaxylife.api.redemptions.ConfirmRedemptionRequest;
import com.samsung.galaxylife.api.redemptions.StartRedemptionRequest;
import com.samsung.galaxylife.api.shares.SharesRequest;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.enums.RedeemStatus;
import com.samsung.galaxylife.enums.RedeemedStatus;
import com.samsung.galaxylife.fm.Location.LocationStoreList;
import com.samsung.galaxylife.fm.customviews.ExpandCollapseAnimation;
import com.samsung.galaxylife.fm.customviews.Slider;
import com.samsung.galaxylife.fm.datamodels.NotificationObject;
import com.samsung.galaxylife.fm.dialogs.DialogRateThisApp;
import com.samsung.galaxylife.fm.util.Constants;
import com.samsung.galaxylife.fm.util.FontManager;
import com.samsung.galaxylife.fm.util.GA;
import com.samsung.galaxylife.fm.util.NetworkChecking;
import com.samsung.galaxylife.fm.util.PrefUtils;
import com.samsung.galaxylife.fm.util.UtilsActions;
import com.samsung.galaxylife.fm.util.UtilsLocation;
import com.samsung.galaxylife.loaders.DealLoader;
import com.samsung.galaxylife.loaders.RelatedDealLoader;
import com.samsung.galaxylife.loaders.RequestLoader;
import com.samsung.galaxylife.models.Deal;
import com.samsung.galaxylife.models.Merchant;
import com.samsung.galaxylife.models.Redemption;
import com.samsung.galaxylife.models.Store;
import com.samsung.galaxylife.services.UpdateAppboyService;
import com.samsung.galaxylife.util.DebugLogger;
import com.samsung.galaxylife.util.ExpandableTextView;
import com.samsung.galaxylife.util.GooglePlayUtil;
import com.samsung.galaxylife.util.LocalyticsUtil;
import com.samsung.galaxylife.util.LocationUtil;
import com.samsung.galaxylife.util.PermissionUtil;
import com.samsung.galaxylife.util.RequestUtil;
import com.samsung.galaxylife.util.UtilsTime;
import com.samsung.galaxylife.util.ViewCountUtil;
import com.samsung.lib.s3o.S3OAccountManager;
import com.samsung.lib.s3osamsung.S3OSamsungActivity;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivilegeFragment extends BaseGLFragment implements OnMapReadyCallback {
    /**
     * Log tag for this fragment, also returned by getScreen as the screen name.
     */
    private static final String TAG = "PrivilegeFragment";

    public static final String POSITION_KEY = "FragmentPositionKey";

    /**
     * Loader ids. initLoader reuses any loader already registered under an id, so the config, deal
     * and related-deal loaders each need their own value.
     */
    private static final int LOADER_CONFIG = 1;
    private static final int LOADER_MERCHANT = 2;
    private static final int LOADER_DEAL = 3;
    private static final int LOADER_RELATED_DEAL = 4;

    /**
     * Host activity, captured in onAttach and used by the network callbacks for toasts, sign-in
     * checks and request queues.
     */
    private Activity mActivity;
    private Tracker gaTracker;

    /**
     * Set when the no-network toast has been shown during a drag and cleared in
     * onStopTrackingTouch, so each drag shows that toast at most once.
     */
    private boolean mShowToast;
    /**
     * Created by the first startCountdown call and never replaced, so a second redemption setup in
     * the same fragment does not start a second timer.
     */
    private CountDownTimer mCountdownTimer;
    private GLConfiguration mConfig;

    /**
     * Set in onStart and passed to trackPrivilegeViewed in onPause, so the tracked duration covers
     * one visible period.
     */
    private long mStartTs;

    /**
     * Links each marker on the map to its store's loc id. Markers are removed and re-added when
     * pins swap, so entries are replaced together with their markers.
     */
    private HashMap<Marker, Long> storeMarkerMap;
    /**
     * Loc id to Store, filled only by drawInfoOnMap. The marker click listener reads it but never
     * changes it.
     */
    private HashMap<Long, Store> storeMap;
    /**
     * Marker that currently has the active pin. A non-null value also means pins are already
     * drawn, so setupDeal and onMapReady skip drawInfoOnMap.
     */
    private Marker selectedMarker;
    /**
     * Overlay above the map whose touch listener decides whether the outer ScrollView or the map
     * gets a drag.
     */
    private View transparentView;

    private MapView mapView;
    /**
     * Pin icons built in onMapReady. drawInfoOnMap only runs once googleMap is set, and onMapReady
     * builds these pins before it calls drawInfoOnMap.
     */
    private BitmapDescriptor mapPinActive;
    /**
     * Kept as a Bitmap as well so that its height can serve as the camera padding in
     * drawInfoOnMap.
     */
    private Bitmap mapPinActiveBitmap;
    private BitmapDescriptor mapPinInactive;

    @Override
    public void onStart() {
        super.onStart();
        mStartTs = System.currentTimeMillis();
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView needs each lifecycle event forwarded to it. onPause, onDestroy and
        // onSaveInstanceState below do the same.
        mapView.onResume();

        // The map is only requested when the required permission is granted, because onMapReady
        // turns on the my-location layer.
        if(PermissionUtil.isRequiredPermissionAvailable(getActivity())) {
            mapView.getMapAsync(this);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onPause() {
        // The view time is tracked only when a deal has been loaded and the permission is granted.
        if (mDeal != null) {
            if(PermissionUtil.isRequiredPermissionAvailable(getActivity())) {
                LocalyticsUtil.trackPrivilegeViewed(mDeal, mStartTs);
            }
        }

        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    private void resetListeners() {
        // Clears the copy-code and online-redeem listeners left by an earlier redemption, so that
        // only the redemption returned for this configuration sets them again.
        mRedeemCode.setOnClickListener(null);
        mRedeemOnlineBtn.setOnClickListener(null);
    }

    @Override
    protected String getScreen() {
        return TAG;
    }

    @Override
    public void onConfigurationLoaded(GLConfiguration config) {
        // Runs each time the configuration loader delivers. mConfig is assigned before loadDeal,
        // which reads it as a location fallback.
        resetListeners();
        mConfig = config;

        // Non-anonymous users without an S3O login are sent to S3O sign-in; anonymous users are
        // only asked to sign in when they try to redeem.
        if(!config.getAccount().anonymous) {
            if (!PrefUtils.hasS3OLoggedIn(mActivity)) {
                S3OSamsungActivity.launch(mActivity, RC_S3O_SAMSUNG);
            }
        }

        // A deal from the intent skips the deal loader. Otherwise
        // DealLoaderCallbacks.onLoadSuccess makes the same related-deal and setupFragment calls
        // once the deal arrives.
        if (mDeal == null) {
            loadDeal(config);
        } else {
            loadRelatedDeal(mDeal.getId());
            setupFragment(config);
        }
    }

    private void loadDeal(GLConfiguration config) {
        String argId;
        Intent intent = getActivity().getIntent();

        // A "notification" extra takes priority: its item id is used, and the location extras are
        // not read.
        if(intent.hasExtra("notification")) {
            NotificationObject notif = intent.getParcelableExtra("notification");
            argId = String.valueOf(notif.getItemId());
        } else {
            argId = String.valueOf(intent.getStringExtra("itemid"));
            // Sets the shared UtilsLocation.currentLocation, which drawInfoOnMap uses for
            // distances and camera bounds and setupRelatedDeal passes on to the next DealActivity.
            UtilsLocation.currentLocation = (Location) intent.getParcelableExtra("location");

            // no location passed in, fall back to the configured location
            if(UtilsLocation.currentLocation == null) {
                UtilsLocation.currentLocation = mConfig.getLocation();
            }
        }

        if (argId == null) {
            throw new IllegalStateException();
        }
        // DealLoaderCallbacks keeps the same config, so the later setupFragment call uses the
        // configuration that started this load.
        getLoaderManager().initLoader(LOADER_DEAL, DealLoader.createArguments(argId),
                new DealLoaderCallbacks(config));
    }

    private void loadRelatedDeal(long dealId) {
        // The related deal is looked up by this deal's id and the shared
        // UtilsLocation.chosenState.
        getLoaderManager().initLoader(LOADER_RELATED_DEAL,
                RelatedDealLoader.createArguments(dealId, UtilsLocation.chosenState),
                new RelatedDealLoaderCallbacks(mConfig));
    }

    /**
     * Records the view, then sends the initial redemption request, then wires the redeem button.
     * The button reads mDeal only when clicked.
     */
    private void setupFragment(GLConfiguration config) {
        trackView(mDeal, config);
        checkDealStatus(mDeal, config);
        setupStartRedemption();
    }

    private ScrollView mScrollView;
    private TextView mBarcodeTextView;
    private Chronometer mChronometer;
    private TextView mFinishTextView;
    private View mProgressBarGroup;
    private LinearLayout mRedeemCode;
    private LinearLayout mRedeemLayout;
    private ImageView mOverlayImageView;
    private ImageView mRedeemedIconImageView;
    private ImageView mExpireIconImageView;
    private TextView mRedeemOnlineBtn;
    private TextView mValidFor;
    private TextView mSeekTextView;
    private Slider mSlider;
    private ImageView mDealImageView;
    private TextView mTitle1TextView;
    private TextView mTitle2TextView;
    private TextView mValidTilTextView;

    private View mInstructionView;
    private View mTermsConditionsView;
    private ImageView mMerchantImageView;
    private TextView mMerchantName1TextView;
    private TextView mMerchantName2TextView;
    private TextView mRedeem1TextView;
    private TextView mRedeem2TextView;
    private View mSliderView;
    private View mTapToCopyView;
    private TextView mViewCountTextView;
    private ExpandableTextView mExpandableText;
    private TextView readMoreBtn;
    private ImageButton imageButton;



    private View mTwitterButton;
    private View mInstagramButton;
    private View mFacebookButton;


    /**
     * Null until onCreateView reads the intent extra or the deal loader succeeds; methods that
     * dereference it run only after one of those.
     */
    private Deal mDeal = null;

    private LinearLayout mStage1;
    private LinearLayout mStage2;

    private static final String STATE_REDEEMED = "mRedeemedClicked";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views and the MapView are set up before the configuration loader starts, because
        // onConfigurationLoaded and the deal setup write into these views.
        View view = inflater.inflate(R.layout.activity_privilege, container, false);
        setupViews(view);
        setupMap(view, savedInstanceState);
        setupFonts(view);



        // When this extra is present, onConfigurationLoaded skips the deal loader.
        mDeal = getActivity().getIntent().getParcelableExtra("deal");
        if (mDeal != null) {
            setupDeal(mDeal);
        }

        // Starts the configuration load. Its result comes back through onConfigurationLoaded,
        // which is where the deal loading and redemption setup begin.
        initConfigurationLoader(LOADER_CONFIG);
        gaTracker =  ((MainApplication) getActivity().getApplication()).getTracker(MainApplication.TrackerName.APP_TRACKER);
        String screenName = "Offer Details Screen";
        gaTracker.setScreenName(screenName);
        return view;
    }

    private void setupViews(View view){
        mScrollView = (ScrollView) view.findViewById(R.id.scroll_privilege);
        mBarcodeTextView = (TextView) view.findViewById(R.id.barcode_text_white);
        mChronometer = (Chronometer) view.findViewById(R.id.chronometer);
        mFinishTextView = (TextView) view.findViewById(R.id.textViewFinish);
        mProgressBarGroup = view.findViewById(R.id.privilege_progressbar_group);
        mRedeemCode = (LinearLayout) view.findViewById(R.id.redeem_code);
        mRedeemLayout = (LinearLayout) view.findViewById(R.id.redeem_button_layout);
        mOverlayImageView = (ImageView) view.findViewById(R.id.overlay);
        mRedeemedIconImageView = (ImageView) view.findViewById(R.id.redeemed_icon);
        mExpireIconImageView = (ImageView) view.findViewById(R.id.expire_icon);
        mRedeemOnlineBtn = (TextView) view.findViewById(R.id.redeem_online_button);
        mSeekTextView = (TextView) view.findViewById(R.id.seekText);
        mSlider = (Slider) view.findViewById(R.id.merchantSlide);
        // The slider runs from 0 to 100 and rests at 4. setupSlider snaps it back to 4 or forward
        // to 95 and treats a value above 94 as a completed swipe.
        mSlider.setMax(100);
        mSlider.setProgress(4);
        mDealImageView = (ImageView) view.findViewById(R.id.picture);
        mTitle1TextView = (TextView) view.findViewById(R.id.stage1_title);
        mTitle2TextView = (TextView) view.findViewById(R.id.stage2_title);
        mTermsConditionsView = view.findViewById(R.id.terms_conditions_button);
        mMerchantImageView = (ImageView) view.findViewById(R.id.logo);
        mMerchantName1TextView = (TextView) view.findViewById(R.id.stage1_merchant_name);
        mMerchantName2TextView = (TextView) view.findViewById(R.id.stage2_merchant_name);
        mRedeem1TextView = (TextView) view.findViewById(R.id.redeem_button);
        mRedeem2TextView = (TextView) view.findViewById(R.id.redeem_button_second_text);
        mSliderView = view.findViewById(R.id.redeem_slider);
        mInstructionView = view.findViewById(R.id.instruction);
        mTapToCopyView = view.findViewById(R.id.tap_to_copy);
        mTwitterButton = view.findViewById(R.id.sns_twitter);
        mInstagramButton = view.findViewById(R.id.sns_instagram);
        mFacebookButton = view.findViewById(R.id.sns_facebook);
        mValidTilTextView = (TextView) view.findViewById(R.id.txtValidTil);
        mViewCountTextView = (TextView) view.findViewById(R.id.txtViewCount);
        mExpandableText = (ExpandableTextView) view.findViewById(R.id.expand_text_view);
        readMoreBtn = (TextView) view.findViewById(R.id.read_more);
        imageButton = (ImageButton) view.findViewById(R.id.expand_collapse);
        TextView mOfferThanks = (TextView) view.findViewById(R.id.redeem_online_offer_thanks);
        mOfferThanks.setText(R.string.offer_thanks_text);

        mValidFor = (TextView) view.findViewById(R.id.valid_for);

        mStage1 = (LinearLayout) view.findViewById(R.id.stage1);
        mStage2 = (LinearLayout) view.findViewById(R.id.stage2);

        // stage2 is made visible first so that it gets laid out and gets a real height. The
        // listener reads that height once, removes itself and then hides the view.
        mStage2.setVisibility(View.VISIBLE);

        mStage2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                stage2Height = mStage2.getHeight();
                mStage2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mStage2.setVisibility(View.GONE);
                // Adds a tenth to the measured height with integer division: 400 px becomes 400 +
                // 40 = 440. animate later expands stage2 to this value.
                stage2Height = stage2Height + (stage2Height / 10);
            }
        });
    }

    private void setupMap(View view, Bundle savedInstanceState){
        storeMarkerMap = new HashMap<>();
        storeMap = new HashMap<>();
        mapView = (MapView) view.findViewById(R.id.mapview);
        // MapView.onCreate must receive the saved state before any other lifecycle call is
        // forwarded to it.
        mapView.onCreate(savedInstanceState);
        transparentView = (View) view.findViewById(R.id.transparent_view);
    }

    private void setupFonts(View view){
        // Applies three Roboto weights to fixed groups of view ids. The barcode text gets its own
        // font later, in setupBarcode.
        FontManager.setTypeface(view,
                "fonts/Roboto-Light.ttf",
                R.id.chronometer,
                R.id.expandable_text,
                R.id.recommended_description,
                R.id.read_more,
                R.id.redeem_button,
                R.id.redeem_button_second_text,
                R.id.stage1_title,
                R.id.stage2_title,
                R.id.stage1_merchant_name,
                R.id.stage2_merchant_name,
                R.id.terms_conditions_button,
                R.id.textViewFinish,
                R.id.you_might_also_like);
        FontManager.setTypeface(view,
                "fonts/Roboto-Medium.ttf",
                R.id.days_remaining,
                R.id.recommended_title,
                R.id.redemption_code_fixed_text,
                R.id.tap_to_copy,
                R.id.valid_for);

        FontManager.setTypeface(view,
                "fonts/Roboto-Regular.ttf",
                R.id.instruction,
                R.id.recommended_valid_until,
                R.id.seekText,
                R.id.txtValidTil,
                R.id.txtViewCount);
    }

    /**
     * Fills every static part of the screen from the deal. The redemption parts stay empty until a
     * Redemption arrives.
     */
    private void setupDeal(Deal deal){
        mDeal = deal;
        setupHeaders(deal);
        setupReadMore(deal);
        setupMerchant(deal);
        setupContent(deal);
        setupOnlineOffer(deal);
        setupValidTil(deal);
        setupSharing(deal);
        setupText(deal);
        // Pins are drawn only once. drawInfoOnMap also does nothing until the map is ready, and in
        // that case onMapReady draws them.
        if(selectedMarker == null)
            drawInfoOnMap(deal);
    }

    private void setupHeaders(Deal deal){
        Picasso.with(getActivity())
                .load(deal.getHeroPath())
                .placeholder(R.drawable.hero_placeholder)
                .into(mDealImageView);
        mTitle1TextView.setText(deal.getTitleText());
        mTitle2TextView.setText(deal.getTitleText());
        mTermsConditionsView.setOnClickListener(new TermsCallback(deal));
    }

    private void setupMerchant(Deal deal){
        Merchant merchant = deal.getMerchant();
        Picasso.with(getActivity())
                .load(merchant.getLogoPath())
                .placeholder(R.drawable.placeholder)
                .fit()
                .centerCrop()
                .into(mMerchantImageView, null);
        mMerchantName1TextView.setText(merchant.getName());
        mMerchantName2TextView.setText(merchant.getName());
    }

    private void setupContent(Deal deal){
        // A coming-soon deal disables the redeem button and only sets its first label. An
        // available deal enables it and sets both labels.
        if (deal.isComingSoon()) {
            mRedeem1TextView.setText(R.string.button_coming_soon_text);
            mRedeemLayout.setEnabled(false);
        } else {
            mRedeem1TextView.setText(R.string.button_privilege_text);
            mRedeemLayout.setEnabled(true);
            mRedeem2TextView.setText(R.string.button_privilege_text_must);
        }
    }

    private void setupOnlineOffer(Deal deal){
        // Online offers replace the swipe slider and its instructions with a tap-to-copy hint and
        // a button that opens the offer URL. Other deals keep the layout defaults.
        if (deal.isOnlineOffer()) {
            mSliderView.setVisibility(View.GONE);
            mInstructionView.setVisibility(View.GONE);
            mTapToCopyView.setVisibility(View.VISIBLE);
            mRedeemOnlineBtn.setVisibility(View.VISIBLE);
        }
    }

    private void setupSharing(Deal deal){
        // Each button shares through shareDeal with a fixed provider name.
        setupSharing(mTwitterButton, deal, "twitter");
        setupSharing(mInstagramButton, deal, "instagram");
        setupSharing(mFacebookButton, deal, "facebook");
    }

    private void setupSharing(View view, final Deal deal, final String method){
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDeal(deal, method);
            }
        });
    }

    private void shareDeal(Deal deal, String provider) {
        LocalyticsUtil.trackShare(deal, provider);

        // The server share record is sent only when the configuration is loaded and the account is
        // not anonymous. Local tracking and the share activity always run.
        if(mConfig != null) {
            // share tracking not implemented for Anonymous
            if(!mConfig.getAccount().anonymous) {
                RequestUtil.getRequestQueue(getActivity()).add(new SharesRequest(mConfig, deal.getId(), "privilege", provider, new NullListener<>(), null));
            }
        }

        UtilsActions.startShareActivity(getActivity(), deal, provider, "#galaxylife");
    }

    private void setupValidTil(Deal deal){
        setupValidTil(mValidTilTextView, deal);
        // Appends the view count after the expiry date, for example " | 1234 views".
        mViewCountTextView.setText(" | " + String.valueOf(deal.getViewCount()) + " " + getString(R.string.views));
    }

    private void setupText(Deal deal){
        mExpandableText.setText(Html.fromHtml(deal.getFullText()));
    }

    private boolean mExpanded = false;

    private void setupReadMore(final Deal deal) {
        // The label copies the expand arrow's visibility at setup time, so it is hidden whenever
        // that arrow is hidden.
        readMoreBtn.setVisibility(imageButton.getVisibility());
        readMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is chosen from the state before it flips: collapsed (false) shows
                // "read less" as the text expands. Calling imageButton performs the actual expand
                // or collapse.
                readMoreBtn.setText((mExpanded) ? R.string.privilege_read_more : R.string.privilege_read_less);
                mExpanded = !mExpanded;
                LocalyticsUtil.trackPrivilegeReadMore(deal);
                imageButton.callOnClick();
            }
        });
    }

    private void setupStartRedemption() {
        mRedeemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Online offers start the redemption at once. Other offers first show a
                // confirmation dialog whose positive button leads to onClickRedeemNow.
                if (mDeal.isOnlineOffer()) {
                    onClickRedeemNow();
                } else {
                    RedeemCallback callback = new RedeemCallback();
                    ConfirmationDialog confirmationDialog = new ConfirmationDialog.Builder(getActivity())
                            .setLayout(R.layout.dialog_redeem)
                            .setPositiveButton(R.string.redeem_button_confirm, callback)
                            .setNegativeButton(R.string.redeem_button_cancel, callback)
                            .build();
                    confirmationDialog.show();
                }
            }
        });
    }

    private void drawInfoOnMap(Deal deal) {
        // Does nothing until onMapReady has set googleMap. Both callers rely on this and call it
        // again once the map is ready.
        if (googleMap != null) {
            List<Store> stores;
            int displayLimit = 1;
            int entries = 1;

            // Only the lookup maps are cleared here; the markers are added to the map below.
            storeMarkerMap.clear();
            storeMap.clear();

            stores = deal.getMerchant().getStores();
            stores = LocationUtil.filterForStoreLocation(stores);

            // Stores are sorted nearest first only when a current location is known. Without one
            // they keep the order returned by the filter.
            if (UtilsLocation.currentLocation != null) {
                LocationUtil.calculateDistances(stores);
                Collections.sort(stores, new Comparator<Store>() {
                    public int compare(Store lhs, Store rhs) {
                        return Double.compare(lhs.getDistanceInKm(), rhs.getDistanceInKm());
                    }
                });
            }

            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (Store store : stores) {
                // Stores with a missing or zero latitude or longitude are skipped and do not count
                // toward the limit.
                if (store.getLat() == null
                        || store.getLng() == null)
                    continue;

                if (store.getLat() == 0.0
                        || store.getLng() == 0.0)
                    continue;

                // displayLimit starts at 1 and grows once per drawn pin, so the loop stops at the
                // sixth usable store and at most five pins are drawn: the nearest five when
                // distances were sorted.
                if (displayLimit > 5) {
                    break;
                }

                LatLng storeLatLng = new LatLng(store.getLat(), store.getLng());
                BitmapDescriptor icon;
                // The first drawn store gets the active pin and becomes selectedMarker. Every
                // later store gets the inactive pin.
                if (entries == 1) {
                    icon = mapPinActive;
                } else
                    icon = mapPinInactive;


                Marker newMarker = googleMap.addMarker(new MarkerOptions()
                        .icon(icon)
                        .title(store.getBranchName()).snippet(store.getAddress())
                        .position(storeLatLng));
                storeMarkerMap.put(newMarker, store.getLocId());
                storeMap.put(store.getLocId(), store);

                if (entries == 1) {
                    selectedMarker = newMarker;
                }

                entries++;
                builder.include(store.getPosition());
                displayLimit++;
            }

            // With no usable store, the method returns before the map and its overlay are made
            // visible.
            if (storeMarkerMap.size() == 0) return;

            boolean singleStore = false;
            if (storeMarkerMap.size() == 1)
                singleStore = true;

            transparentView.setVisibility(View.VISIBLE);
            mapView.setVisibility(View.VISIBLE);

            // The user's position joins the bounds, so the stores and the user both fit on screen
            // in the multi-store case.
            if (UtilsLocation.currentLocation != null) {
                LatLng userLatLng = new LatLng(
                        UtilsLocation.currentLocation.getLatitude(),
                        UtilsLocation.currentLocation.getLongitude());
                builder.include(userLatLng);
            }

            // Padding equal to the pin height keeps pins at the edge of the bounds inside the
            // view.
            int padding = mapPinActiveBitmap.getHeight();
            final LatLngBounds bounds = builder.build();

            final CameraUpdate cu;
            // A single store is centred at zoom 15. The zoomTo(14) animation runs at once, and the
            // stored update is applied when the map finishes loading.
            if (singleStore) {
                cu = CameraUpdateFactory.newLatLngZoom(selectedMarker.getPosition(), 15.0f);
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(14), 2000, null);
            } else {
                cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            }

            // The camera move waits for onMapLoaded, because a bounds-based CameraUpdate needs the
            // map to have been laid out with a size. It then opens the selected pin's info window.
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    googleMap.moveCamera(cu);
                    if(selectedMarker != null) {
                        selectedMarker.showInfoWindow();
                    }
                }
            });

            transparentView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    boolean result = false;
                    // DOWN and MOVE stop the ScrollView from taking the gesture and return false,
                    // so the touch falls through to the map. UP gives control back and consumes
                    // the event.
                    switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mScrollView.requestDisallowInterceptTouchEvent(true);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            mScrollView.requestDisallowInterceptTouchEvent(true);
                            break;
                        case MotionEvent.ACTION_UP:
                            mScrollView.requestDisallowInterceptTouchEvent(false);
                            result = true;
                            break;
                        default:
                            result = true;
                            break;
                    }
                    return result;
                }
            });

            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Markers cannot be recoloured here, so both pins are rebuilt. The old
                    // selection is redrawn with the inactive icon, the tapped one with the active
                    // icon, and storeMarkerMap is re-keyed for each.
                    final Long storeId =  storeMarkerMap.get(marker);
                    final Store store =  storeMap.get(storeId);
                    LocalyticsUtil.trackSelectedStore(mDeal, mDeal.getMerchant(), store);
                    if (selectedMarker != null) {
                        Long replacedStoreId = storeMarkerMap.get(selectedMarker);
                        Store replacedStore = storeMap.get(replacedStoreId);
                        storeMarkerMap.remove(selectedMarker);
                        selectedMarker.remove();
                        LatLng oldStoreLatLng = new LatLng(replacedStore.getLat(), replacedStore.getLng());
                        Marker oldMarker = googleMap.addMarker(new MarkerOptions()
                                .icon(mapPinInactive)
                                .title(replacedStore.getBranchName()).snippet(replacedStore.getAddress())
                                .position(oldStoreLatLng));
                        storeMarkerMap.put(oldMarker, replacedStore.getLocId());
                    }
                    storeMarkerMap.remove(marker);
                    marker.remove();
                    LatLng storeLatLng = new LatLng(store.getLat(), store.getLng());
                    Marker newMarker = googleMap.addMarker(new MarkerOptions()
                            .icon(mapPinActive)
                            .title(store.getBranchName()).snippet(store.getAddress())
                            .position(storeLatLng));
                    selectedMarker = newMarker;
                    storeMarkerMap.put(newMarker, store.getLocId());
                    newMarker.showInfoWindow();
                    new LocationCallback(mDeal).handleClick(store);
                    // Returning false keeps the map's default marker handling, so the camera can
                    // move to the marker. Then handleClick opens the store list for the tapped
                    // store.
                    return false;
                }
            });
        }
    }

    private void trackView(Deal deal, GLConfiguration config) {
        GA.gaTrackEvent(gaTracker, "Offer Details", "View Offer", deal.getTitleText(), GA.NA, GA.TYPE.EVENT);
        GA.gaTrackEvent(gaTracker, "View", "Offer Detail", deal.getGaLabel(), GA.NA, GA.TYPE.EVENT);
        // Also increments the view count for this deal id through ViewCountUtil.
        ViewCountUtil.increment(getActivity(), config, mDeal.getId());
    }

    private void checkDealStatus(Deal deal, GLConfiguration config) {
        // Sends StartRedemptionRequest with false, unlike the true sent by onClickRedeemNow. The
        // success path skips the "redeemed" tracking and only reopens a NEW or REFETCHED code.
        RequestUtil.execute(getActivity(), new StartRedemptionRequest(config, deal, false,
                mStatusSuccessCallback, mRedeemErrorCallback));
    }

    /**
     * Loads the "you might also like" deal. Load errors are only logged, so that section stays as
     * the layout defines it.
     */
    private class RelatedDealLoaderCallbacks extends RequestLoader.Callbacks<Deal> {
        private final GLConfiguration mConfig;

        public RelatedDealLoaderCallbacks(GLConfiguration config) {
            mConfig = config;
        }

        @Override
        public RequestLoader<Deal> onCreateLoader(int id, Bundle args) {
            return new RelatedDealLoader(getActivity(), mConfig, args);
        }

        @Override
        public void onLoadSuccess(RequestLoader<Deal> loader, Deal deal) {
            DebugLogger.log(TAG, "Related deal loaded.");
            setupRelatedDeal(deal);
        }

        @Override
        public void onLoadError(RequestLoader<Deal> loader, Exception error) {
            DebugLogger.log(TAG, "Failed to load related deal.");
        }
    }

    private void setupRelatedDeal(final Deal deal) {
        // A null deal, or a fragment whose view is gone, leaves the section untouched.
        if (deal == null)
            return;
        View view = getView();
        if (view == null)
            return;

        TextView titleView = (TextView) view.findViewById(R.id.recommended_description);
        titleView.setText(deal.getTitleText());
        view.findViewById(R.id.recommended_group).setVisibility(View.VISIBLE);

        View recommendedGroup = view.findViewById(R.id.recommended_group);
        recommendedGroup.setVisibility(View.VISIBLE);
        // Tapping finishes this activity and opens a new DealActivity for the related deal,
        // carrying the shared current location.
        recommendedGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                Intent intent = DealActivity.newIntent(activity, String.valueOf(deal.getId()), UtilsLocation.currentLocation);
                activity.finish();
                activity.startActivity(intent);
            }
        });
        Merchant merchant = deal.getMerchant();

        TextView merchantView = (TextView) view.findViewById(R.id.recommended_title);
        merchantView.setText(merchant.getName());
        Picasso.with(getActivity())
                .load(merchant.getLogoPath())
                .fit()
                .centerCrop()
                .into((ImageView) view.findViewById(R.id.recommended_picture), null);

        TextView validView = (TextView) view.findViewById(R.id.recommended_valid_until);
        setupValidTil(validView, deal);
    }

    private void setupValidTil(TextView textView, Deal deal){
        // Produces "<valid_till> <date>", with the date from UtilsTime.getEnglishDate on the
        // deal's expiration.
        String validTil = UtilsTime.getEnglishDate(deal.getExpiration());
        textView.setText(getString(R.string.valid_till)+ " " + validTil);
    }

    /**
     * Measured in setupViews, enlarged by setupBarcode and applied to stage2 by animate.
     */
    private int stage2Height;

    /**
     * Handles a marker tap: three GA.gaTrackEvent calls and a tracking call, then
     * LocationStoreList opens for the deal with the chosen store.
     */
    private class LocationCallback {
        private final Deal mDeal;

        LocationCallback(Deal deal) {
            mDeal = deal;
        }

        private void handleClick(Store store) {
            GA.gaTrackEvent(gaTracker, "View", "Offer Locations", mDeal.getGaLabel(), GA.NA, GA.TYPE.EVENT);
            GA.gaTrackEvent(gaTracker, "Offer", "Locations Selected", mDeal.getGaLabel(), GA.NA, GA.TYPE.EVENT);
            GA.gaTrackEvent(gaTracker, "Offer Details", "Offer Locations", mDeal.getTitleText(), GA.NA, GA.TYPE.EVENT);
            LocalyticsUtil.trackPrivilegesStoresCardViewed();
            Intent intent = LocationStoreList.newIntent(getActivity(), mDeal, store);
            startActivity(intent);
        }
    }

    /**
     * Opens TermsActivity with this deal's id, title and terms and the "privilege" type, after
     * three GA.gaTrackEvent calls.
     */
    private class TermsCallback implements View.OnClickListener {
        private final Deal mDeal;

        TermsCallback(Deal deal) {
            mDeal = deal;
        }

        @Override
        public void onClick(View v) {
            GA.gaTrackEvent(gaTracker, "View", "Offer Terms", mDeal.getGaLabel(), GA.NA, GA.TYPE.EVENT);
            GA.gaTrackEvent(gaTracker, "Offer", "Terms Selected", mDeal.getGaLabel(), GA.NA, GA.TYPE.EVENT);
            GA.gaTrackEvent(gaTracker, "Offer Details", "Terms and Conditions", mDeal.getTitleText(), GA.NA, GA.TYPE.EVENT);
            Intent intent = TermsActivity.newInstance(getActivity(), mDeal.getId(), mDeal.getTitleText(), mDeal.getTerms(), "privilege");
            startActivity(intent);
        }
    }

    private void onConfirmRedemptionSwipe(Redemption redemption) {
        confirmRedemption(redemption);
    }

    /**
     * Queues ConfirmRedemptionRequest with the current config and deal. The spinner appears only
     * while visible; both confirm callbacks hide it again.
     */
    private void confirmRedemption(Redemption redemption) {
        DebugLogger.log("PrivilegeFragment", redemption);
        ConfirmRedemptionRequest request = new ConfirmRedemptionRequest(mConfig, mDeal, redemption,
                mRedeemedSuccessCallback, mRedeemedErrorCallback);
        RequestUtil.getRequestQueue(mActivity).add(request);
        trackVerify();
        if (isVisible()) {
            mProgressBarGroup.setVisibility(View.VISIBLE);
        }
    }

    private void trackVerify() {
        GA.gaTrackEvent(gaTracker, "Offer Details", "Verify Offer", mDeal.getTitleText(), GA.NA, GA.TYPE.EVENT);
    }

    private boolean hasBeen14Days() {
        // Both values are in seconds: showRateApp stores currentTimeMillis divided by 1000. The
        // interval is compared against Constants.FOUTEEN_DAYS.
        long now = System.currentTimeMillis() / 1000;

        long lastRatingTime = UtilsTime.getLastRatingTime(getActivity());
        long interval = now - lastRatingTime;
        return interval > Constants.FOUTEEN_DAYS;
    }

    /**
     * Used by the setupFragment request. It passes straight to onRedeem with no tracking.
     */
    private final Response.Listener<Redemption> mStatusSuccessCallback = new Response.Listener<Redemption>() {
        @Override
        public void onResponse(Redemption redemption) {
            onRedeem(redemption);
        }
    };

    /**
     * Used by the user-started request. It records a redeemed event before the same onRedeem
     * handling.
     */
    private final Response.Listener<Redemption> mRedeemSuccessCallback = new Response.Listener<Redemption>() {
        @Override
        public void onResponse(Redemption redemption) {
            LocalyticsUtil.trackPrivilegeRedeemed(mDeal, true);
            onRedeem(redemption);
        }
    };

    private final Response.ErrorListener mRedeemErrorCallback = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            handleErrorResponse(error);
            Log.e(TAG, "Redeem error", error);

            // With no network response a no-network toast shows. Otherwise the error body is
            // parsed as a Redemption, so a server refusal with a status still updates the screen.
            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse == null) {
                Toast.makeText(mActivity.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            } else {
                // The parsed status ends up changing views, so a detached fragment stops here.
                if(!isAdded()) return;
                try {
                    String data = new String(networkResponse.data);
                    JSONObject test = new JSONObject(data);
                    Redemption redemption = Redemption.fromJSONObject(test);
                    redeemErrorCallback(redemption);
                } catch (JSONException e) {
                    // An unparsable error body is only logged, and the screen stays as it was.
                    Log.e(TAG, "Failed to parse networkResponse.");
                }
            }
        }
    };

    private void setupRedemption(Redemption redemption) {
        // Network callbacks can arrive after the fragment is detached, so nothing is set up then.
        if(!isAdded()) return;
        setupValidFor(redemption.getTtl());
        setupClipboard(redemption.getCode());
        if (redemption.isBarCode())
            setupBarcode();
        if (mDeal.isOnlineOffer())
            setupOnlineBtn(redemption.getUrlParams());
        else{
            setupSlider(redemption);
        }
        // The order matters: setupBarcode enlarges stage2Height before animate applies it, and the
        // countdown starts before stage2 expands.
        startCountdown(redemption);
        mScrollView.fullScroll(ScrollView.FOCUS_UP);

        animate();
    }

    private void setupValidFor(long ttl){
        String validForMsg = getString(R.string.privilege_valid_for);
        String minutesMsg = getString(R.string.minutes);
        // The TTL is in seconds and integer division drops the rest: 150 s shows "2" minutes.
        long minutes = ttl/60;
        mValidFor.setText(validForMsg + " " + minutes + " " + minutesMsg);
    }

    private void setupClipboard(final String text){
        mBarcodeTextView.setText(text);
        // Tapping the code copies it to the clipboard as plain text and shows a "copied" toast.
        mRedeemCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getActivity()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("barcode", text);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.copied), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setupBarcode(){
        // The barcode needs more room, so the height gets another tenth: 440 becomes 440 + 44 =
        // 484.
        stage2Height = stage2Height + (stage2Height/10);
        mBarcodeTextView.setTextSize(140);
        FontManager.setTypeface(mBarcodeTextView, "fonts/EAN_13_Half_Height.ttf", R.id.barcode_text_white);
    }

    private void setupOnlineBtn(final String params){
        mRedeemOnlineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The server's URL params are appended to the offer URL as given, with no
                // separator added.
                intent.setData(Uri.parse(mDeal.getOfferUrl() + params));
                startActivity(intent);
            }
        });
    }

    private void setupSlider(final Redemption redemption){
        mSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing below 70 snaps back to 4 and restores the hint. Releasing at 70 or
                // more sets 95, and that setProgress calls onProgressChanged above 94, which
                // completes the swipe.
                if (seekBar.getProgress() < 70) {
                    seekBar.setProgress(4);
                    mSeekTextView.setAlpha(1.0f);
                } else {
                    seekBar.setProgress(95);
                    mSeekTextView.setAlpha(0.0f);
                }

                mShowToast = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Above 94 counts as a completed swipe. The slider resets and is disabled until
                // the confirm fails or there is no network.
                if (seekBar.getProgress() > 94) {
                    seekBar.setProgress(4);

                    mSlider.setEnabled(false);
                    mSeekTextView.setAlpha(1.0f);

                    if (NetworkChecking.isNetworkAvailable(mActivity)){
                        onConfirmRedemptionSwipe(redemption);
                    }else{
                        if(!mShowToast) {
                            mShowToast = true;
                            Toast.makeText(mActivity.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                        }
                        // With no network the slider is re-enabled at once so that the user can
                        // swipe again.
                        mSlider.setEnabled(true);
                    }
                } else {
                    // While the thumb is elsewhere the hint text is hidden.
                    mSeekTextView.setAlpha(0.0f);
                }
            }
        });
    }

    private void animate(){
        // stage2 is given the stored height before ExpandCollapseAnimation runs; the redeem button
        // is replaced by the code view.
        mStage2.getLayoutParams().height = stage2Height;
        mStage2.startAnimation(new ExpandCollapseAnimation(mStage2, 750, 0));
        mRedeemCode.setVisibility(View.VISIBLE);
        mRedeemLayout.setVisibility(View.GONE);
    }

    private void startCountdown(final Redemption redemption){
        if (mCountdownTimer == null) {
            // The TTL is in seconds: 600 gives 600000 ms, ticking every 1000 ms through
            // UtilsTime.formatTime.
            mCountdownTimer = new CountDownTimer(redemption.getTtl() * 1000, 1000) {
                public void onTick(long millisUntilFinished) {
                    mChronometer.setText(UtilsTime.formatTime(millisUntilFinished));
                }

                public void onFinish() {
                    DebugLogger.log(TAG, "Countdown finished.");
                    // When time runs out, an online offer is confirmed automatically, while any
                    // other offer switches to the over-limit state.
                    if (mDeal.isOnlineOffer()) {
                        DebugLogger.log(TAG, "Confirming online redemption.");
                        confirmRedemption(redemption);
                    } else {
                        handleRedeemResponseStatus(RedeemStatus.OVERLIMIT);
                    }
                    // The copy and slider listeners are cleared only while visible, so a stale
                    // code can no longer be copied or confirmed.
                    if (isVisible()) {
                        mRedeemCode.setOnClickListener(null);
                        mSlider.setOnSeekBarChangeListener(null);
                    }
                }
            };
            mCountdownTimer.start();
        }
    }

    private void hideSliderView() {
        Log.d("TEST", "==================");
        Log.d("TEST", "= Redeem Finish  =");
        Log.d("TEST", "==================");
        // Shows stage1 and collapses stage2 with a one-second animation, but only if stage2 is
        // currently shown.
        mStage1.setVisibility(View.VISIBLE);

        if (mStage2.getVisibility() == View.VISIBLE) {
            mStage2.startAnimation(new ExpandCollapseAnimation(mStage2, 1000, 1));
        }
    }

    private void handleRedeemResponseStatus(RedeemStatus redeemStatus) {
        DebugLogger.funcHeader(TAG);
        // The stage views change only when the fragment is visible. The result below is still
        // applied, except for OVERLIMIT.
        if(isVisible()) {
            hideSliderView();
        }

        // Statuses other than the ones listed only hide the slider view.
        switch (redeemStatus) {
            case REDEEMED:
                showRedeemed();
                break;

            case OVERLIMIT:
                if(isVisible())
                    showOverlimit();
                break;

            case EXPIRED:
            case EXHAUSTED:
                showExpired();
                break;
        }
    }

    private void showRedeemed() {
        // Hides the redeem button and shows the overlay with the redeemed icon and thank-you text.
        mFinishTextView.setText(R.string.offer_thanks_text);
        mRedeemLayout.setVisibility(View.GONE);
        mRedeemedIconImageView.setVisibility(View.VISIBLE);
        mOverlayImageView.setVisibility(View.VISIBLE);
        mExpireIconImageView.setVisibility(View.GONE);
        mFinishTextView.setVisibility(View.VISIBLE);
    }

    private void showOverlimit() {
        DebugLogger.log(TAG, "===============");
        DebugLogger.log(TAG, "== over limit ==");
        DebugLogger.log(TAG, "===============");
        // won't show this for online offers
        if (mDeal.isOnlineOffer()) {
            DebugLogger.log(TAG, "online offer");
        } else {
            // Fills the over-limit message with the profile's first name; it needs mConfig, which
            // onConfigurationLoaded sets.
            String format = getString(R.string.redeemed_overlimit);
            mFinishTextView.setText(String.format(format, mConfig.getProfile().getFirstName()));
            mRedeemLayout.setVisibility(View.GONE);
            mRedeemedIconImageView.setVisibility(View.GONE);
            mOverlayImageView.setVisibility(View.VISIBLE);
            mExpireIconImageView.setVisibility(View.VISIBLE);
            mFinishTextView.setVisibility(View.VISIBLE);
        }

    }

    private void showExpired() {
        // Same layout as over-limit, with the expired message formatted with the profile's first
        // name.
        String format = getString(R.string.redeemed_expired);
        mFinishTextView.setText(String.format(format, mConfig.getProfile().getFirstName()));
        mRedeemLayout.setVisibility(View.GONE);
        mRedeemedIconImageView.setVisibility(View.GONE);
        mOverlayImageView.setVisibility(View.VISIBLE);
        mExpireIconImageView.setVisibility(View.VISIBLE);
        mFinishTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Null until onMapReady. drawInfoOnMap checks it first.
     */
    private GoogleMap googleMap;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        // The map toolbar is enabled only when GooglePlayUtil reports maps as enabled.
        if (GooglePlayUtil.isGoogleMapsEnabled(mActivity)) {
            googleMap.getUiSettings().setMapToolbarEnabled(true);
        } else {
            googleMap.getUiSettings().setMapToolbarEnabled(false);
        }
        googleMap.setMyLocationEnabled(true);

        MapsInitializer.initialize(getActivity());

        // The pins are decoded before drawInfoOnMap runs, because it uses them and uses the active
        // pin's height as padding.
        mapPinActiveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_pin_active);
        mapPinActive = BitmapDescriptorFactory.fromBitmap(mapPinActiveBitmap);

        Bitmap mapPinInactiveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_pin_inactive);
        mapPinInactive = BitmapDescriptorFactory.fromBitmap(mapPinInactiveBitmap);

        // The map is drawn here when the deal arrived before the map, unless pins were already
        // placed.
        if (mDeal != null && selectedMarker == null) {
            drawInfoOnMap(mDeal);
        }
    }

    /**
     * Used for the confirm button. The cancel button and a dismiss by back or outside touch
     * cancel.
     */
    private class RedeemCallback implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            onClickRedeemNow();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
        }
    }

    private void onClickRedeemNow() {
        // Non-anonymous users need an S3O login before the start request is sent. Anonymous users,
        // and the case where no configuration is loaded yet, take the guest flow.
        if (mConfig != null && !mConfig.getAccount().anonymous) {
            if(!PrefUtils.hasS3OLoggedIn(mActivity)) {
                S3OSamsungActivity.launch(mActivity, RC_S3O_SAMSUNG);
            } else {
                // The true flag and mRedeemSuccessCallback mark this as the user-started
                // redemption.
                StartRedemptionRequest request = new StartRedemptionRequest(mConfig, mDeal, true,
                        mRedeemSuccessCallback, mRedeemErrorCallback);
                RequestUtil.getRequestQueue(getActivity()).add(request);
                trackDeal();
            }
        } else {
            //Guest flow
            LocalyticsUtil.trackPrivilegeRedeemed(mDeal, false);
            // The host activity is cast to AccountManagerCallback, so it must implement that
            // interface for the guest flow to work.
            S3OAccountManager.get(mActivity).addLoginAccount(mActivity, (AccountManagerCallback<Bundle>) mActivity, null);
        }
    }

    private void trackDeal() {
        GA.gaTrack(gaTracker, "Offer verify");
        GA.gaTrackEvent(gaTracker, "View", "Offer Verify", mDeal.getGaLabel(), GA.NA, GA.TYPE.EVENT);
        GA.gaTrackEvent(gaTracker, "Offer", "Verify Selected", mDeal.getGaLabel(), GA.NA, GA.TYPE.EVENT);
    }

    private void onRedeem(Redemption redemption) {
        DebugLogger.log(TAG, "Redemption successfully started.");
        DebugLogger.log(TAG, redemption);
        RedeemStatus redeemStatus = redemption.getRedemptionStatus();
        // Only NEW and REFETCHED start the code display; every other status is ignored on this
        // success path.
        switch (redeemStatus) {
            case NEW:
            case REFETCHED:
                setupRedemption(redemption);
                break;
        }
    }

    private void redeemErrorCallback(Redemption redemption) {
        RedeemStatus redeemStatus = redemption.getRedemptionStatus();
        // On the error path, AVAILABLE changes nothing, and every other status besides NEW and
        // REFETCHED goes to handleRedeemResponseStatus.
        switch (redeemStatus) {
            case NEW:
            case REFETCHED:
                setupRedemption(redemption);
                break;
            case AVAILABLE:
                break;
            case OVERLIMIT:
            case EXHAUSTED:
            case EXPIRED:
            default:
                handleRedeemResponseStatus(redeemStatus);
                break;
        }
    }

    private void handleErrorResponse(VolleyError error) {
        // Delegates to the base fragment's onErrorResponse.
        super.onErrorResponse(error);
    }

    private final Response.Listener<Redemption> mRedeemedSuccessCallback = new Response.Listener<Redemption>() {
        @Override
        public void onResponse(Redemption redemption) {
            mProgressBarGroup.setVisibility(View.GONE);
            DebugLogger.funcHeader(TAG);
            DebugLogger.log(TAG, redemption);
            LocalyticsUtil.trackPrivilegeVerified(mDeal);
            // A countdown that ends after the screen is gone still confirms; nothing is shown.
            if (!isAdded()) return;
            // Only OK runs the success flow and starts UpdateAppboyService. Every status ends in
            // the redeemed state through the call after the switch.
            RedeemedStatus status = RedeemedStatus.fromString(redemption.getStatus());
            switch (status) {
                case OK: {
                    onSuccess();
                    Activity activity = getActivity();
                    activity.startService(UpdateAppboyService.newInstance(activity, mConfig));
                    break;
                }
                default:
                    // other statuses still end in the redeemed state below
                    break;
            }
            handleRedeemResponseStatus(RedeemStatus.REDEEMED);
        }

        private void onSuccess() {
            Intent i = new Intent();
            i.putExtra("Message", "REDEEMED");
            // Result code 99 with Message "REDEEMED" tells the calling activity that the deal was
            // redeemed.
            getActivity().setResult(99, i);

            // Non-online offers show the rating dialog when more than the fixed interval has
            // passed since the last rating. Otherwise the thank-you dialog appears.
            if (!mDeal.isOnlineOffer() && hasBeen14Days()) {
                showRateApp();
            } else {
                showThankYou();
            }
        }

        private void showThankYou() {
            new ConfirmationDialog.Builder(mActivity)
                    .setLayout(R.layout.dialog_thank_you)
                    .setPositiveButton(R.string.redeem_thank_you_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the thank-you dialog finishes the activity.
                            getActivity().finish();
                        }
                    }).build().show();
        }

        private void showRateApp() {
            // The prompt time is stored in seconds first, so hasBeen14Days measures the next
            // interval from now.
            UtilsTime.setLastRatingTime(getActivity(), System.currentTimeMillis() / 1000);
            DialogRateThisApp dialog = new DialogRateThisApp();
            dialog.show(getFragmentManager(), "dialog");
        }
    };

    private final Response.ErrorListener mRedeemedErrorCallback = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            handleErrorResponse(error);
            Log.e(TAG, "Redeemed error", error);
            // Hides the spinner and re-enables the slider, which was disabled when the swipe
            // completed, so the user can retry.
            mProgressBarGroup.setVisibility(View.GONE);
            mSlider.setEnabled(true);
        }
    };

    private class DealLoaderCallbacks extends RequestLoader.Callbacks<Deal> {
        private final GLConfiguration mConfig;

        public DealLoaderCallbacks(GLConfiguration config) {
            mConfig = config;
        }

        @Override
        public RequestLoader<Deal> onCreateLoader(int id, Bundle args) {
            return new DealLoader(getActivity(), mConfig, args);
        }

        @Override
        public void onLoadSuccess(RequestLoader<Deal> loader, Deal deal) {
            DebugLogger.log(TAG, "Deal loaded.");
            loadRelatedDeal(deal.getId());
            setupDeal(deal);
            setupFragment(mConfig);
        }

        @Override
        public void onLoadError(RequestLoader<Deal> loader, Exception error) {
            DebugLogger.log(TAG, "Failed to load deal.");
            // A deal that cannot load sends the user to NewHomeActivity in a cleared task, which
            // removes this screen from the back stack.
            Activity activity = getActivity();
            Intent intent = new Intent(activity, NewHomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
    }
}
