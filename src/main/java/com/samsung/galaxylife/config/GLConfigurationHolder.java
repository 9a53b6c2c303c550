package com.samsung.galaxylife.config;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;
import android.util.Pair;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.samsung.galaxylife.api.config.SettingsRequest;
import com.samsung.galaxylife.api.s3o.DeviceRequest;
import com.samsung.galaxylife.api.s3o.UpdateProfileRequest;
import com.samsung.galaxylife.models.S3OAccount;
import com.samsung.galaxylife.models.S3ODevice;
import com.samsung.galaxylife.models.S3OProfile;
import com.samsung.galaxylife.s3o.http.PutDeviceRequest;
import com.samsung.galaxylife.s3o.http.S3OHttpUtil;
import com.samsung.galaxylife.s3o.http.S3OUtil;
import com.samsung.galaxylife.util.PermissionUtil;
import com.samsung.galaxylife.util.RequestUtil;
import com.samsung.lib.s3o.S3O;
import com.samsung.lib.s3o.errors.ChinchillaError;
import com.samsung.lib.s3o.utils.S3ODeviceUtil;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GLConfigurationHolder manages the current active configuration. There is only
 * one GLConfiguration active at a time. The GLConfiguration can be refreshed,
 * and when this occurs it loads a new GLConfiguration to ensure that the
 * current configuration always have the most up-to-date information.
 *
 * Consumers of this class must not reference the GLConfiguration in anyway
 * because it can be replaced, however, consumers can listen for updates to the
 * GLConfiguration and use the new configuration when they need.
 *
 */
public class GLConfigurationHolder {

	private static final String TAG = "GLConfigurationHolder";

	public static final String ARG_LOCATION = "loader.location";
	private static final long TIMEOUT = 10000L;

	private final HashSet<Callbacks> mCallbacks = new HashSet<>();
	/**
	 * All callback dispatches are posted to the main looper, so callbacks always run on the UI
	 * thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Context mContext;

	private ConfigurationTask mTask;
	private GLConfiguration mConfiguration;
	private Exception mError;

	private GLConfigurationHolder(@NonNull Context context) {
		mContext = context;
	}

	@NonNull
	public synchronized static GLConfigurationHolder getInstance(@NonNull Context context) {
		// Lazy creation is guarded by the synchronized method. The application context is kept so
		// the singleton never holds an activity.
		if (sInstance == null) {
			sInstance = new GLConfigurationHolder(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * Load the configuration if it has not been loaded yet.
	 *
	 * @param activity The activity used for accounts fetching.
	 */
	public synchronized void startLoad(@Nullable Activity activity) {
		try {
			// peekConfiguration rethrows the last load error. Canceled, interrupted and timeout
			// failures start a new load; any other stored error is left in place.
			final GLConfiguration configuration = peekConfiguration();
			if (configuration == null) {
				runConfigurationTask(activity, false);
			}
		} catch (OperationCanceledException e) {
			runConfigurationTask(activity, false);
		} catch (InterruptedException e) {
			runConfigurationTask(activity, false);
		} catch (TimeoutException e) {
			runConfigurationTask(activity, false);
		} catch (Exception e) {
			// Ignore any other failures
		}
	}

	/**
	 * Refresh the configuration checks all sources of data whether or not the
	 * configuration has changed. Can be used when the configuration has
	 * changed, and the new settings need to be retrieved.
	 *
	 * @param activity The activity used for accounts fetching.
	 * @param forceRefresh True to cancel a running load and start a new one,
	 *                     false to reuse a load that is already running
	 */
	public synchronized void refresh(@Nullable Activity activity, boolean forceRefresh) {
		runConfigurationTask(activity, forceRefresh);
	}

	/**
	 * Forcefully refresh all of the needed resources for the configuration.
	 *
	 * @param activity The activity used for accounts fetching.
	 */
	public synchronized void forceRefresh(@Nullable Activity activity) {
		refresh(activity, true);
	}

	/**
	 * Retrieve the current Configuration immediately if it is available or throw
	 * the error of the last load.
	 *
	 * @return A GLConfiguration or null if no configuration is loaded.
	 * @throws Exception if there was an error during the last load.
	 */
	@Nullable
	public synchronized GLConfiguration peekConfiguration() throws Exception {
		if (mError != null) {
			throw mError;
		} else {
			return mConfiguration;
		}
	}

	/**
	 * Block until the configuration is available.
	 *
	 * @param duration the duration to block on retrieving the configuration
	 * @param unit the TimeUnit of the duration
	 *
	 * @return the loaded configuration
	 *
	 * @throws CancellationException if this <tt>Task</tt> was cancelled
	 *
	 * @throws InterruptedException if the current thread was interrupted
	 *                              while blocking
	 *
	 * @throws ExecutionException if any {@code Exception}s occurred while
	 *                            loading the configuration
	 *
	 * @throws TimeoutException if the {@code duration} parameter elapses.
	 */
	@NonNull
	@WorkerThread
	public GLConfiguration getConfiguration(
			long duration,
			TimeUnit unit)
	throws
			CancellationException,
			InterruptedException,
			ExecutionException,
			TimeoutException {

		GLConfiguration configuration;
		ConfigurationTask task;

		synchronized (this) {
			configuration = mConfiguration;
			if (configuration != null) {
				return configuration;
			}
			// Only the task lookup or creation happens under the lock; the wait below happens
			// outside it, so callbacks and dispatch are not blocked.
			task = runConfigurationTask(null, false);
		}

		// The wait can throw a TimeoutException of its own. A task that never started, because
		// permissions were missing, always ends here in a timeout.
		configuration = task.get(duration, unit);
		if (configuration != null) {
			return configuration;
		} else {
			// A null result means the task stored its failure; known exception types are rethrown
			// as they are, and anything else is wrapped.
			Exception e = task.getError();
			if (e == null) {
				throw new ExecutionException(
						"Error loading GLConfiguration",
						new RuntimeException("Unknown error") );
			} else if (e instanceof CancellationException) {
				throw (CancellationException) e;
			} else if (e instanceof InterruptedException) {
				throw (InterruptedException) e;
			} else if (e instanceof ExecutionException) {
				throw (ExecutionException) e;
			} else if (e instanceof TimeoutException) {
				throw (TimeoutException) e;
			} else {
				throw new ExecutionException("Error loading GLConfiguration", e);
			}
		}
	}

	/**
	 * Register callbacks that will be triggered by updates to the
	 * GLConfiguration. If the GLConfiguration was loaded before the callback
	 * was registered, then the callback will be immediately invoked.
	 */
	public synchronized void registerCallbacks(@NonNull Callbacks callbacks){
		mCallbacks.add(callbacks);
		// A late registrant gets the current state right away, synchronously on the calling
		// thread, unlike the posted dispatches.
		if (mConfiguration != null) {
			callbacks.onLoaded(mConfiguration);
		} else if (mError != null) {
			callbacks.onError(mError);
		}
	}

	/**
	 * Unregister callbacks from updates to the GLConfiguration. Removing a
	 * callback does not remove any pending dispatches.
	 */
	public synchronized void unregisterCallbacks(@NonNull Callbacks callbacks) {
		mCallbacks.remove(callbacks);
	}

	/**
	 * Callbacks that are notified when a GLConfiguration has been loaded or
	 * loading it has failed.
	 */
	public interface Callbacks {
		void onLoaded(GLConfiguration configuration);
		void onError(Exception error);
	}

	@NonNull
	private ConfigurationTask runConfigurationTask(@Nullable Activity activity, boolean forceRefresh) {
		// Without a forced refresh, a running task is reused, so concurrent callers share one
		// load. A forced refresh cancels the old task, but that task may still finish and dispatch
		// later.
		ConfigurationTask tempTask = mTask;
		if (tempTask != null) {
			if (forceRefresh || tempTask.getStatus() == AsyncTask.Status.PENDING) {
				tempTask.cancel(true);
			} else {
				return tempTask;
			}
		}
		tempTask = new ConfigurationTask();
		mTask = tempTask;
		// Clearing the state makes getConfiguration wait for the new load instead of returning
		// stale data.
		mConfiguration = null;
		mError = null;

		// Without the required permissions, the task is created but never executed, so waiters
		// only time out and callbacks are never notified.
		if (PermissionUtil.isRequiredPermissionAvailable(mContext)) {
			if (activity != null) {
				tempTask.execute(activity);
			} else {
				tempTask.execute();
			}
		}
		return tempTask;
	}

	/**
	 * Called when a new instance of GLConfiguration has been loaded. Triggers
	 * any callbacks waiting for a loaded configuration.
	 */
	private synchronized void dispatchLoaded(GLConfiguration configuration) {
		mTask = null;
		mConfiguration = configuration;
		mError = null;
		doDispatch();
	}

	/**
	 * Called when loading the configuration has failed. Triggers any
	 * callbacks with the error.
	 */
	private synchronized void dispatchError(Exception error) {
		mTask = null;
		mConfiguration = null;
		mError = error;
		doDispatch();
	}

	private synchronized void doDispatch() {
		for (Callbacks callback : mCallbacks) {
			// A snapshot of the configuration and error is taken per callback, so a later reload
			// does not change what an already-posted dispatch delivers.
			mHandler.post( new Dispatch(mConfiguration, mError, callback) );
		}
	}

	private static class Dispatch implements Runnable {

		private final GLConfiguration mConfig;
		private final Exception mError;
		private final Callbacks mCallback;

		private Dispatch(
				GLConfiguration config,
				Exception error,
				Callbacks callback) {
			mConfig = config;
			mError = error;
			mCallback = callback;
		}

		@Override
		public void run() {
			// A null configuration always goes to onError, even when the error is also null.
			if (mConfig != null) {
				mCallback.onLoaded(mConfig);
			} else {
				mCallback.onError(mError);
			}
		}
	}

	private class ConfigurationTask
	extends AsyncTask<Activity, Void, GLConfiguration> {

		private Exception mError;

		@Nullable
		public Exception getError() {
			return mError;
		}

		private void fetchDeviceInfo(OkHttpClient client, boolean anonymous)
		throws JSONException, IOException, ChinchillaError {

			/* -- Get saved values. -- */

			String jsonString;
			String deviceJson;
			// Anonymous accounts always re-sync, with an empty saved body. Signed-in accounts skip
			// the network call when the request body equals the one last saved.
			if (anonymous) {
				jsonString = "";
			} else {
				jsonString = DeviceRequest.buildFetchDeviceInfoRequestBody(mContext);
				if (DeviceRequest.getDeviceData(mContext).equals(jsonString)) {
					return;
				}
			}

			/* -- Sync Device ID. -- */

			deviceJson = S3ODeviceUtil.buildRequestBody(mContext);
			HttpUrl endpoint = HttpUrl.parse(
					S3O.getConfiguration(mContext)
							.getChinchillaUrl());
			Request request = PutDeviceRequest.getRequest(deviceJson, endpoint);
			Response response = client.newCall(request).execute();
			deviceJson = S3OHttpUtil.readSuccessBody(response);
			S3ODevice deviceObject =
					S3ODevice.fromJSONObject(new JSONObject(deviceJson));
			// The request body is saved only after a successful sync, so a failure before this
			// point causes a retry on the next load.
			DeviceRequest.saveDeviceData(mContext, jsonString);
			DeviceRequest.saveDeviceId(mContext, deviceObject.id);
		}

		private Location getLocation() {
			GoogleApiClient apiClient =
					new GoogleApiClient.Builder(mContext)
							.addApi(LocationServices.API)
							.build();

			try {
				ConnectionResult result =
						apiClient.blockingConnect(TIMEOUT / 1000, TimeUnit.SECONDS);
				if (result.isSuccess()) {
					return LocationServices.FusedLocationApi.getLastLocation(apiClient);
				} else {
					Log.e(TAG, "Failed to connect to gmscore");
					return null;
				}
			} finally {
				// The client is always disconnected, including on failure or an exception.
				apiClient.disconnect();
			}
		}

		private Bundle getSettings(S3OAccount account, long deviceId, Location location)
		throws InterruptedException, ExecutionException, TimeoutException {
			RequestFuture<Bundle> future = RequestFuture.newFuture();
			SettingsRequest request =
					new SettingsRequest(
							account.authToken,
							deviceId, 
							location,
							future, 
							future);
			requestQueue().add(request);
			// This blocks the worker thread for up to 10000 ms. Volley errors arrive as an
			// ExecutionException, which doInBackground unwraps.
			return future.get(TIMEOUT, TimeUnit.MILLISECONDS);
		}

		private RequestQueue requestQueue() {
			return RequestUtil.getRequestQueue(mContext);
		}

		@NonNull
		private Account
		blockingAddAnonymousAccount(@NonNull AccountManager accountManager, @Nullable Activity activity)
		throws AuthenticatorException, OperationCanceledException, IOException {

			AccountManagerFuture<Bundle> future =
					accountManager.addAccount(
							"com.samsung.s3o",
							"default",
							new String[] {
									"anonymous"},
							null,
							activity,
							null,
							null);

			Bundle bundle     = future.getResult();
			String username   = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
			String accountype = bundle.getString(AccountManager.KEY_ACCOUNT_TYPE);

			if (username != null && accountype != null) {
				return new Account(username, accountype);
			} else {
				// A missing name or type means the add needs user interaction that was not
				// completed, so it is reported as a cancel, which lets startLoad retry.
				throw new OperationCanceledException("User interaction required");
			}
		}

		@NonNull
		String blockingGetAuthToken(
				@NonNull AccountManager accountManager,
				@Nullable Activity activity,
				@NonNull Account account)
		throws AuthenticatorException, OperationCanceledException, IOException {

			String authToken;
			// Without an activity, notifyAuthFailure is false, so no UI is shown and a token that
			// needs a prompt comes back as null.
			if (activity == null) {
				authToken =
						accountManager
								.blockingGetAuthToken(
										account,
										"default",
										false);
			} else {
				AccountManagerFuture<Bundle> future =
						accountManager
								.getAuthToken(
										account,
										"default",
										null,
										activity,
										null,
										null);
				Bundle bundle = future.getResult();
				authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
			}

			// A null token is turned into a cancel so that startLoad treats it as retryable.
			if (authToken == null) {
				throw new OperationCanceledException("User interaction required");
			}
			return authToken;
		}

		@Override
		protected GLConfiguration doInBackground(@NonNull Activity... activity) {

			/* -- Blocking calls used to fetch remote resources. -- */

			try {

				final Activity context;
				if(activity.length > 0){
					context = activity[0];
				} else {
					context = null;
				}
				/* -- Get current account. -- */

				AccountManager accountManager = AccountManager.get(mContext);
				Pair<Account, Boolean> info = S3OUtil.getCurrentAccountInfo(mContext).get();
				Account account = info.first;
				boolean isAnon;

				// With no current account, an anonymous one is created, and the result is always
				// marked anonymous.
				if (account == null) {
					account = blockingAddAnonymousAccount(accountManager, context);
					isAnon = true;
				} else {
					isAnon = info.second;
				}

				/* -- Fetch Auth Token -- */

				String authToken = blockingGetAuthToken(accountManager, context, account);
				final S3OAccount s3OAccount = new S3OAccount(account.name, authToken, isAnon);
				final OkHttpClient client =
						RequestUtil.buildOkHttpClient(
								mContext,
								account,
								authToken);


				/* -- Fetch Devices Information -- */
				fetchDeviceInfo(client, isAnon);

				/* -- Fetch location information. -- */

				Location localLocation = getLocation();

				/* -- Fetch PUMA settings. -- */

				Bundle bundle =
						getSettings(
								s3OAccount,
								DeviceRequest.getDeviceId(mContext),
								localLocation);

				/* -- Fetch S3O profile information. -- */
				
				S3OProfile profile = null;
				final long currentTimeMillis = System.currentTimeMillis();
				final Date currentTime = new Date(currentTimeMillis);

				// This is the number of minutes since the profile was last updated locally. For
				// example, 240000 ms elapsed gives 4, which uses the cached profile.
				final long minutesSinceLastUpdate =
						TimeUnit.MILLISECONDS.toMinutes(
								currentTime.getTime()
								- UpdateProfileRequest.getLastUpdateTime(mContext));

				// Within 5 minutes of a local profile update, the saved profile is preferred over
				// the possibly older copy in the settings. A parse failure leaves the profile null
				// but the load still succeeds.
				if (minutesSinceLastUpdate < 5) {
					try {
						profile =
								S3OProfile
										.fromJSONObject(
												new JSONObject(
														UpdateProfileRequest.getProfileData(mContext)));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// If "user" is missing, new JSONObject(null) fails outside the JSONException
					// catch, and the whole load fails.
					String userString = (String) bundle.get("user");
					try {
						profile = S3OProfile.fromJSONObject(new JSONObject(userString));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				return new GLConfiguration.GLConfigurationImpl(
						s3OAccount,
						profile,
						DeviceRequest.getDeviceId(mContext),
						localLocation,
						bundle);
			} catch (ExecutionException e) {

				/* -- Handle ExecutionException and forward errors. -- */

				Throwable throwable = e.getCause();
				// The cause is unwrapped so that getConfiguration can rethrow the real timeout or
				// interruption. A cause that is an Error is rethrown and crashes the task.
				if (throwable instanceof Exception) {
					mError = (Exception)e.getCause();
				} else {
					throw new RuntimeException(throwable);
				}

			} catch (Exception e) {

				/* -- Catch all other exceptions and store them as mError. -- */

				mError = e;
			}

			return null;
		}

		@Override
		protected void onPostExecute(GLConfiguration configuration) {

			/* -- Check the result back on the UI thread to respond  -- */

			if (configuration != null) {
				dispatchLoaded(configuration);
			} else {
				// mError is set by doInBackground before this runs on the UI thread. A canceled
				// task does not reach this method.
				dispatchError(mError);
			}
		}
	}

	private static GLConfigurationHolder sInstance;
}
