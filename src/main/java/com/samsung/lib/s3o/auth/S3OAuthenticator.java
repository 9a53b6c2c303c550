/*
 * Acts as the Android account authenticator for the "com.samsung.s3o" account type. It can create
 * anonymous accounts that exist only on the device, and login accounts tied to a provider.
 * AccountManager's add-account and get-token calls are handed off as request objects to a
 * background pool. The other callbacks answer directly with Bundles built by S3OAuthUtils. When a
 * login account is added, any anonymous accounts are removed, and the last anonymous "default"
 * token is kept in the new account's user data. The next time setAuthToken runs for that account,
 * it asks the server to merge the anonymous user, and the kept token is cleared once the server
 * reports success. Per-account state is held entirely as AccountManager user data strings.
 */
package com.samsung.lib.s3o.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.lib.s3o.S3O;
import com.samsung.lib.s3o.S3OConfiguration;
import com.samsung.lib.s3o.auth.requests.AbstractAuthenticatorRequest;
import com.samsung.lib.s3o.auth.requests.AddAccountRequest;
import com.samsung.lib.s3o.auth.requests.GetAuthTokenRequest;
import com.samsung.lib.s3o.auth.utils.LocalyticsUtil;
import com.samsung.lib.s3o.errors.ChinchillaError;
import com.samsung.lib.s3o.internal.concurrent.ListenableThreadPoolExecutor;
import com.samsung.lib.s3o.internal.utils.ChinchillaClient;
import com.samsung.lib.s3o.internal.utils.ManifestMetadata;
import com.samsung.lib.s3o.internal.utils.Preconditions;
import com.samsung.lib.s3o.utils.S3ODeviceUtil;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Request objects reach back into this class through getContext, getAccountManager and
 * getChinchillaClient.
 */
public class S3OAuthenticator extends AbstractAccountAuthenticator {
    public static final String ACTION_MANAGE_AUTHENTICATOR = "com.samsung.s3o.MANAGE_AUTHENTICATOR";
    public static final String ERROR_MSG_SAMSUNG_REFRESH = "Cannot find auth token from pool";
    public static final String KEY_ACCOUNT_ANONYMOUS = "s3o.account_anonymous";
    public static final String KEY_CLIENT_ID = "s3o.client_id";
    /**
     * A user data flag set to "1" on anonymous accounts. isRegistered treats any account with this
     * flag as not yet registered.
     */
    static final String KEY_LOCAL_ONLY = "s3o.local_only";
    /**
     * The anonymous account's token, kept on a login account until the server has finished the
     * merge.
     */
    static final String KEY_MERGING_AUTHTOKEN = "s3o.merging_authtoken";
    public static final String KEY_PROVIDER = "s3o.provider";
    public static final String PROVIDER_FACEBOOK = "facebook";
    public static final String PROVIDER_GOOGLE = "google";
    public static final String PROVIDER_GOOGLE_V3 = "googlev3";
    public static final String PROVIDER_SAMSUNG_ACCOUNTS = "samsung_account";
    public static final String TAG = "S3OAuthenticator";
    /**
     * Flags count as set only when their value equals this string exactly. A missing or other
     * value means false.
     */
    static final String VALUE_TRUE = "1";
    private final Context mContext;
    private final S3OConfiguration mConfiguration;
    private final ChinchillaClient mClient;
    private final AccountManager mManager;

    /**
     * Waits at most 4 seconds for the Tag Manager configuration. An interruption, a failed load or
     * a timeout all fall back to S3O's default configuration, so the authenticator is always
     * created. This blocks the calling thread for as long as the wait lasts.
     */
    public static S3OAuthenticator create(Context context) {
        Context appContext = context.getApplicationContext();
        S3OConfiguration config;
        try {
            config = S3OAuthConfiguration.loadTagManagerConfiguration(appContext).get(4, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            Log.e(TAG, "Failed to load TagManager configuration, falling back to defaults", e);
            config = S3O.getConfiguration(appContext);
        }
        return new S3OAuthenticator(appContext, config, AccountManager.get(appContext), ChinchillaClient.create(config));
    }

    S3OAuthenticator(Context context, S3OConfiguration configuration, AccountManager manager, ChinchillaClient client) {
        super(context);
        this.mContext = context;
        this.mConfiguration = configuration;
        this.mManager = manager;
        this.mClient = client;
        // The debug flag comes from whichever configuration was chosen in create.
        LocalyticsUtil.integrate(context, configuration.isDebug());
    }

    /**
     * Returning null tells AccountManager that the result will come later through response. The
     * request object must deliver that result once it runs on the pool.
     */
    public Bundle addAccount(@NonNull AccountAuthenticatorResponse response, @NonNull String accountType, @Nullable String authTokenType, @Nullable String[] requiredFeatures, @Nullable Bundle options) throws NetworkErrorException {
        executeAuthenticatorRequest(new AddAccountRequest(this, response, accountType, authTokenType, requiredFeatures, options));
        return null;
    }

    public Bundle getAuthToken(@NonNull AccountAuthenticatorResponse response, @NonNull Account account, @NonNull String authTokenType, @Nullable Bundle options) throws NetworkErrorException {
        executeAuthenticatorRequest(new GetAuthTokenRequest(this, response, account, authTokenType, options));
        return null;
    }

    public String getAuthTokenLabel(@NonNull String authTokenType) {
        return this.mContext.getString(R.string.s3o_authenticator_auth_token_label);
    }

    public Bundle confirmCredentials(@NonNull AccountAuthenticatorResponse response, @NonNull Account account, @Nullable Bundle options) throws NetworkErrorException {
        // Always confirms without checking any credentials.
        return S3OAuthUtils.buildBoolResult(true);
    }

    public Bundle updateCredentials(@NonNull AccountAuthenticatorResponse response, @NonNull Account account, @Nullable String authTokenType, @Nullable Bundle options) throws NetworkErrorException {
        // Always answers with the login Intent rather than a direct result. The options supply the
        // requester's package name, from which the client id is looked up.
        return S3OAuthUtils.buildLoginIntentResult(this.mContext, response, account, buildAuthConfiguration(options), null);
    }

    /**
     * Each known feature is checked in order, and the first one that does not match returns false.
     * Unknown features are ignored, and an empty array gives true. For example, ["login",
     * "anonymous"] is always false, because an account cannot be both anonymous and not anonymous.
     */
    public Bundle hasFeatures(@NonNull AccountAuthenticatorResponse response, @NonNull Account account, @NonNull String[] features) throws NetworkErrorException {
        for (String feature : features) {
            switch (feature) {
                case "login":
                    if (isAnonymous(account)) {
                        return S3OAuthUtils.buildBoolResult(false);
                    }
                    break;
                case "anonymous":
                    if (!isAnonymous(account)) {
                        return S3OAuthUtils.buildBoolResult(false);
                    }
                    break;
                default:
                    break;
            }
        }
        return S3OAuthUtils.buildBoolResult(true);
    }

    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return S3OAuthUtils.buildErrorResult(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "Unsupported");
    }

    @NonNull
    public Account addAnonymousAccount() {
        // A random UUID serves as the account name. The password is a 130-bit random number
        // written in base 32, which is at most 26 characters. The account is added with both the
        // anonymous and local-only flags set to "1".
        String username = UUID.randomUUID().toString();
        String password = new BigInteger(130, new SecureRandom()).toString(32);
        Account account = new Account(username, "com.samsung.s3o");
        Bundle userdata = new Bundle(2);
        userdata.putString(KEY_ACCOUNT_ANONYMOUS, VALUE_TRUE);
        userdata.putString(KEY_LOCAL_ONLY, VALUE_TRUE);
        // The result of addAccountExplicitly is not checked, so the Account is returned even if
        // AccountManager did not add it.
        this.mManager.addAccountExplicitly(account, password, userdata);
        return account;
    }

    @NonNull
    public Account addLoginAccount(@NonNull String login, @NonNull String token, @Nullable String provider, @Nullable String clientId) {
        // Empty values are rejected before anything is written. The token is stored as the
        // account's password.
        Preconditions.checkNotEmpty(login, "accountName was empty");
        Preconditions.checkNotEmpty(token, "secret was empty");
        Account account = new Account(login, "com.samsung.s3o");
        Bundle userdata = new Bundle();
        if (provider != null) {
            userdata.putString("s3o.provider", provider);
        }
        if (clientId != null) {
            userdata.putString(KEY_CLIENT_ID, clientId);
        }
        this.mManager.addAccountExplicitly(account, token, userdata);
        // This runs after the add, so the new account is already listed among existing accounts.
        // It is skipped there because it is not anonymous.
        absorbAnonAccounts(account);
        return account;
    }

    public Context getContext() {
        return this.mContext;
    }

    public AccountManager getAccountManager() {
        return this.mManager;
    }

    public ChinchillaClient getChinchillaClient() {
        return this.mClient;
    }

    public void setAuthToken(Account account, String authTokenType, String authToken) {
        this.mManager.setAuthToken(account, authTokenType, authToken);
        // Saves the token first, then uses it to fetch device info. If the account is holding a
        // token from a removed anonymous account, it also asks the server to merge.
        S3ODeviceUtil.fetchDeviceInfo(this.mContext, this.mConfiguration, authToken);
        String mergingToken = getMergingAuthToken(account);
        if (!TextUtils.isEmpty(mergingToken)) {
            requestAccountMerge(this.mClient, account, authToken, mergingToken);
        }
    }

    /**
     * Depends only on the user data flag. Accounts with no flag count as not anonymous.
     */
    public static boolean isAnonymous(AccountManager manager, Account account) {
        return VALUE_TRUE.equals(manager.getUserData(account, KEY_ACCOUNT_ANONYMOUS));
    }

    public boolean isAnonymous(Account account) {
        return isAnonymous(this.mManager, account);
    }

    public String getProvider(Account account) {
        return this.mManager.getUserData(account, "s3o.provider");
    }

    public String getMergingAuthToken(Account account) {
        return this.mManager.getUserData(account, KEY_MERGING_AUTHTOKEN);
    }

    public void clearMergingAuthToken(Account account) {
        this.mManager.setUserData(account, KEY_MERGING_AUTHTOKEN, null);
    }

    public boolean isRegistered(Account account) {
        // The flag is cleared by setRegistered. Login accounts never get it, so they always count
        // as registered.
        return !VALUE_TRUE.equals(this.mManager.getUserData(account, KEY_LOCAL_ONLY));
    }

    public void setRegistered(Account account) {
        this.mManager.setUserData(account, KEY_LOCAL_ONLY, null);
    }

    public S3OAuthConfiguration buildAuthConfiguration(@Nullable Bundle options) {
        return new S3OAuthConfiguration(this.mConfiguration, getRequesterClientId(options), getRequesterPackageName(options));
    }

    private void executeAuthenticatorRequest(AbstractAuthenticatorRequest request) {
        ListenableThreadPoolExecutor.getInstance().execute(request);
    }

    /**
     * The client id is read from the requesting package's manifest metadata. It is null whenever
     * no package name is found in the options.
     */
    private String getRequesterClientId(@Nullable Bundle options) {
        String requesterPackage = getRequesterPackageName(options);
        if (requesterPackage == null) {
            return null;
        }
        return ManifestMetadata.getChinchillaClientId(this.mContext, requesterPackage);
    }

    private String getRequesterPackageName(@Nullable Bundle options) {
        if (options == null) {
            return null;
        }
        return options.getString("androidPackageName");
    }

    private void absorbAnonAccounts(Account receivingAccount) {
        if (!isAnonymous(receivingAccount)) {
            // All anonymous accounts of this type are removed. If several have a non-empty
            // "default" token, each one overwrites the last, so only the token from the last one
            // in the array is kept.
            Account[] existingAccounts = this.mManager.getAccountsByType("com.samsung.s3o");
            if (existingAccounts != null && existingAccounts.length != 0) {
                for (Account account : existingAccounts) {
                    String mergeToken;
                    if (isAnonymous(account)) {
                        // The token is read before the account is removed, because it goes away
                        // together with the account.
                        mergeToken = this.mManager.peekAuthToken(account, "default");
                        // removeAccountExplicitly only exists from API 22. Older devices use the
                        // asynchronous removeAccount, with no callback or handler.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                            removeAccountLegacy(account);
                        } else {
                            removeAccountLmpMR1(account);
                        }
                        if (!TextUtils.isEmpty(mergeToken)) {
                            this.mManager.setUserData(receivingAccount, KEY_MERGING_AUTHTOKEN, mergeToken);
                        }
                    }
                }
            }
        }
    }

    private void removeAccountLegacy(Account account) {
        this.mManager.removeAccount(account, null, null);
    }

    @TargetApi(22)
    private void removeAccountLmpMR1(Account account) {
        this.mManager.removeAccountExplicitly(account);
    }

    /**
     * Posts the kept token to the merge endpoint, using the new access token for authorization. On
     * success the kept token is cleared. On an error response or a network failure it stays, so a
     * later setAuthToken call sends the merge request again.
     */
    private void requestAccountMerge(@NonNull ChinchillaClient client, @NonNull final Account account, @NonNull String accessToken, @NonNull String mergeAuthToken) {
        Request request = client.buildS3ORequest("/api/accounts/merge-user/", accessToken).post(ChinchillaClient.createBody(Collections.singletonMap("merge_auth_token", mergeAuthToken))).build();
        client.newCall(request).enqueue(new Callback() {
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    S3OAuthenticator.this.clearMergingAuthToken(account);
                } else if (Log.isLoggable("S3OAuthenticator", Log.INFO)) {
                    Log.i("S3OAuthenticator", "Error while merging anon account", ChinchillaError.fromJsonString(response.code(), ChinchillaClient.readJsonString(response.body())));
                }
            }

            public void onFailure(Request request, IOException e) {
                if (Log.isLoggable("S3OAuthenticator", Log.INFO)) {
                    Log.i("S3OAuthenticator", "IOException while merging anon account", e);
                }
            }
        });
    }
}
