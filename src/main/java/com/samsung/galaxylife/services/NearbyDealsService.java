/*
 * Keeps a cache of nearby deals and the device's geofences current through GCM Network Manager
 * tasks. kickstart schedules a one-off task. When that task runs, onRunTask registers a persisted
 * two-hourly refresh and falls through to the same refresh work. Each refresh connects to Play
 * services, takes the last known location, downloads nearby deals and drops those already
 * notified. It writes the rest to the cache, replaces the geofences with one per deal and requests
 * location updates, sending both as broadcasts to NearbyDealReceiver. Every outcome is mapped to a
 * success, reschedule or failure result.
 */
package com.samsung.galaxylife.services;

import android.content.Context;
import android.location.Location;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.samsung.galaxylife.api.ResourceList;
import com.samsung.galaxylife.api.ResourceListRequest;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.config.GLConfigurationHolder;
import com.samsung.galaxylife.db.NearbyDeal;
import com.samsung.galaxylife.fm.util.UtilsLocation;
import com.samsung.galaxylife.models.Deal;
import com.samsung.galaxylife.receivers.NearbyDealReceiver;
import com.samsung.galaxylife.util.RequestUtil;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NearbyDealsService extends GcmTaskService {
    private static final String TAG_KICKSTART = "NearbyDealsKickstart";
    private static final String TAG_REFRESH = "NearbyDealsRefresh";

    /**
     * Obtained lazily by tryCacheNearbyDeals and reused by later runs in this service instance;
     * null means not yet obtained.
     */
    RequestQueue mRequestQueue;
    NearbyDeal.DailyHelper mNearbyHelper;

    /**
     * Repeated calls leave a single pending kickstart, because updateCurrent replaces a task with
     * the same tag. The task is not persisted, so it does not survive a reboot, and it asks to run
     * within the first 60 seconds once a network is connected.
     */
    public static void kickstart(Context context) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Kickstarting nearby deals service");
        }
        GcmNetworkManager gcmNetworkManager = GcmNetworkManager.getInstance(context);
        OneoffTask task = new OneoffTask.Builder()
                .setService(NearbyDealsService.class)
                .setTag(TAG_KICKSTART)
                .setExecutionWindow(0, TimeUnit.MINUTES.toSeconds(1))
                .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                .setRequiresCharging(false)
                .setPersisted(false)
                .setUpdateCurrent(true)
                .build();
        gcmNetworkManager.schedule(task);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared here so that the first refresh obtains the queue.
        mRequestQueue = null;
        mNearbyHelper = new NearbyDeal.DailyHelper(this);
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        String tag = taskParams.getTag();
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Running GCM task " + tag);
        }

        int result;
        // Kickstart and refresh share one code path; only kickstart also registers the periodic
        // task.
        switch (tag) {
            case TAG_KICKSTART:
                GcmNetworkManager manager = GcmNetworkManager.getInstance(this);
                // A period of 7200 seconds with 3600 seconds of flex lets each refresh run
                // anywhere in the last hour of its two-hour period. Persisting it keeps it across
                // reboots, and updateCurrent stops repeated kickstarts from stacking duplicate
                // periodic tasks.
                PeriodicTask task = new PeriodicTask.Builder()
                        .setService(NearbyDealsService.class)
                        .setTag(TAG_REFRESH)
                        .setPeriod(TimeUnit.HOURS.toSeconds(2))
                        .setFlex(TimeUnit.MINUTES.toSeconds(60))
                        .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                        .setRequiresCharging(false)
                        .setPersisted(true)
                        .setUpdateCurrent(true)
                        .build();
                manager.schedule(task);
                // fall through
            case TAG_REFRESH:
                result = tryCacheNearbyDeals();
                break;
            default:
                Log.w(TAG, String.format("Unhandled task tag [%s]. Cancelling.", tag));
                // Cancelling keeps a stale scheduled tag from coming back on later runs.
                GcmNetworkManager.getInstance(this).cancelTask(tag, NearbyDealsService.class);
                result = GcmNetworkManager.RESULT_FAILURE;
        }

        return result;
    }

    /**
     * Tries to download deals near the user and store them in the NearbyDeals db.
     * Deals the user has already been notified about are skipped.
     *
     * @return a GcmTaskService task result.
     */
    @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
    private int tryCacheNearbyDeals() {
        if (mRequestQueue == null) {
            mRequestQueue = RequestUtil.getRequestQueueWithConfig(this);
        }
        // Without a queue no request can be sent, so the task is retried later rather than failed.
        if (mRequestQueue == null) {
            return GcmNetworkManager.RESULT_RESCHEDULE;
        }

        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .build();
        // Blocking is acceptable here because GcmTaskService calls onRunTask off the main thread;
        // the wait is capped at 10 seconds.
        ConnectionResult connResult = googleApiClient.blockingConnect(10, TimeUnit.SECONDS);
        if (!connResult.isSuccess()) {
            Log.e(TAG, "Failed to connect to gmscore: " + connResult.getErrorCode());
            // These three codes are treated as transient and retried; any other connection error
            // fails the run.
            switch (connResult.getErrorCode()) {
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                case ConnectionResult.NETWORK_ERROR:
                case ConnectionResult.SERVICE_UPDATING:
                    return GcmNetworkManager.RESULT_RESCHEDULE;
                default:
                    return GcmNetworkManager.RESULT_FAILURE;
            }
        }

        try {
            Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if (location == null) {
                // come back later when we have some location data
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "No location available");
                }
                return GcmNetworkManager.RESULT_RESCHEDULE;
            }

            // Waits up to 30 seconds for the configuration; a timeout, interruption or failure
            // here lands in the catch blocks below.
            GLConfiguration gloopsConfig = GLConfigurationHolder.getInstance(this)
                    .getConfiguration(30, TimeUnit.SECONDS);
            mNearbyHelper.checkState(gloopsConfig);

            RequestFuture<ResourceList<Deal>> future = RequestFuture.newFuture();
            // The same RequestFuture is both success and error listener, so the deal list or the
            // request error surfaces through future.get.
            ResourceListRequest<Deal> listRequest = new ResourceListRequest<>(
                    "/api/privileges/nearby" + getStateCode(),
                    Deal.FACTORY,
                    gloopsConfig,
                    location,
                    future,
                    future,
                    true
            );
            mRequestQueue.add(listRequest);

            Set<String> notifiedDeals = mNearbyHelper.getNotifiedDeals();
            ArrayList<Deal> dealsLeft = new ArrayList<>();
            // Waits at most 10 seconds for the list. Ids are compared as strings against the
            // notified set, so deal 42 is skipped when "42" is in it.
            for (Deal deal : future.get(10, TimeUnit.SECONDS).getItems()) {
                if (notifiedDeals.contains(String.valueOf(deal.getId()))) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "skipping deal " + deal.getId());
                    }
                    continue;
                }
                dealsLeft.add(deal);
            }
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, String.format("%d deals left", dealsLeft.size()));
            }

            NearbyDeal[] deals = NearbyDeal.fromDealList(dealsLeft);

            // The cache is written before the geofences are set. If a later geofence or location
            // step fails, the run reports failure while the newly written cache stays in place.
            NearbyDeal.writeCachedDeals(this, deals);
            setGeofences(gloopsConfig, googleApiClient, deals);
            requestLocationUpdates(googleApiClient);
        } catch (InterruptedException e) {
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "Task interrupted, rescheduling");
            }
            return GcmNetworkManager.RESULT_RESCHEDULE;
        } catch (CancellationException e) {
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "Task interrupted, rescheduling");
            }
            return GcmNetworkManager.RESULT_RESCHEDULE;
        } catch (ExecutionException e) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Task failed", e.getCause());
            }
            return GcmNetworkManager.RESULT_FAILURE;
        } catch (TimeoutException e) {
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "Task timeout, rescheduling");
            }
            return GcmNetworkManager.RESULT_RESCHEDULE;
        } finally {
            // Runs on every path after a successful connect, including the early reschedule when
            // no location is known.
            googleApiClient.disconnect();
        }

        return GcmNetworkManager.RESULT_SUCCESS;
    }

    @WorkerThread
    private void clearGeofences(GoogleApiClient googleApiClient) throws ExecutionException {
        PendingResult<Status> result = LocationServices.GeofencingApi.removeGeofences(
                googleApiClient,
                NearbyDealReceiver.geofencePendingBroadcast(this)
        );
        awaitResult(result);
    }

    @WorkerThread
    private void setGeofences(
            GLConfiguration config,
            GoogleApiClient googleApiClient,
            NearbyDeal[] deals
    ) throws ExecutionException {
        // Clearing first means a shorter deal list leaves no stale fences; with zero deals the
        // method ends with none registered.
        clearGeofences(googleApiClient);
        if (deals.length == 0) {
            return;
        }

        // Combining the dwell and enter triggers makes a fence fire at registration when the
        // device is already inside it, not only on a later crossing.
        GeofencingRequest.Builder geofencingRequestBuilder = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL | GeofencingRequest.INITIAL_TRIGGER_ENTER);
        for (NearbyDeal deal : deals) {
            Geofence geofence = NearbyDeal.Geofences.build(config, deal);
            geofencingRequestBuilder.addGeofence(geofence);
        }

        GeofencingRequest request = geofencingRequestBuilder.build();
        PendingResult<Status> result = LocationServices.GeofencingApi.addGeofences(
                googleApiClient,
                request,
                NearbyDealReceiver.geofencePendingBroadcast(this)
        );
        awaitResult(result);
    }

    @WorkerThread
    private void requestLocationUpdates(GoogleApiClient googleApiClient)
            throws ExecutionException {
        // Requests balanced-power fixes every minute, no faster than every 30 seconds, batched for
        // up to 5 minutes, and stops after 3 hours. The fixes are delivered as broadcasts to
        // NearbyDealReceiver.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setInterval(TimeUnit.MINUTES.toMillis(1));
        locationRequest.setMaxWaitTime(TimeUnit.MINUTES.toMillis(5));
        locationRequest.setFastestInterval(TimeUnit.SECONDS.toMillis(30));
        locationRequest.setExpirationDuration(TimeUnit.HOURS.toMillis(3));

        PendingResult<Status> pendingRequest = LocationServices.FusedLocationApi
                .requestLocationUpdates(
                        googleApiClient,
                        locationRequest,
                        NearbyDealReceiver.locationUpdatePendingBroadcast(this)
                );
        awaitResult(pendingRequest);
    }

    /**
     * Await a result and throw an {@link ExecutionException} if it fails, using the
     * (possibly null) message from {@link Status#getStatusMessage()} as the cause.
     */
    @WorkerThread
    private void awaitResult(PendingResult<Status> result) throws ExecutionException {
        // Any status that is not a success becomes an ExecutionException carrying its possibly
        // null message, including one returned when the 10-second wait runs out.
        Status status = result.await(10, TimeUnit.SECONDS);
        if (!status.isSuccess()) {
            throw new ExecutionException(new Exception(status.getStatusMessage()));
        }
    }

    /**
     * Returns "" when no state is chosen, or for example "?state_code=CA" for a state whose code
     * is CA.
     */
    private String getStateCode() {
        String stateCode = "";
        if (UtilsLocation.chosenState != null) {
            stateCode = "?state_code=" + UtilsLocation.chosenState.getCode();
        }

        return stateCode;
    }

    private static final String TAG = "NearbyDeal";
}
