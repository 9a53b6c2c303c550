/*
 * Screen for a single deal that also watches whether device location is available. onCreate sets
 * the layout and action bar, records a nearby-privilege view when the screen is opened from a
 * nearby notification, and builds a Play services client for the location API. The client connects
 * in onStart and disconnects in onStop. Once it is connected and the required permission is held,
 * it subscribes to location updates on the main looper and checks availability. If location is
 * reported off or unknown, a confirmation dialog offers to open location settings, and two flags
 * keep that dialog to one showing per activity instance.
 */
package com.samsung.galaxylife;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.db.NearbyDeal;
import com.samsung.galaxylife.fm.util.Appboy.AppboyUtil;
import com.samsung.galaxylife.loaders.GLConfigurationLoader;
import com.samsung.galaxylife.models.Deal;
import com.samsung.galaxylife.util.ActionBarUtil;
import com.samsung.galaxylife.util.DebugLogger;
import com.samsung.galaxylife.util.LocalyticsUtil;
import com.samsung.galaxylife.util.PermissionUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DealActivity extends BaseGLActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "DealActivity";

    private static final String EXTRA_DEAL_ID = "itemid";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_LOCATION = "location";
    private static final String EXTRA_RELATED_DEAL = "related";
    private static final String EXTRA_DEAL = "deal";
    private static final String EXTRA_NOTIFICATION = "track_notification";

    /**
     * Request code that ties the Play services resolution flow started in onConnectionFailed to
     * its result in onActivityResult.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;

    private GoogleApiClient mGoogleApiClient;
    private boolean mResolvingError = false;
    /**
     * Static, so every instance shares it; newIntent for a NearbyDeal sets it, and onCreate
     * replaces it when the notification extra is set.
     */
    static NearbyDeal nearbyDeal;

    private final LocationCallback mLocationCallback = new Callback();

    /**
     * True while the turn-on dialog is up; the dialog's callbacks clear it.
     */
    private boolean turnOnDialogShowed = false;
    /**
     * Set the first time the dialog is requested and never cleared, which limits the prompt to one
     * per activity instance.
     */
    private boolean turnOnDialogRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deal);
        final ActionBarUtil.ActionBarBuilder builder = new ActionBarUtil.ActionBarBuilder(this);
        builder.setBackground(R.drawable.background_actionbar).build();

        boolean trackNotification = getIntent().getBooleanExtra(EXTRA_NOTIFICATION, false);

        if(trackNotification) {
            // The id arrives as a string extra, so a missing or non-numeric value makes parseLong
            // throw NumberFormatException inside onCreate.
            nearbyDeal = NearbyDeal.build(
                    0L,
                    Long.parseLong(getIntent().getStringExtra(EXTRA_DEAL_ID)),
                    getIntent().getStringExtra(EXTRA_TITLE),
                    0d,
                    0d
            );
            final Calendar now = Calendar.getInstance();
            // Produces an ISO-style timestamp with milliseconds and a numeric zone offset, in the
            // device's default time zone.
            final SimpleDateFormat transferFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            // Only the Localytics event depends on the permission; the Appboy event below is sent
            // either way.
            if (PermissionUtil.isRequiredPermissionAvailable(this)) {
                LocalyticsUtil.trackNearbyPrivilegeViewed(nearbyDeal, transferFormat.format(now.getTime()));
            }

            AppboyUtil.trackNearbyPrivilegeViewed(this, nearbyDeal, transferFormat.format(now.getTime()));
        }

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        // Paired with connect in onStart, so location updates resume when the screen returns.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    public static Intent newIntent(Context context, Deal deal, List<Deal> related) {
        Intent intent = new Intent(context, DealActivity.class);
        intent.putExtra(EXTRA_DEAL, deal);
        return intent;
    }

    /**
     * Built the Intent to start activity programmatically
     * @param context to instantiate and return the Intent
     * @param dealId to resolve Deal to show
     * @return Intent to start activity
     */
    public static Intent newIntent(Context context, String dealId) {
        Intent intent = new Intent(context, DealActivity.class);
        intent.putExtra(EXTRA_DEAL_ID, dealId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Built the Intent to start activity programmatically
     * @param context to instantiate and return the Intent
     * @param dealId to resolve Deal to show
     * @param location of the last fix
     * @return Intent to start activity
     */
    public static Intent newIntent(Context context, String dealId, Location location) {
        Intent intent = new Intent(context, DealActivity.class);
        intent.putExtra(EXTRA_DEAL_ID, dealId);
        intent.putExtra(EXTRA_LOCATION, location);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Builds the nearby deal intent programmatically
     * @param context to instantiate and return the Intent
     * @param deal Object with NearbyDeal data
     *
     * @param location of the last fix
     * @return Intent to start activity
     */
    public static Intent newIntent(Context context, NearbyDeal deal, Location location) {
        Intent intent = new Intent(context, DealActivity.class);
        // The id is stored as a string under the same extra the other overloads use, and onCreate
        // parses it back to a long.
        intent.putExtra(EXTRA_DEAL_ID, String.valueOf(deal.dealId));
        intent.putExtra(EXTRA_TITLE, deal.dealTitle);
        intent.putExtra(EXTRA_LOCATION, location);
        // Marks the launch as coming from a nearby notification, which makes onCreate record the
        // view.
        intent.putExtra(EXTRA_NOTIFICATION, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Sets the shared static deal as a side effect of building the intent, before the activity
        // exists.
        nearbyDeal = deal;
        return intent;
    }

    @Override
    protected void onConfigurationLoaded(GLConfiguration config) {
    }

    @Override
    protected void onConfigurationError(GLConfigurationLoader loader, Exception e) {
    }

    @Override
    protected String getScreen() {
        return TAG;
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (PermissionUtil.isRequiredPermissionAvailable(this)) {
            // Asks for high-accuracy updates at most every 5 seconds and nominally every 10, and
            // only after the device has moved at least 200 meters.
            LocationRequest request = new LocationRequest();
            request.setFastestInterval(TimeUnit.SECONDS.toMillis(5));
            request.setInterval(TimeUnit.SECONDS.toMillis(10));
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            request.setSmallestDisplacement(200);

            // The connection can drop between the callback and this point, so updates are
            // requested only on a client that is still connected.
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        mGoogleApiClient,
                        request,
                        mLocationCallback,
                        Looper.getMainLooper()
                ).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        // Checks availability right after subscribing instead of waiting for the
                        // first onLocationAvailability callback.
                        updateLocationAvailability(LocationServices.FusedLocationApi.getLocationAvailability(mGoogleApiClient));
                    }
                });
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        DebugLogger.log(TAG, "Connection suspended.");
    }

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
        // Failures without a resolution are ignored, so the client stays disconnected until the
        // next onStart.
        if (connectionResult.hasResolution()) {
            try {
                mResolvingError = true;
                connectionResult.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                // If the resolution intent cannot be sent, the client just tries to connect again.
                mGoogleApiClient.connect();
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            mResolvingError = false;
            if (resultCode == RESULT_OK) {
                // Avoids a second connect call while the client is already connecting or
                // connected.
                if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showTurnOnDialog() {
        if (!turnOnDialogShowed) {
            TurnOnLocationDialogCallback callback = new TurnOnLocationDialogCallback();
            ConfirmationDialog dialog =
                    new ConfirmationDialog.Builder(DealActivity.this)
                            .setLayout(R.layout.dialog_turn_on_location)
                            .setPositiveButton(R.string.ok, callback)
                            .setNegativeButton(R.string.cancel, callback)
                            .setOnDismissListener(callback)
                            .buildWithDismiss();
            turnOnDialogShowed = true;
            turnOnDialogRequested = true;
            // The dialog is shown only on the main thread; from any other thread both flags are
            // still set, so it will not be offered again.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                dialog.show();
            }
        }
    }

    private void updateLocationAvailability(final LocationAvailability locationAvailability) {
        // Unknown availability is treated the same as location being turned off.
        if (null == locationAvailability) {
            if (!turnOnDialogRequested) {
                showTurnOnDialog();
            }
        } else {
            final boolean locationOn = locationAvailability.isLocationAvailable();
            if (!locationOn && !turnOnDialogRequested) {
                showTurnOnDialog();
            }
        }
    }

    private class Callback extends LocationCallback {

        /**
         * Location fixes are not used here; the subscription exists for its availability
         * callbacks.
         */
        @Override
        public void onLocationResult(final LocationResult locationResult) {
        }

        @Override
        public void onLocationAvailability(final LocationAvailability locationAvailability) {
            // Runs on the main looper passed to requestLocationUpdates, so the dialog check inside
            // can show the dialog.
            updateLocationAvailability(locationAvailability);
        }

    }

    /**
     * One object serves all three dialog hooks; each hook clears turnOnDialogShowed, while
     * turnOnDialogRequested stays set.
     */
    private class TurnOnLocationDialogCallback implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            turnOnDialogShowed = false;
            // Opens the system location settings; if no activity handles that intent, the error is
            // only logged and the dialog still closes.
            final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "Failed to start locations", e);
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
