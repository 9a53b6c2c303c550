/*
 * Signs a Samsung account into Chinchilla: onCreate optionally shows a progress dialog, builds a
 * ChinchillaClient and posts the Samsung token, GUID and device id to the merge-samsung-account
 * endpoint. The OkHttp callback reads the body on its own thread and hands it to onLoginResponse
 * on the UI thread. onLoginResponse tells the host activity, which must implement Listener, about
 * success, a wrong account, a rejected Samsung token or an error. All inputs travel in the
 * argument Bundle set by launch, and mListener is cleared on detach and looked up again before
 * each reaction.
 */
package com.samsung.lib.s3osamsung.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.lib.s3osamsung.R;
import com.samsung.lib.s3osamsung.S3OMetadataManager;
import com.samsung.lib.s3osamsung.concurrent.ListenableFuture;
import com.samsung.lib.s3osamsung.errors.ChinchillaError;
import com.samsung.lib.s3osamsung.utils.CachedVersionUtil;
import com.samsung.lib.s3o.internal.utils.ChinchillaClient;
import com.samsung.lib.s3osamsung.utils.ChinchillaUtil;
import com.samsung.lib.s3osamsung.utils.ManifestMetadata;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>This fragment performs authentication against Chinchilla for a given Samsung account.</p>
 *
 */
public class ChinchillaAuthFragment extends Fragment {

    /**
     * Compared with the error body's detail field by isSamsungError to recognise a rejected
     * Samsung token.
     */
    public static final String ERROR_MSG_SAMSUNG_REFRESH = "Cannot find auth token from pool";

    public interface Listener {
        void onChinchillaAuthSucceed(String primaryEmail, String chinchillaToken);

        void onWrongLoginAccount(String previousSamsungEmail, String chinchillaEmail, String
                samsungAuthToken, String samsungUserGuid);

        void onChinchillaAuthError(Exception error);

        void onSamsungTokenExpired(String expiredToken);
    }

    public static final String TAG = ChinchillaAuthFragment.class.getSimpleName();

    private static final String EXTRA_ACCESS_TOKEN = "access_token";
    private static final String EXTRA_GUID = "guid";
    private static final String EXTRA_ACCOUNT_NAME = "account_name";
    private static final String EXTRA_FORCE_LOGIN = "force_login";
    private static final String EXTRA_CHINCHILLA_URL_OVERRIDE = "chinchilla_url_override";
    private static final String EXTRA_HAS_UI = "has_ui";

    /**
     * Replaces whatever is in R.id.fragment_container, so the host layout must contain it.
     * commit() throws IllegalStateException if the activity has already saved its state.
     */
    public static void launch(FragmentActivity activity, @NonNull String samsungAccountName, @NonNull String
            samsungAuthToken, @NonNull String samsungAccountGuid, @Nullable String
            optionalChinchillaUrlOverride, boolean forceLogin, boolean shouldShowProgressBar) {

        Bundle arguments = new Bundle();
        arguments.putString(EXTRA_ACCOUNT_NAME, samsungAccountName);
        arguments.putString(EXTRA_ACCESS_TOKEN, samsungAuthToken);
        arguments.putString(EXTRA_GUID, samsungAccountGuid);
        arguments.putString(EXTRA_CHINCHILLA_URL_OVERRIDE, optionalChinchillaUrlOverride);
        arguments.putBoolean(EXTRA_FORCE_LOGIN, forceLogin);
        arguments.putBoolean(EXTRA_HAS_UI, shouldShowProgressBar);

        Fragment fragment = new ChinchillaAuthFragment();
        fragment.setArguments(arguments);
        activity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment, TAG)
                .commit();
    }

    private FragmentActivity mActivity;
    private Listener mListener;
    private boolean mHasUI;
    private Dialog mDialog;

    private ChinchillaClient mClient;

    /**
     * Runs on OkHttp's background thread; both paths post to the UI thread before touching the
     * listener or the dialog.
     */
    private final Callback mLoginCallback = new Callback() {
        @Override
        public void onResponse(final Response response) throws IOException {
            // The body is read here, on the network thread, so the main thread never blocks on
            // I/O; a null result is treated as a failure below.
            final String jsonString = ChinchillaClient.readJsonString(response.body());
            // The listener drives the activity's UI, so the answer is handled on the main thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onLoginResponse(response, jsonString);
                }
            });
        }

        // Order matters: success needs both a 2xx code and a body. On errors, a
        // not_valid_samsung_account entry wins over status 409, which wins over the Samsung token
        // error, and anything else is a generic failure.
        private void onLoginResponse(Response response, String jsonString) {
            Bundle args = getArguments();
            if (!hasListener()) return;

            if (response.isSuccessful() && jsonString != null) {
                try {
                    String primaryEmail = args.getString(EXTRA_ACCOUNT_NAME);
                    JSONObject jsonObject = new JSONObject(jsonString);
                    // A response without a string key field throws here and is reported through
                    // fail.
                    String chinchillaToken = jsonObject.getString("key");
                    updateAppVersionMetadata(chinchillaToken); // this is done in background
                    mListener.onChinchillaAuthSucceed(primaryEmail, chinchillaToken);
                    dismissDialog();
                } catch (JSONException e) {
                    fail(e);
                }
            } else {
                // A non-2xx code or a missing body lands here; a null or unparseable body yields
                // an error with no JSON, which is reported as is.
                ChinchillaError error = ChinchillaError.fromJsonString(response.code(), jsonString);
                JSONObject errorBody = error.getErrorBody();
                if (errorBody == null) {
                    fail(error);
                    return;
                }

                String previousSamsungEmail = getInvalidSamsungAccountEmail(errorBody);
                // An empty string means the field was missing or its array was empty.
                if(!TextUtils.isEmpty(previousSamsungEmail)) {
                    // Reports the mismatch instead of failing, passing the previous Samsung email
                    // plus the account name, Samsung token and GUID from the arguments.
                    mListener.onWrongLoginAccount(previousSamsungEmail,
                            args.getString(EXTRA_ACCOUNT_NAME),
                            args.getString(EXTRA_ACCESS_TOKEN),
                            args.getString(EXTRA_GUID));
                } else if (error.getStatusCode() == 409) {
                    fail("Need to link accounts");

                } else if (isSamsungError(errorBody)) {
                    // Passes back the Samsung token that was sent, so the host knows which one was
                    // rejected.
                    mListener.onSamsungTokenExpired(args.getString(EXTRA_ACCESS_TOKEN));
                    dismissDialog(); // just stop reacting

                } else {
                    fail(error);
                }
            }
        }

        @Override
        public void onFailure(Request request, final IOException e) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Transport failures such as a lost connection or a timeout arrive here and
                    // are reported only while a listener is attached.
                    if (hasListener()) fail(e);
                }
            });
        }
    };

    /** Finds the listener again if needed; false, with the dialog dismissed, once it is detached. */
    private boolean hasListener() {
        if (mListener == null) {
            mListener = getListener();
            if (mListener == null) {
                dismissDialog(); // just stop reacting if the listener is detached.
                return false;
            }
        }
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = getListener();
        if (mListener == null) {
            throw new NullPointerException("Activity must implement ChinchillaAuthFragment.Listener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        mHasUI = getArguments().getBoolean(EXTRA_HAS_UI, true);

        if (mHasUI) {
            mDialog = createDialog();
            mDialog.show();
        }

        // createChinchillaClient throws if no client id is declared, so a misconfigured manifest
        // fails here, after the dialog is already shown.
        mClient = createChinchillaClient();
        Request request = createChinchillaSamsungAuthRequest(mClient);
        mClient.newCall(request).enqueue(mLoginCallback);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener cleared, later responses go through hasListener, which either finds
        // the next activity or stops. The dialog is dismissed so it does not outlive the activity.
        mListener = null;
        dismissDialog();
    }

    protected void fail(String errorMsg) {
        fail(new Exception(errorMsg));
    }

    /**
     * Callers check hasListener first, because mListener is dereferenced here without a null
     * check.
     */
    private void fail(Exception e) {
        mListener.onChinchillaAuthError(e);
        dismissDialog();
    }

    /**
     * optString returns an empty string when detail is missing, so such a body simply gives false.
     */
    static boolean isSamsungError(JSONObject jsonObject) {
        return jsonObject.optString("detail").equals(ERROR_MSG_SAMSUNG_REFRESH);
    }
    static String getInvalidSamsungAccountEmail(JSONObject jsonObject) {
        String email = "";
        try {
            JSONArray arr = jsonObject.getJSONArray("not_valid_samsung_account");
            if (arr != null && arr.length() > 0) {
                email = arr.get(0).toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return email;
    }

    /**
     * Uses the argument URL unless it is null or empty, falling back to ChinchillaUtil's default;
     * the manifest client id is required.
     */
    private ChinchillaClient createChinchillaClient() {
        boolean debug = getResources().getBoolean(R.bool.s3o_debug);
        String chinchillaUrl = getArguments().getString(EXTRA_CHINCHILLA_URL_OVERRIDE);
        if (TextUtils.isEmpty(chinchillaUrl)) {
            chinchillaUrl = ChinchillaUtil.getDefaultChinchillaUrl(mActivity);
        }
        String packageName = mActivity.getPackageName();
        String chinchillaClientId = ManifestMetadata.getChinchillaClientId(mActivity, packageName);

        if (TextUtils.isEmpty(chinchillaClientId)) {
            throw new NullPointerException("Chinchilla Client Id must be declared in Android Manifest");
        }

        return ChinchillaClient.create(chinchillaUrl, chinchillaClientId, packageName, debug);
    }

    /**
     * Builds a POST to the merge endpoint carrying the Samsung access token, the GUID and the
     * device's ANDROID_ID.
     */
    private Request createChinchillaSamsungAuthRequest(ChinchillaClient client) {
        Bundle args = getArguments();
        String accessToken = args.getString(EXTRA_ACCESS_TOKEN);
        String guid = args.getString(EXTRA_GUID);
        boolean forceLogin = args.getBoolean(EXTRA_FORCE_LOGIN);

        String url = "/api/accounts/merge-samsung-account/";
        HashMap<String, String> params = new HashMap<>(2);
        params.put("access_token", accessToken);
        params.put("device_id", Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID));
        params.put("guid", guid);

        // force_login is sent as "true" only when forced, and is left out entirely otherwise.
        if (forceLogin == true) {
            params.put("force_login", String.valueOf(forceLogin));
        }

        return client.buildS3ORequest(url)
                .post(ChinchillaClient.createBody(params))
                .build();
    }

    private Dialog createDialog() {
        FragmentActivity activity = getActivity();
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setIndeterminate(true);
        dialog.setMessage(activity.getText(R.string.s3o_samsung_please_wait));
        // Not cancelable, so the user cannot close it while the request runs; only dismissDialog
        // closes it.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Writes the app's versionCode as app_version metadata only when it differs from the value
     * cached for this account and package. E.g. versionCode 42 with cached "41" triggers a write
     * and, on success, caches "42", so the next login at 42 skips it.
     */
    private void updateAppVersionMetadata(String authToken) {
        final String accountName = getArguments().getString(EXTRA_ACCOUNT_NAME);
        final String packageName = mActivity.getPackageName();
        final String requesterClientId = ManifestMetadata.getChinchillaClientId(mActivity, packageName);
        // Without a package name or a client id it returns without writing anything.
        if (packageName == null || requesterClientId == null) return;

        final String appVersion;
        try {
            PackageInfo info = mActivity.getPackageManager().getPackageInfo(packageName, 0);
            appVersion = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        String cachedVersion = CachedVersionUtil.getCachedVersion(mActivity, accountName, packageName);
        if (!appVersion.equals(cachedVersion)) {
            S3OMetadataManager metadataManager = S3OMetadataManager.create(mClient, authToken);
            ListenableFuture<JSONObject> future = metadataManager.writeMetadata(Collections.singletonMap("app_version", appVersion));
            future.addListener(new ListenableFuture.Listener<JSONObject>() {
                @Override
                public void onSuccess(JSONObject s3oMetadata) {
                    // The cache is updated only after the write succeeds, so a failed write is
                    // tried again on the next successful login.
                    CachedVersionUtil.setCachedVersion(mActivity, accountName, packageName, appVersion);
                }

                @Override
                public void onFailure(Throwable cause) {
                    Log.i(TAG, "Failed to update app version for " + packageName);
                }
            }, null);
        }
    }

    private void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    @SuppressWarnings("unchecked")
    private Listener getListener() {
        // Also refreshes mActivity, so later code uses the current activity. Returns null when
        // detached or when the activity is not a Listener.
        mActivity = getActivity();
        return mActivity == null || !(mActivity instanceof Listener) ? null : (Listener) mActivity;
    }
}
