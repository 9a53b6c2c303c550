/*
 * Signs in with a third-party token by posting it to a provider-specific accounts endpoint as soon
 * as the fragment is created, and completes with the returned key stored as the auth token. The
 * provider in the AccountData argument picks both the URL path and the parameter name. When the
 * request fails, a 409, a 403 carrying a temporary key for the one provider checked, or a detail
 * matching the stale-token message sets mResolutionFragment to a follow-up fragment before fail is
 * called. The host reads that fragment through getResolutionFragment, and any other error fails
 * with the error itself.
 */
package com.samsung.lib.s3o.auth.dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.samsung.lib.s3o.auth.S3OAuthUtils;
import com.samsung.lib.s3o.auth.fragments.AddEmailFragment;
import com.samsung.lib.s3o.auth.fragments.LinkAccountsFragment;
import com.samsung.lib.s3o.auth.utils.AccountData;
import com.samsung.lib.s3o.errors.ChinchillaError;
import com.samsung.lib.s3o.internal.utils.ChinchillaClient;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialLoginDialogFragment extends BaseTaskDialogFragment {

    private static final String ARG_ACCOUNT_DATA = "SocialLoginDialogFragment.accountData";

    ChinchillaClient mClient;
    AccountData mAccountData;
    Fragment mResolutionFragment;

    public static SocialLoginDialogFragment newInstance(@NonNull String accountName, @NonNull String accessToken, @NonNull String provider) {
        AccountData accountData = new AccountData();
        accountData.name = accountName;
        accountData.secret = accessToken;
        accountData.provider = provider;
        accountData.anonymous = false;
        return newInstance(accountData);
    }

    public static SocialLoginDialogFragment newInstance(@NonNull AccountData accountData) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_ACCOUNT_DATA, accountData);

        SocialLoginDialogFragment fragment = new SocialLoginDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public SocialLoginDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mClient = getConfiguration().buildChinchillaClient();

        mAccountData = getArguments().getParcelable(ARG_ACCOUNT_DATA);
        // The provider string goes into the path as given, for example "google" gives
        // "/api/accounts/google/".
        String path = String.format("/api/accounts/%s/", mAccountData.provider);

        HashMap<String, String> params = new HashMap<>(2);
        // The form field name depends on the provider and comes from S3OAuthUtils; the value is
        // the provider token held in secret.
        params.put(S3OAuthUtils.getAccessTokenKey(mAccountData.provider), mAccountData.secret);

        Request request = mClient.buildS3ORequest(path)
                .post(ChinchillaClient.createBody(params))
                .build();
        Call call = mClient.newCall(request);
        // Runs asynchronously; OkHttp calls mLoginCallback on one of its own threads, so complete
        // and fail run off the main thread.
        call.enqueue(mLoginCallback);
    }

    public AccountData getAccountData() {
        return mAccountData;
    }

    public Fragment getResolutionFragment() {
        return mResolutionFragment;
    }

    /**
     * A field initializer, so the callback exists before onCreate enqueues it.
     */
    final Callback mLoginCallback = new Callback() {
        @Override
        public void onResponse(Response response) throws IOException {
            String body = ChinchillaClient.readJsonString(response.body());
            // A success status with a null body falls into the error branch below.
            if (response.isSuccessful() && body != null) {
                try {
                    mAccountData.authToken = new JSONObject(body).getString("key");
                    complete();
                } catch (JSONException e) {
                    fail(e);
                }
            } else {

                ChinchillaError error = ChinchillaError.fromJsonString(response.code(), body);
                JSONObject errorBody = error.getErrorBody();
                // With no JSON error body, no follow-up fragment is set.
                if (errorBody == null) {
                    fail(error);
                } else {
                    switch (error.getStatusCode()) {
                        // Returns right after failing so the stale-token check below cannot
                        // overwrite mResolutionFragment.
                        case 409:
                            mResolutionFragment = LinkAccountsFragment.newInstance(mAccountData);
                            fail("Need to link accounts");
                            return;

                        // There is no break here: a 403 from another provider, or one without a
                        // key, leaves the switch and goes on to the stale-token check.
                        case 403:
                            if ("facebook".equals(mAccountData.provider)) {
                                String tempToken = errorBody.optString("key");
                                if (!TextUtils.isEmpty(tempToken)) {
                                    mResolutionFragment = AddEmailFragment.newInstance(tempToken);
                                    fail("Facebook user didn't share email");
                                    return;
                                }
                            }
                    }
                    // Reached for any status not returned above, for example a 400 whose detail
                    // matches the pool message.
                    if (isSamsungError(errorBody)) {
                        SamsungAuthDialogFragment authTask = new SamsungAuthDialogFragment();
                        // The rejected token is handed to the follow-up fragment; that fragment is
                        // not started here, only exposed through getResolutionFragment.
                        authTask.addStaleTokenArgument(mAccountData.secret);
                        mResolutionFragment = authTask;
                        fail("Samsung Accounts token is stale");
                    } else {
                        fail(error);
                    }
                }
            }

        }

        @Override
        public void onFailure(Request request, IOException e) {
            fail(e);
        }
    };

    /**
     * optString gives "" when detail is absent, so the comparison is simply false.
     */
    static boolean isSamsungError(JSONObject jsonObject) {
        return jsonObject.optString("detail").equals("Cannot find auth token from pool");
    }

}
