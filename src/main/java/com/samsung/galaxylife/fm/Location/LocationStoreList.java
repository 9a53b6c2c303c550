/*
 * Shows a merchant's stores as list rows and as Google Map pins, with one selected store
 * highlighted in both. onCreate reads a deal or a merchant from the intent, filters the stores,
 * sorts them by distance when a location is known and attaches the adapter. onResume requests the
 * map, and onMapReady builds the pin icons before drawInfoOnMap adds the markers. Marker clicks
 * and row taps share selectedStore, selectedMarker, storeMarkerMap and mStores; each one swaps
 * pins and moves the highlighted row. Orientation readings refresh the rows, and a Play services
 * location client can raise a dialog that offers the location settings.
 */
package com.samsung.galaxylife.fm.Location;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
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
import com.samsung.galaxylife.BaseGLActivity;
import com.samsung.galaxylife.ConfirmationDialog;
import com.samsung.galaxylife.R;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.fm.util.UtilsLocation;
import com.samsung.galaxylife.loaders.GLConfigurationLoader;
import com.samsung.galaxylife.loaders.MerchantLoader;
import com.samsung.galaxylife.loaders.RequestLoader;
import com.samsung.galaxylife.models.Deal;
import com.samsung.galaxylife.models.Merchant;
import com.samsung.galaxylife.models.Store;
import com.samsung.galaxylife.util.ActionBarUtil;
import com.samsung.galaxylife.util.DebugLogger;
import com.samsung.galaxylife.util.GooglePlayUtil;
import com.samsung.galaxylife.util.LocalyticsUtil;
import com.samsung.galaxylife.util.LocationUtil;
import com.samsung.galaxylife.util.PermissionUtil;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Activity entry point. It receives the map through OnMapReadyCallback and the state of its
 * GoogleApiClient through the two connection interfaces, all implemented below.
 */
public class LocationStoreList extends BaseGLActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    // Configuration loader
    private static final int LOADER_CONFIG = 1;
    /**
     * Loader id for the merchant request that onConfigurationLoaded starts once the configuration
     * is available.
     */
    private static final int LOADER_STORES = 4;
    private static final String EXTRA_MERCHANT = "merchant";
    /**
     * Despite its value, this key carries a Store parcel: the store to highlight when the screen
     * is opened for a deal.
     */
    private static final String EXTRA_SELECTED_STORE = "merchant_location";
    private static final String EXTRA_DEAL = "deal";
    /**
     * Request code passed to startResolutionForResult when the Play services connection fails with
     * a resolvable error.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;

    private MapView mapView;
    private GoogleMap googleMap;
    /**
     * Links each marker on the map to its store. Selection changes remove markers and add new
     * ones, so every remove or add here must be paired with the matching map call. That way each
     * drawn marker can still be resolved to its store on click.
     */
    private HashMap<Marker, Store> storeMarkerMap;

    /**
     * Bounds are set in onCreate because setCompoundDrawables, used when binding rows, draws a
     * drawable only within its own bounds.
     */
    private Drawable iconCallActive, iconNavActive;
    private Drawable iconCallInactive, iconNavInactive;

    /**
     * Built in onMapReady from resource bitmaps. The active pin marks the selected store and the
     * inactive pin marks the others.
     */
    private BitmapDescriptor mapPinActive, mapPinInactive;
    /**
     * Kept as a bitmap so its height can serve as the camera padding when fitting bounds.
     */
    private Bitmap mapPinActiveBitmap;
    /**
     * Marker currently drawn with the active pin. It stays null until a marker for selectedStore
     * has been added, and onMapReady uses that to decide whether markers still need drawing.
     */
    private Marker selectedMarker;
    /**
     * Created in drawInfoOnMap on the main thread. It schedules hideInfoRunnable so the selected
     * marker's info window closes after 3000 ms.
     */
    private Handler hideInfoHandler;
    /**
     * Compared with ==, not by id, against the merchant's stores, so it must hold the same
     * instance that list holds.
     */
    private Store selectedStore;
    private ListView storesListView;

    private StoreListAdapter mStoresAdapter;
    private List<Store> mStores;

    // Compass related variables
    private SensorManager mSensorManager;
    /**
     * Latest orientation sensor values; index 0 is the azimuth used by the compass listener.
     */
    private float[] mSensors = null;

    // Location related variables
    private Location mLoc = null;
    /**
     * Azimuth at the last list refresh, compared with each new reading to decide whether to
     * redraw.
     */
    private float mAzimuth;
    private LocationManager mLocationManager;

    /**
     * Item count the scroll listener records when the last row becomes visible.
     */
    private int mPreLast;
    private Merchant mMerchant;
    private Deal mDeal;
    /**
     * True when opened with a deal. In that case the camera jumps to the selected store instead of
     * fitting all stores, and no first store is selected by default.
     */
    private boolean mDisplayDeal = false;

    private Typeface typefaceLight, typefaceMedium;

    private GoogleApiClient mGoogleApiClient;

    /**
     * Stops a second turn-on-location dialog from opening while one is shown. Every button and
     * dismiss path of TurnOnLocationDialogCallback clears it.
     */
    private boolean turnOnDialogShowed = false;
    /**
     * Set when the dialog is first shown and never cleared in this class, so availability updates
     * can raise the dialog at most once per activity instance.
     */
    private boolean turnOnDialogRequested = false;
    /**
     * Fused location callback; only its availability notifications are acted on.
     */
    private final LocationCallback mLocationCallback = new Callback();

    /**
     * Intent for a deal without a preselected store, so no pin starts active.
     */
    public static Intent newIntent(Context context, Deal d) {
        Intent intent = new Intent(context, LocationStoreList.class);
        intent.putExtra(EXTRA_DEAL, d);
        return intent;
    }

    /**
     * Intent for a deal that also names the store to highlight; onCreate matches it to the
     * merchant's own store by location id.
     */
    public static Intent newIntent(Context context, Deal d, Store selectedStore) {
        Intent intent = new Intent(context, LocationStoreList.class);
        intent.putExtra(EXTRA_DEAL, d);
        intent.putExtra(EXTRA_SELECTED_STORE, selectedStore);
        return intent;
    }

    /**
     * Intent for a merchant alone; onCreate then selects the first store of the filtered, possibly
     * distance-sorted list.
     */
    public static Intent newIntent(Context context, Merchant merchant) {
        Intent intent = new Intent(context, LocationStoreList.class);
        intent.putExtra(EXTRA_MERCHANT, merchant);
        return intent;
    }

    @Override
    protected String getScreen() {
        return "LocationStoreList";
    }

    /**
     * Order matters. The map view must receive onCreate with the saved state before any map calls,
     * and mStores must be filtered and sorted before the adapter is attached. The API client is
     * connected last, so onConnected finds everything else set up. A merchant intent leaves mDeal
     * null, which switches off every tracking call guarded by mDeal below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_locations);

        storeMarkerMap = new HashMap<>();

        // Loads the app configuration; onConfigurationLoaded runs when it arrives and starts the
        // merchant loader.
        initConfigurationLoader(LOADER_CONFIG);

        Intent intent = getIntent();
        // The merchant is taken from the deal, so the deal must carry one.
        if (intent.hasExtra(EXTRA_DEAL)) {
            Deal deal = intent.getParcelableExtra(EXTRA_DEAL);
            mDeal = deal;
            mMerchant = deal.getMerchant();
            mDisplayDeal = true;
            // The parceled store is a separate object from the deal merchant's stores. The loop
            // swaps in the instance with the same location id so the reference comparisons in
            // drawInfoOnMap and the marker lookup find it. The loop has no break, so with
            // duplicate ids the last match wins; with no match the parceled copy is kept.
            if (intent.hasExtra(EXTRA_SELECTED_STORE)) {
                selectedStore = intent.getParcelableExtra(EXTRA_SELECTED_STORE);
                for (Store store : mMerchant.getStores()) {
                    if (store.getLocId() == selectedStore.getLocId()) {
                        selectedStore = store;
                    }
                }
            }
        } else {
            // No deal: the merchant extra supplies the stores and deal-only behaviour stays off.
            mMerchant = (Merchant) intent.getParcelableExtra(EXTRA_MERCHANT);
            mDisplayDeal = false;
        }

        new ActionBarUtil.ActionBarBuilder(this)
                .setBackground(R.drawable.background_actionbar)
                .build();

        storesListView = (ListView) findViewById(R.id.storesListView);

        // Compass related init
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // Location related init
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Tracks when the list has been scrolled to its end. With firstVisibleItem 5,
        // visibleItemCount 4 and totalItemCount 9 the last item is showing, so mPreLast becomes 9,
        // and later callbacks at the same end change nothing.
        storesListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int lastItem = firstVisibleItem + visibleItemCount;
                if (lastItem == totalItemCount) {
                    if (mPreLast != lastItem) { //to avoid multiple calls for last item
                        mPreLast = lastItem;
                    }
                }
            }
        });
        // mStores is the filtered list the adapter shows, while the map draws from
        // mMerchant.getStores() directly, so a store can have a pin without a row.
        mStores = mMerchant.getStores();
        mStores = LocationUtil.filterForStoreLocation(mStores);

        if (UtilsLocation.currentLocation != null) {
            // Distances are filled in only when a current location is known. The sort then orders
            // rows nearest first by getDistanceInKm; without a location the filtered order is
            // kept.
            LocationUtil.calculateDistances(mStores);

            // Sort stores in order shortest to longest distance
            Collections.sort(mStores, new Comparator<Store>() {
                @Override
                public int compare(Store lhs, Store rhs) {
                    return Double.compare(lhs.getDistanceInKm(), rhs.getDistanceInKm());
                }
            });
        }

        // Outside deal mode the first row becomes the selection, which is the nearest store when
        // the sort above ran.
        if (!mDisplayDeal && !mStores.isEmpty()) {
            // Not drawing deal
            selectedStore = mStores.get(0);
        }

        // Loaded once here and reused by every getView call rather than created per row.
        typefaceLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        typefaceMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");

        iconCallActive = ContextCompat.getDrawable(this, R.drawable.icon_call_active);
        // Each icon gets bounds equal to its intrinsic size, which setCompoundDrawables needs in
        // order to draw it.
        iconCallActive.setBounds(0, 0, iconCallActive.getIntrinsicWidth(), iconCallActive.getIntrinsicHeight());
        iconNavActive = ContextCompat.getDrawable(this, R.drawable.icon_direction_active);
        iconNavActive.setBounds(0, 0, iconNavActive.getIntrinsicWidth(), iconNavActive.getIntrinsicHeight());
        iconCallInactive = ContextCompat.getDrawable(this, R.drawable.icon_call_inactive);
        iconCallInactive.setBounds(0, 0, iconCallInactive.getIntrinsicWidth(), iconCallInactive.getIntrinsicHeight());
        iconNavInactive = ContextCompat.getDrawable(this, R.drawable.icon_direction_inactive);
        iconNavInactive.setBounds(0, 0, iconNavInactive.getIntrinsicWidth(), iconNavInactive.getIntrinsicHeight());

        mapView = (MapView) findViewById(R.id.mapview);
        // MapView needs its host's lifecycle calls forwarded; onResume, onPause, onDestroy and
        // onSaveInstanceState below forward the rest.
        mapView.onCreate(savedInstanceState);

        // With no stores no adapter is attached, so mStoresAdapter stays null; the sensor listener
        // checks for that before refreshing.
        if (mStores.size() > 0) {
            initListView();
        } else {
            initConfigurationLoader(LOADER_CONFIG);
        }

        // Client for fused location. It is connected here and disconnected in onStop, and
        // onConnected uses it to request updates and read availability.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    /**
     * The adapter reads mStores directly, so mStores must already be filtered and sorted when this
     * runs.
     */
    private void initListView() {
        mStoresAdapter = new StoreListAdapter();
        storesListView.setAdapter(mStoresAdapter);
    }

    /**
     * Undoes what onResume and onCreate registered: the compass listener, the network location
     * updates and the API client connection.
     */
    @Override
    public void onStop() {
        mSensorManager.unregisterListener(mSensListener);

        // removeUpdates is called only with the permission granted, which is the same condition
        // under which onResume registered the listener.
        if (PermissionUtil.isRequiredPermissionAvailable(getApplicationContext())) {
            mLocationManager.removeUpdates(mLocListener);

        }

        mGoogleApiClient.disconnect();
        super.onStop();
    }

    /**
     * Forwarded so the map view pauses with the activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * getMapAsync runs on every resume, so onMapReady can be called more than once; its
     * selectedMarker check stops markers being drawn again once a selection exists. The map is
     * requested only with location permission because onMapReady turns on the my-location layer.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        if (PermissionUtil.isRequiredPermissionAvailable(this)) {
            mapView.getMapAsync(this);
        }

        // The first orientation sensor is used. With none, the rows are never refreshed for
        // heading changes.
        List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
        if (!sensors.isEmpty()) {
            mSensorManager.registerListener(mSensListener, sensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
        }


        // Network-provider fixes go into mLoc at most every five minutes or ten metres, and only
        // with the permission granted.
        if (PermissionUtil.isRequiredPermissionAvailable(getApplicationContext())) {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    TimeUnit.MINUTES.toMillis(5), 10, mLocListener);
        }
    }

    /**
     * Forwards the outgoing state to the map view, so its state ends up in the same bundle later
     * handed to mapView.onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Forwarded so the map view releases its resources with the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * Turns on gestures and the my-location layer while hiding the library's own my-location
     * button, then builds both pin descriptors. Markers are drawn only on a ready call that has a
     * merchant and no selected marker yet.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        this.googleMap.getUiSettings().setAllGesturesEnabled(true);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        this.googleMap.setMyLocationEnabled(true);


        // BitmapDescriptorFactory needs the maps library initialized, so this call comes before
        // the pin descriptors are built.
        MapsInitializer.initialize(this);
        mapPinActiveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_pin_active);
        mapPinActive = BitmapDescriptorFactory.fromBitmap(mapPinActiveBitmap);
        Bitmap mapPinInactiveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_pin_inactive);
        mapPinInactive = BitmapDescriptorFactory.fromBitmap(mapPinInactiveBitmap);
        if (mMerchant != null && selectedMarker == null) {
            drawInfoOnMap(mMerchant);
        }
    }

    private void drawInfoOnMap(final Merchant merchant) {
        if (googleMap != null) {
            mapView.setVisibility(View.VISIBLE);

            List<Store> stores = merchant.getStores();
            hideInfoHandler = new Handler();

            for (Store store : stores) {
                // Stores whose latitude or longitude is exactly zero get no marker. onMapLoaded
                // repeats the same test when building camera bounds, so both sets match.
                if (store.getLat() != 0 && store.getLng() != 0) {
                    LatLng storeLatLng = new LatLng(store.getLat(), store.getLng());
                    BitmapDescriptor bitmapDescriptor = mapPinInactive;
                    // Reference comparison: only the exact selectedStore instance gets the active
                    // pin and becomes selectedMarker.
                    if (store == selectedStore) {
                        bitmapDescriptor = mapPinActive;
                    }
                    Marker newMarker = googleMap.addMarker(
                            new MarkerOptions()
                                    .icon(bitmapDescriptor)
                                    .title(store.getBranchName())
                                    .snippet(store.getAddress())
                                    .position(storeLatLng));

                    storeMarkerMap.put(newMarker, store);
                    if (store == selectedStore) {
                        selectedMarker = newMarker;
                        // In deal mode the camera goes straight to the selected pin at zoom level
                        // 10; merchant mode instead frames the camera in onMapLoaded.
                        if (mDisplayDeal) {
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(newMarker.getPosition(),
                                    10);
                            googleMap.moveCamera(cameraUpdate);
                        }
                    }
                }
            }
            // Bounds fitting waits until the map has loaded, since newLatLngBounds with padding
            // needs the map view to have its size.
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    if (!mDisplayDeal) {
                        // Merchant mode: the bounds cover every store with coordinates and, when
                        // known, the user's position, so all of them appear on screen.
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (Store store : mMerchant.getStores()) {
                            if (store.getLat() != 0 && store.getLng() != 0) {
                                builder.include(store.getPosition());
                            }
                        }

                        if (UtilsLocation.currentLocation != null) {
                            LatLng userLatLng = new LatLng(UtilsLocation.currentLocation.getLatitude(),
                                    UtilsLocation.currentLocation.getLongitude());

                            builder.include(userLatLng);

                            // With a single store, the user's position is mirrored through the pin
                            // so the pin sits at the centre of the bounds. Example: a pin at (10,
                            // 20) and a user at (9, 21) give distances 1 and 1. The pin's latitude
                            // is higher, so lat = 11; its longitude is lower, so lng = 19. The
                            // included point (11, 19) balances the user on the other side.
                            if (merchant.getStores().size() == 1) {
                                // Relies on drawInfoOnMap having set selectedMarker for that
                                // single store.
                                LatLng markerPosition = selectedMarker.getPosition();

                                double latDistance = Math.abs(markerPosition.latitude - userLatLng.latitude);
                                double lngDistance = Math.abs(markerPosition.longitude - userLatLng.longitude);

                                double lat;
                                if (markerPosition.latitude > userLatLng.latitude) {
                                    lat = markerPosition.latitude + latDistance;
                                } else {
                                    lat = markerPosition.latitude - latDistance;
                                }

                                double lng;
                                if (markerPosition.longitude > userLatLng.longitude) {
                                    lng = markerPosition.longitude + lngDistance;
                                } else {
                                    lng = markerPosition.longitude - lngDistance;
                                }

                                LatLng counterPosition = new LatLng(lat, lng);
                                builder.include(counterPosition);
                            }
                        }
                        // Padding equals the pin bitmap's height in pixels, so pins at the edge of
                        // the bounds are not cut off.
                        int padding = mapPinActiveBitmap.getHeight();
                        final LatLngBounds bounds = builder.build();

                        final CameraUpdate cameraUpdate;
                        // With one store the camera centres its pin at zoom 15 instead of fitting
                        // the bounds. An animated zoom to 14 over 2000 ms is issued just before
                        // that move.
                        if (merchant.getStores().size() == 1) {
                            cameraUpdate = CameraUpdateFactory.newLatLngZoom(selectedMarker.getPosition(), 15);
                            googleMap.animateCamera(CameraUpdateFactory.zoomTo(14), 2000, null);
                        } else {
                            cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                        }
                        googleMap.moveCamera(cameraUpdate);
                    }

                    // Runs in both modes: the selected pin shows its info window, and the list
                    // scrolls to and highlights the matching row.
                    if (selectedStore != null) {
                        // Display selected store always
                        if (selectedMarker != null) {
                            selectedMarker.showInfoWindow();
                            // The map toolbar is offered only when GooglePlayUtil reports the
                            // Google Maps app as enabled.
                            if (GooglePlayUtil.isGoogleMapsEnabled(LocationStoreList.this)) {
                                // Enable map toolbar to display location pin in Google Maps
                                googleMap.getUiSettings().setMapToolbarEnabled(true);
                            } else {
                                googleMap.getUiSettings().setMapToolbarEnabled(false);
                            }
                            // Removing before posting leaves at most one pending hide, so a fresh
                            // selection restarts the 3000 ms countdown instead of being cut short
                            // by an older one.
                            hideInfoHandler.removeCallbacks(hideInfoRunnable);
                            hideInfoHandler.postDelayed(hideInfoRunnable, 3000);
                        }
                        // The row index is looked up in mStores, the filtered list; position 0
                        // scrolls the first row to the top.
                        int position = mStores.indexOf(selectedStore);

                        storesListView.smoothScrollToPositionFromTop(position, 0);
                        // The highlighted row follows selectedRow, and the notifyDataSetChanged
                        // call below rebinds the visible rows so the highlight appears.
                        mStoresAdapter.setSelectedRow(position);

                        storesListView.setSelected(true);
                        mStoresAdapter.notifyDataSetChanged();
                    }
                }
            });

            // A click swaps pins. The previously selected marker is removed and re-added with the
            // inactive icon, and the clicked marker is removed and re-added with the active icon.
            // storeMarkerMap is updated for both, so each store keeps a resolvable marker.
            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Looked up before the marker is removed, since afterwards it is no longer a
                    // key.
                    final Store store = storeMarkerMap.get(marker);
                    // The store selection is tracked only when the screen was opened for a deal.
                    if (mDeal != null) {
                        LocalyticsUtil.trackSelectedStore(mDeal, mMerchant, store);
                    }

                    if (selectedMarker != null) {
                        // Reset current image
                        Store replacedStore = storeMarkerMap.get(selectedMarker);
                        // The old entry is dropped along with its marker before the inactive copy
                        // is registered.
                        storeMarkerMap.remove(selectedMarker);
                        selectedMarker.remove();

                        LatLng oldStoreLatLng = new LatLng(replacedStore.getLat(), replacedStore.getLng());
                        Marker oldMarker = googleMap.addMarker(
                                new MarkerOptions()
                                        .icon(mapPinInactive)
                                        .title(replacedStore.getBranchName())
                                        .snippet(replacedStore.getAddress())
                                        .position(oldStoreLatLng));
                        storeMarkerMap.put(oldMarker, replacedStore);
                    }

                    // Set before the indexOf below, so the list follows the clicked store.
                    selectedStore = store;

                    storeMarkerMap.remove(marker);
                    marker.remove();
                    LatLng storeLatLng = new LatLng(store.getLat(), store.getLng());

                    Marker newMarker = googleMap.addMarker(
                            new MarkerOptions()
                                    .icon(mapPinActive)
                                    .title(store.getBranchName())
                                    .snippet(store.getAddress())
                                    .position(storeLatLng));

                    selectedMarker = newMarker;
                    storeMarkerMap.put(newMarker, store);
                    newMarker.showInfoWindow();

                    if (GooglePlayUtil.isGoogleMapsEnabled(LocationStoreList.this)) {
                        // Enable map toolbar to display location pin in Google Maps
                        googleMap.getUiSettings().setMapToolbarEnabled(true);
                    } else {
                        googleMap.getUiSettings().setMapToolbarEnabled(false);
                    }

                    // Row selection and focus are posted so they run after the current click
                    // handling returns.
                    final int position = mStores.indexOf(selectedStore);
                    // Post, run later
                    storesListView.post(new Runnable() {
                        @Override
                        public void run() {
                            storesListView.setSelection(position);
                            View v = storesListView.getChildAt(position);
                            if (v != null) {
                                v.requestFocus();
                            }
                        }
                    });

                    mStoresAdapter.setSelectedRow(position);
                    mStoresAdapter.notifyDataSetChanged();

                    // Same single-pending-hide rule as in onMapLoaded.
                    hideInfoHandler.removeCallbacks(hideInfoRunnable);
                    hideInfoHandler.postDelayed(hideInfoRunnable, 3000);
                    // Returning false lets the map apply its default click behaviour, which moves
                    // the camera to the marker and opens its info window.
                    return false;
                }
            });
        }
    }

    // Compass Listener and initialisation
    private final SensorEventListener mSensListener = new SensorEventListener() {
        boolean firstTime = true;

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        // The first reading only seeds mAzimuth. After that, rows are redrawn when the heading
        // differs from the last redraw by more than 5, or when the two readings sum to under 5.
        // Example: last 100 and reading 103 differ by 3 and sum to 203, so nothing happens;
        // reading 106 differs by 6, so mAzimuth becomes 106 and the rows rebind.
        @Override
        public void onSensorChanged(SensorEvent event) {
            // The event's values array is kept by reference.
            mSensors = event.values;
            if (firstTime) {
                mAzimuth = mSensors[0];
                firstTime = false;
            }
            if (Math.abs(mAzimuth - mSensors[0]) > 5 ||     //for compass to be more smoother
                    Math.abs(mAzimuth + mSensors[0]) < 5) {
                mAzimuth = mSensors[0];
                // Update UI only if sensor values changed
                if (mStoresAdapter != null) {
                    // Null when onCreate found no stores and attached no adapter.
                    mStoresAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    // Location Listener
    private final LocationListener mLocListener = new LocationListener() {
        // Keeps the newest network fix in mLoc; a disabled provider clears it.
        @Override
        public void onLocationChanged(Location location) {
            mLoc = location;
        }

        @Override
        public void onProviderDisabled(String provider) {
            mLoc = null;
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Runs once the client connects. With location permission it asks the fused provider for
     * high-accuracy updates on the main looper, at a 10 s interval, never faster than every 5 s,
     * and only after 200 m of movement. It then checks whether location is available at all.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (PermissionUtil.isRequiredPermissionAvailable(this)) {
            LocationRequest request = new LocationRequest();
            request.setFastestInterval(TimeUnit.SECONDS.toMillis(5));
            request.setInterval(TimeUnit.SECONDS.toMillis(10));
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            request.setSmallestDisplacement(200);

            // Checked again because the request is made only on a connected client.
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        mGoogleApiClient, request, mLocationCallback, Looper.getMainLooper()).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        // The availability read may be null; updateLocationAvailability treats
                        // that as unavailable.
                        updateLocationAvailability(LocationServices.FusedLocationApi.getLocationAvailability(mGoogleApiClient));
                    }
                });
            }
        }
    }

    /**
     * Only logged; no state changes.
     */
    @Override
    public void onConnectionSuspended(int i) {
        DebugLogger.log("BaseGLActivity", "Connection suspended.");
    }

    /**
     * A resolvable failure hands off to the Play services resolution screen with
     * REQUEST_RESOLVE_ERROR. If that intent cannot be sent, a new connect attempt is made;
     * unresolvable failures are ignored.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                mGoogleApiClient.connect();
            }
        }
    }

    /**
     * Shows the dialog only when none is open. Both flags are set before show(), so a callback
     * arriving meanwhile cannot open another.
     */
    private void showTurnOnDialog() {
        if (!turnOnDialogShowed) {
            TurnOnLocationDialogCallback callback = new TurnOnLocationDialogCallback();
            final ConfirmationDialog dialog = new ConfirmationDialog.Builder(this)
                    .setLayout(R.layout.dialog_turn_on_location)
                    .setPositiveButton(R.string.ok, callback)
                    .setNegativeButton(R.string.cancel, callback)
                    .setOnDismissListener(callback)
                    .buildWithDismiss();

            turnOnDialogShowed = true;
            turnOnDialogRequested = true;
            dialog.show();
        }
    }

    /**
     * A null availability is handled like location being off; either way the dialog appears only
     * if it has not been requested before.
     */
    private void updateLocationAvailability(LocationAvailability locationAvailability) {
        if (locationAvailability == null) {
            if (!turnOnDialogRequested) {
                showTurnOnDialog();
            }
        } else {
            boolean locationOn = locationAvailability.isLocationAvailable();
            if (!locationOn && !turnOnDialogRequested) {
                showTurnOnDialog();
            }
        }
    }

    /**
     * Starts the merchant loader with id LOADER_STORES and no arguments, passing the loaded
     * configuration into its callbacks.
     */
    @Override
    protected void onConfigurationLoaded(GLConfiguration config) {
        getLoaderManager().initLoader(
                LOADER_STORES,
                null,
                new MerchantLoaderCallbacks(config));
    }

    @Override
    protected void onConfigurationError(GLConfigurationLoader loader, Exception error) {
    }

    /**
     * Row view lookups cached on the row through setTag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        RelativeLayout rootView;
        TextView storeTextView;
        TextView addressTextView;
        TextView cityTextView;
        TextView postalCodeTextView;
        TextView contactTextView;
        TextView contact2TextView;
        TextView distanceTextView;
        TextView websiteTextView;
        TextView operatingHourTextView;
        Button callButton;
        Button navButton;
    }

    /**
     * Binds mStores to rows; selectedRow is -1 while no row is highlighted.
     */
    class StoreListAdapter extends BaseAdapter {
        private int selectedRow = -1;

        /**
         * Only stores the index; callers follow with notifyDataSetChanged so the visible rows are
         * rebound.
         */
        public void setSelectedRow(int selectedRow) {
            this.selectedRow = selectedRow;
        }

        @Override
        public int getCount() {
            return mStores.size();
        }

        @Override
        public Object getItem(int position) {
            return mStores.get(position);
        }

        /**
         * The position serves as the id, so ids change whenever mStores is re-ordered.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when given one; otherwise it inflates a row and caches its views.
         * Highlight colours, optional-field visibility and click listeners are set on each call,
         * because a recycled view still carries the previous row's state.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(viewGroup.getContext()).
                        inflate(R.layout.location_store_list_row, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.rootView = (RelativeLayout) convertView.findViewById(R.id.item_root);
                viewHolder.storeTextView = (TextView) convertView.findViewById(R.id.merchantTextView);
                viewHolder.addressTextView = (TextView) convertView.findViewById(R.id.textViewStoreAddress);
                viewHolder.cityTextView = (TextView) convertView.findViewById(R.id.textViewStoreAddress2City);
                viewHolder.postalCodeTextView = (TextView) convertView.findViewById(R.id.textViewStoreProvincePostCode);
                viewHolder.contactTextView = (TextView) convertView.findViewById(R.id.textViewStoreContact1);
                viewHolder.contact2TextView = (TextView) convertView.findViewById(R.id.textViewStoreContact2);
                viewHolder.distanceTextView = (TextView) convertView.findViewById(R.id.textViewDistance);
                viewHolder.websiteTextView = (TextView) convertView.findViewById(R.id.textViewWebsite);
                viewHolder.operatingHourTextView = (TextView) convertView.findViewById(R.id.textViewOperatingHour);
                viewHolder.callButton = (Button) convertView.findViewById(R.id.buttonCallStore);
                viewHolder.navButton = (Button) convertView.findViewById(R.id.buttonNavigateStore);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final Store store = mStores.get(position);
            // Typefaces are reapplied on each bind from the two loaded in onCreate.
            viewHolder.storeTextView.setTypeface(typefaceMedium);
            viewHolder.addressTextView.setTypeface(typefaceLight);
            viewHolder.cityTextView.setTypeface(typefaceLight);
            viewHolder.postalCodeTextView.setTypeface(typefaceLight);
            viewHolder.contactTextView.setTypeface(typefaceLight);
            viewHolder.contact2TextView.setTypeface(typefaceLight);
            viewHolder.distanceTextView.setTypeface(typefaceLight);
            viewHolder.websiteTextView.setTypeface(typefaceLight);
            viewHolder.operatingHourTextView.setTypeface(typefaceLight);

            // The distance shown comes from getDistanceInKm, filled in by calculateDistances in
            // onCreate, and is printed only while a current location is known.
            if (UtilsLocation.currentLocation != null) {
                mLoc = UtilsLocation.getBestLocation();

                Location target = new Location("");//provider name is unecessary
                target.setLatitude(store.getLat());
                target.setLongitude(store.getLng());
                // Calculate distance and display

                double distance = store.getDistanceInKm() * 1000;
                String distanceString;
                // Under one kilometre the metre value is truncated; from one kilometre up it is
                // rounded up to whole kilometres. Example: 0.3456 km is 345.6 m, shown as 345m.
                // 2.3 km is 2300 m, then ceil(2.3) = 3, shown as 3km. Exactly 1 km shows 1km.
                if (distance >= 1000) {
                    distance = (float) Math.ceil(distance / 1000);
                    distanceString = Integer.toString((int) distance) + "km";
                } else {
                    distanceString = Integer.toString((int) distance) + "m";
                }
                viewHolder.distanceTextView.setText(distanceString);
            }




            // setView hides a field that is null or empty and shows it otherwise, so optional
            // address and contact lines collapse.
            viewHolder.storeTextView.setText(store.getBranchName());
            viewHolder.addressTextView.setText(store.getAddress());
            setView(viewHolder.cityTextView, format(store.getAddress2(), store.getCity()));
            setView(viewHolder.postalCodeTextView, format(store.getProvince(), store.getPostCode()));
            setView(viewHolder.contactTextView, store.getContact1());
            setView(viewHolder.contact2TextView, store.getContact2());
            setView(viewHolder.websiteTextView, store.getWebsite());

            // Opens the store website with ACTION_VIEW. If no app handles it, the failure is
            // logged and nothing else happens.
            viewHolder.websiteTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDeal != null) {
                        LocalyticsUtil.trackStoreWebsite(mDeal, mMerchant, store);
                    }
                    String url = store.getWebsite();
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Log.e("BaseGLActivity", "Failed to open website", e);
                    }
                }
            });
            // The call button is shown only when a phone number exists, and the click checks again
            // before dialing.
            setViewVisibility(viewHolder.callButton, store.getPhone_number());
            viewHolder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(store.getPhone_number())) {
                        final Intent intent = new Intent(Intent.ACTION_DIAL);
                        // ACTION_DIAL opens the dialer with the number filled in, without placing
                        // the call.
                        intent.setData(Uri.parse("tel:" + store.getPhone_number()));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.e("BaseGLActivity", "Failed to open dialer", e);
                        }
                        if (mDeal != null) {
                            LocalyticsUtil.trackCalledStore(mDeal, mMerchant, store);
                        }
                    }
                }
            });

            // Navigation uses the Google Maps app's navigation URI, pinned to its package. If the
            // app is missing, or no activity resolves the intent, a dialog offers to open Google
            // Play instead.
            viewHolder.navButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDeal != null) {
                        LocalyticsUtil.trackStoreNavigation(mDeal, mMerchant, store);
                    }
                    if (!GooglePlayUtil.isGoogleMapsInstalled(LocationStoreList.this)) {
                        goToGooglePlayForGoogleMaps();
                    } else {
                        // Example: a store at 1.5, 103.8 gives google.navigation:q=1.5,103.8.
                        String url = "google.navigation:q=" + store.getLat() + "," + store.getLng();
                        Uri gmmIntentUri = Uri.parse(url);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        if (mapIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(mapIntent);
                        } else {
                            goToGooglePlayForGoogleMaps();
                        }
                    }
                }
            });

            // Tapping a row selects its store. Before the map is ready, only selectedStore and the
            // highlight change. Afterwards the pins are swapped as for a marker click, and the
            // camera animates to the new pin at the current zoom.
            viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setSelected(true);
                    if (googleMap == null) {
                        selectedStore = store;
                        mStoresAdapter.setSelectedRow(mStores.indexOf(store));
                        mStoresAdapter.notifyDataSetChanged();
                        return;
                    }

                    // Linear search for the marker bound to this exact store instance. It stays
                    // null for a store drawn without a marker, such as one with zero coordinates.
                    Marker replaceMarker = null;
                    for (Map.Entry<Marker, Store> entry : storeMarkerMap.entrySet()) {
                        Store checkStore = entry.getValue();
                        if (store == checkStore) {
                            // Found the marker of this store
                            replaceMarker = entry.getKey();
                            break;
                        }
                    }

                    if (selectedMarker != null) {
                        // Reset current image
                        Store oldStore = storeMarkerMap.get(selectedMarker);
                        // The old entry is removed first, then its marker, and then an inactive
                        // copy is added and registered.
                        storeMarkerMap.remove(selectedMarker);
                        selectedMarker.remove();
                        LatLng oldStoreLatLng = new LatLng(oldStore.getLat(), oldStore.getLng());

                        Marker oldMarker = googleMap.addMarker(
                                new MarkerOptions()
                                        .icon(mapPinInactive)
                                        .title(oldStore.getBranchName())
                                        .snippet(oldStore.getAddress())
                                        .position(oldStoreLatLng));
                        storeMarkerMap.put(oldMarker, oldStore);
                    }

                    // The tapped store's inactive marker is dropped so the active one added below
                    // replaces it.
                    if (replaceMarker != null) {
                        replaceMarker.remove();
                        storeMarkerMap.remove(replaceMarker);
                    }

                    selectedStore = store;
                    // Tracked only in deal mode, as for marker clicks.
                    if (mDeal != null) {
                        LocalyticsUtil.trackSelectedStore(mDeal, mMerchant, selectedStore);
                    }

                    LatLng storeLatLng = new LatLng(store.getLat(), store.getLng());

                    Marker newMarker = googleMap.addMarker(
                            new MarkerOptions()
                                    .icon(mapPinActive)
                                    .title(store.getBranchName())
                                    .snippet(store.getAddress())
                                    .position(storeLatLng));

                    storeMarkerMap.put(newMarker, store);

                    selectedMarker = newMarker;
                    selectedMarker.showInfoWindow();

                    // Keeps the current zoom and only pans.
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(selectedMarker.getPosition(),
                            googleMap.getCameraPosition().zoom);
                    googleMap.animateCamera(cameraUpdate);

                    if (GooglePlayUtil.isGoogleMapsEnabled(LocationStoreList.this)) {
                        // Enable map toolbar to display location pin in Google Maps
                        googleMap.getUiSettings().setMapToolbarEnabled(true);
                    } else {
                        googleMap.getUiSettings().setMapToolbarEnabled(false);
                    }

                    final int position = mStores.indexOf(selectedStore);

                    mStoresAdapter.setSelectedRow(position);
                    mStoresAdapter.notifyDataSetChanged();
                }
            });

            // Opening Hours
            String operatingHour = null;
            // With several entries, the first one containing today's English weekday name is used;
            // a single entry is used whatever it says; no entries leave the field hidden. Example:
            // on a Tuesday, ["Monday 9-5", "Tuesday 9-6"] picks "Tuesday 9-6". If no entry names
            // the day, the field stays hidden.
            if (store.getOpening_hours() != null && store.getOpening_hours().length != 0) {
                if (store.getOpening_hours().length > 1) {
                    Calendar rightNow = Calendar.getInstance();
                    // DAY_OF_WEEK from the default calendar, in the device time zone.
                    int dayOfWeek = rightNow.get(Calendar.DAY_OF_WEEK);
                    for (String oh : store.getOpening_hours()) {
                        if (dayOfWeek == Calendar.SUNDAY && oh.contains("Sunday")) {
                            operatingHour = oh;
                            break;
                        } else if (dayOfWeek == Calendar.MONDAY && oh.contains("Monday")) {
                            operatingHour = oh;
                            break;
                        } else if (dayOfWeek == Calendar.TUESDAY && oh.contains("Tuesday")) {
                            operatingHour = oh;
                            break;
                        } else if (dayOfWeek == Calendar.WEDNESDAY && oh.contains("Wednesday")) {
                            operatingHour = oh;
                            break;
                        } else if (dayOfWeek == Calendar.THURSDAY && oh.contains("Thursday")) {
                            operatingHour = oh;
                            break;
                        } else if (dayOfWeek == Calendar.FRIDAY && oh.contains("Friday")) {
                            operatingHour = oh;
                            break;
                        } else if (dayOfWeek == Calendar.SATURDAY && oh.contains("Saturday")) {
                            operatingHour = oh;
                            break;
                        }
                    }
                } else {
                    operatingHour = store.getOpening_hours()[0];
                }

                // English weekday names in the chosen entry are swapped for the localized strings.
                // replace changes every occurrence, so in a range such as "Monday - Friday" both
                // names are translated.
                if (operatingHour != null) {
                    if (operatingHour.contains("Sunday")) {
                        operatingHour = operatingHour.replace("Sunday", getString(R.string.sunday));
                    }
                    if (operatingHour.contains("Monday")) {
                        operatingHour = operatingHour.replace("Monday", getString(R.string.monday));
                    }
                    if (operatingHour.contains("Tuesday")) {
                        operatingHour = operatingHour.replace("Tuesday", getString(R.string.tuesday));
                    }
                    if (operatingHour.contains("Wednesday")) {
                        operatingHour = operatingHour.replace("Wednesday", getString(R.string.wednesday));
                    }
                    if (operatingHour.contains("Thursday")) {
                        operatingHour = operatingHour.replace("Thursday", getString(R.string.thursday));
                    }
                    if (operatingHour.contains("Friday")) {
                        operatingHour = operatingHour.replace("Friday", getString(R.string.friday));
                    }
                    if (operatingHour.contains("Saturday")) {
                        operatingHour = operatingHour.replace("Saturday", getString(R.string.saturday));
                    }
                }
            }
            setView(viewHolder.operatingHourTextView, operatingHour);

            // Highlight the selected row
            if (selectedRow == position) {
                // Selected row: purple background, white text and link, and active icons. Other
                // rows get the list background, black text, a blue underlined link and inactive
                // icons. Both branches set all of these, so recycled rows do not keep the wrong
                // look.
                viewHolder.callButton.setCompoundDrawables(null, iconCallActive, null, null);
                viewHolder.navButton.setCompoundDrawables(null, iconNavActive, null, null);
                viewHolder.rootView.setBackgroundColor(ContextCompat.getColor(LocationStoreList.this, R.color.gl_purple));
                // The buttons can be passed here because Button is a TextView.
                setWhite(viewHolder.storeTextView, viewHolder.addressTextView,
                        viewHolder.cityTextView, viewHolder.postalCodeTextView,
                        viewHolder.contactTextView, viewHolder.contact2TextView,
                        viewHolder.distanceTextView, viewHolder.websiteTextView,
                        viewHolder.operatingHourTextView, viewHolder.callButton, viewHolder.navButton);
                // Applies white to the website link again and adds underlining, after setWhite
                // above.
                setWhiteLink(viewHolder.websiteTextView);
            } else {
                viewHolder.rootView.setBackgroundResource(R.drawable.bg_store_list);
                viewHolder.callButton.setCompoundDrawables(null, iconCallInactive, null, null);
                viewHolder.navButton.setCompoundDrawables(null, iconNavInactive, null, null);
                setBlack(viewHolder.storeTextView, viewHolder.addressTextView,
                        viewHolder.cityTextView, viewHolder.postalCodeTextView,
                        viewHolder.contactTextView, viewHolder.contact2TextView,
                        viewHolder.distanceTextView, viewHolder.websiteTextView,
                        viewHolder.operatingHourTextView, viewHolder.callButton, viewHolder.navButton);
                setDefaultLink(viewHolder.websiteTextView);
            }

            return convertView;
        }

        /**
         * Joins two address parts with ", " when both are present, returns the single non-empty
         * one otherwise, and returns null when neither has text, which setView then hides.
         * Example: ("Suite 4", "Springfield") gives "Suite 4, Springfield"; ("", "Springfield")
         * gives "Springfield".
         */
        private String format(String one, String two) {
            if (!TextUtils.isEmpty(one) && !TextUtils.isEmpty(two)) {
                return one + ", " + two;
            } else if (!TextUtils.isEmpty(one) && TextUtils.isEmpty(two)) {
                return one;
            } else if (TextUtils.isEmpty(one) && !TextUtils.isEmpty(two)) {
                return two;
            } else {
                return null;
            }
        }

        private void setView(TextView textView, String value) {
            if (TextUtils.isEmpty(value)) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
                textView.setText(value);
            }
        }

        /**
         * Only toggles visibility; it sets no text.
         */
        private void setViewVisibility(Button button, String value) {
            if (TextUtils.isEmpty(value)) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
            }
        }

        private void setWhite(TextView... textViews) {
            for (TextView textView : textViews) {
                textView.setTextColor(ContextCompat.getColor(LocationStoreList.this, R.color.white));
            }
        }

        private void setBlack(TextView... textViews) {
            for (TextView textView : textViews) {
                textView.setTextColor(ContextCompat.getColor(LocationStoreList.this, R.color.black));
            }
        }

        /**
         * OR-ing in the underline flag keeps the text view's other paint flags.
         */
        private void setWhiteLink(TextView... textViews) {
            for (TextView textView : textViews) {
                textView.setTextColor(ContextCompat.getColor(LocationStoreList.this, R.color.white));
                textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
        }

        /**
         * Non-highlighted counterpart of setWhiteLink, using the link colour.
         */
        private void setDefaultLink(TextView... textViews) {
            for (TextView textView : textViews) {
                textView.setTextColor(ContextCompat.getColor(LocationStoreList.this, R.color.blue_link));
                textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
        }
    }

    /**
     * Closes the info window of whichever marker is selected when it runs, not the one that was
     * selected when it was posted.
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
     * Location fixes are ignored and only availability changes are forwarded, so turning location
     * off while connected can raise the turn-on dialog.
     */
    private class Callback extends LocationCallback {

        @Override
        public void onLocationResult(final LocationResult result) {

        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            updateLocationAvailability(locationAvailability);
        }
    }


    // Callbacks
    private class MerchantLoaderCallbacks extends RequestLoader.Callbacks<Merchant> {

        /**
         * Configuration handed to MerchantLoader when the loader is created.
         */
        private final GLConfiguration mConfig;

        public MerchantLoaderCallbacks(GLConfiguration config) {
            mConfig = config;
        }

        @Override
        public RequestLoader<Merchant> onCreateLoader(int id, Bundle args) {
            return new MerchantLoader(LocationStoreList.this, mConfig, args);
        }

        /**
         * Only logs; the loaded merchant does not change mMerchant or the list.
         */
        @Override
        public void onLoadSuccess(RequestLoader<Merchant> loader, Merchant merchant) {
            DebugLogger.log("BaseGLActivity", "Merchant loaded.");
        }

        @Override
        public void onLoadError(RequestLoader<Merchant> loader, Exception exception) {

        }
    }

    /**
     * Handles the Google Play prompt: a button click dismisses the dialog and opens the Play
     * store, and a cancel only dismisses.
     */
    private class GooglePlayDialogCallback implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            GooglePlayUtil.gotoPlayStore(LocationStoreList.this);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
        }
    }

    /**
     * Shown when navigation cannot start the Google Maps app.
     */
    private void goToGooglePlayForGoogleMaps() {
        GooglePlayDialogCallback callback = new GooglePlayDialogCallback();
        final ConfirmationDialog dialog = new ConfirmationDialog.Builder(this)
                .setLayout(R.layout.dialog_open_google_play)
                .setPositiveButton(R.string.ok, callback)
                .setNegativeButton(R.string.cancel, callback)
                .build();
        dialog.show();
    }

    /**
     * Every path clears turnOnDialogShowed. A button click also tries to open the system location
     * settings and logs if no activity handles them.
     */
    private class TurnOnLocationDialogCallback implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            turnOnDialogShowed = false;
            Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            try {
                startActivity(viewIntent);
            } catch (ActivityNotFoundException e) {
                Log.e("BaseGLActivity", "Failed to start locations", e);
            }
            dialog.dismiss();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            turnOnDialogShowed = false;
            dialog.dismiss();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            turnOnDialogShowed = false;
            dialog.dismiss();
        }
    }
}
