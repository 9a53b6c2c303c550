/*
 * Handles an account-manager request for an auth token. The request fails when it has no options,
 * or when the requester package is neither this app nor approved by the whitelist validator. A
 * token already cached in the account manager is returned as is. Otherwise the stored password is
 * used to log in over HTTP, through a social endpoint when a provider is set or a
 * username/password login otherwise, registering anonymous accounts first when needed, and the
 * returned token is cached. With no stored password, a login intent is returned instead. Before
 * returning a token, the requester's app version code is reported as metadata whenever it differs
 * from the last value reported for the account.
 */
package com.samsung.lib.s3o.auth.requests;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.lib.s3o.S3OMetadataManager;
import com.samsung.lib.s3o.auth.S3OAuthConfiguration;
import com.samsung.lib.s3o.auth.S3OAuthUtils;
import com.samsung.lib.s3o.auth.S3OAuthenticator;
import com.samsung.lib.s3o.auth.errors.RequestException;
import com.samsung.lib.s3o.auth.utils.WhitelistValidator;
import com.samsung.lib.s3o.concurrent.ListenableFuture;
import com.samsung.lib.s3o.errors.ChinchillaError;
import com.samsung.lib.s3o.internal.utils.ChinchillaClient;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAuthTokenRequest extends AbstractAuthenticatorRequest {

    /**
     * Account whose token is requested; its name is also the login and registration username and
     * part of the cached app-version key.
     */
    @NonNull
    protected final Account account;

    /**
     * Token type used as the key for both peekAuthToken and setAuthToken, so each type is cached
     * separately.
     */
    @NonNull
    protected final String authTokenType;

    public GetAuthTokenRequest(
            @NonNull S3OAuthenticator authenticator,
            @NonNull AccountAuthenticatorResponse response,
            @NonNull Account account,
            @NonNull String authTokenType,
            @Nullable Bundle options) {
        super(authenticator, response, options);
        this.account = account;
        this.authTokenType = authTokenType;
    }

    @Override
    protected String getEventName() {
        return "Authorization Request";
    }

    @NonNull
    @Override
    protected Bundle doRequest(ChinchillaClient chinchillaClient, S3OAuthConfiguration config) throws RequestException, InterruptedException {
        // Missing options fail as bad arguments before any caller check, cache lookup or network
        // call.
        if (options == null) {
            throw new RequestException(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "No options");
        }

        // Runs before the cache lookup, so a rejected caller never receives even a cached token.
        checkAuthorizedCaller(authenticator.getContext(), config.getRequesterPackageName());

        String authToken = authenticator.getAccountManager().peekAuthToken(account, authTokenType);
        // The server is contacted only when no token is cached for this account and type.
        if (TextUtils.isEmpty(authToken)) {
            // A non-empty provider selects the social login endpoint; an empty one selects
            // username/password login.
            String provider = authenticator.getProvider(account);
            String secret = authenticator.getAccountManager().getPassword(account);
            // With no stored secret there is no silent login, so the result is a login intent
            // rather than a token.
            if (TextUtils.isEmpty(secret)) {
                return buildLoginIntentResult();
            }

            authToken = requestAuthToken(chinchillaClient, provider, secret);
            // Caching here lets the next request for the same type be served by peekAuthToken
            // without a network call.
            authenticator.setAuthToken(account, authTokenType, authToken);
        }

        // Runs for both cached and freshly fetched tokens; it returns early on missing data, and
        // its server write completes asynchronously.
        updateAppVersionMetadata(config, authToken);

        return buildAuthTokenResult(account, authToken);
    }

    /**
     * The app's own package is accepted without checks; any other package must pass the whitelist
     * validator, whose future is awaited on this thread.
     */
    private void checkAuthorizedCaller(Context context, @Nullable String callingPackage) throws RequestException, InterruptedException {
        if (TextUtils.isEmpty(callingPackage)) {
            throw new RequestException(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "No calling packagename in options");
        }

        if (!callingPackage.equals(context.getPackageName())) {
            if (Log.isLoggable("S3OAuthenticator", Log.INFO)) {
                Log.i("S3OAuthenticator", "verifying auth token request from " + callingPackage);
            }

            Boolean isAuthorizedCaller = null;
            try {
                // get() blocks until validation finishes; an interruption propagates as the
                // declared InterruptedException.
                isAuthorizedCaller = WhitelistValidator.get(context).validate(callingPackage).get();
            } catch (ExecutionException e) {
                if (Log.isLoggable("S3OAuthenticator", Log.ERROR)) {
                    Log.e("S3OAuthenticator", "Error while validating caller signature");
                }
                throw new RequestException(AccountManager.ERROR_CODE_BAD_REQUEST, "Error while validating caller signature");
            }

            // A null result is rejected exactly like false.
            if (isAuthorizedCaller == null || !isAuthorizedCaller) {
                throw new RequestException(AccountManager.ERROR_CODE_BAD_REQUEST, "Not allowed");
            }
        }
    }

    /**
     * Registers the account on the server as anonymous, using the account name and the stored
     * secret as credentials, and marks it registered locally on success.
     */
    private void registerAnonAccount(ChinchillaClient chinchillaClient, String secret) throws RequestException {
        Map<String, Object> registrationParams = new HashMap<>(3);
        registrationParams.put("username", account.name);
        registrationParams.put("password", secret);
        registrationParams.put("is_anonymous_user", true);
        Request registrationRequest = chinchillaClient.buildS3ORequest("/api/accounts/registration/")
                .post(ChinchillaClient.createBody(registrationParams))
                .build();

        Response registrationResponse;
        String errorMessage;

        try {
            registrationResponse = chinchillaClient.newCall(registrationRequest).execute();
            // The body is read before the status check because the error path needs it to build
            // the ChinchillaError.
            errorMessage = ChinchillaClient.readJsonString(registrationResponse.body());
        } catch (IOException e) {
            throw new RequestException(AccountManager.ERROR_CODE_NETWORK_ERROR, e);
        }

        // HTTP 409 (Conflict) is accepted like a success, so the account is still marked
        // registered and the following login goes ahead.
        if (registrationResponse.isSuccessful() || registrationResponse.code() == 409) {
            authenticator.setRegistered(account);
        } else {
            ChinchillaError chinchillaError = ChinchillaError.fromJsonString(registrationResponse.code(), errorMessage);
            throw RequestException.fromChinchillaError(chinchillaError);
        }
    }

    @NonNull
    private String requestAuthToken(ChinchillaClient chinchillaClient, @Nullable String provider, @NonNull String secret) throws RequestException {
        Call login;

        if (TextUtils.isEmpty(provider)) {
            // Only anonymous accounts not yet marked registered are registered first; a
            // registration failure throws, so no login is attempted.
            if (authenticator.isAnonymous(account) && !authenticator.isRegistered(account)) {
                registerAnonAccount(chinchillaClient, secret);
            }
            login = accountLoginCall(chinchillaClient, account, secret);
        } else {
            // For example, provider "x" posts to /api/accounts/x/ with the secret under the
            // access-token key that S3OAuthUtils gives for "x".
            login = socialLoginCall(chinchillaClient, provider, secret);
        }

        return executeLoginCall(login);
    }

    @NonNull
    private Call accountLoginCall(ChinchillaClient chinchillaClient, @NonNull Account account, @NonNull String secret) throws RequestException {
        Map<String, String> parameters = new HashMap<>(2);
        parameters.put("username", account.name);
        parameters.put("password", secret);

        Request request = chinchillaClient.buildS3ORequest("/api/accounts/login/")
                .post(ChinchillaClient.createBody(parameters))
                .build();

        return chinchillaClient.newCall(request);
    }

    @NonNull
    private Call socialLoginCall(ChinchillaClient chinchillaClient, @NonNull String provider, @NonNull String secret) throws RequestException {
        // The provider string is inserted into the path unchanged.
        Request.Builder requestBuilder = chinchillaClient.buildS3ORequest(String.format("/api/accounts/%s/", provider));

        Request request = requestBuilder
                .post(ChinchillaClient.createBody(Collections.singletonMap(S3OAuthUtils.getAccessTokenKey(provider), secret)))
                .build();

        return chinchillaClient.newCall(request);
    }

    @NonNull
    private String executeLoginCall(Call call) throws RequestException {

        try {
            Response response = call.execute();
            final JSONObject jsonTokenObject = ChinchillaClient.parseJson(response.body());
            // A non-success status or an unparsable body becomes a ChinchillaError built from the
            // status code and the parsed object, which may be null.
            if (!response.isSuccessful() || jsonTokenObject == null) {
                throw RequestException.fromChinchillaError(
                        ChinchillaError.fromJsonObject(response.code(), jsonTokenObject)
                );
            }

            // The token is the "key" field; if it is missing, getString throws JSONException,
            // which is reported as an invalid response.
            return jsonTokenObject.getString("key");
        } catch (IOException e) {
            throw new RequestException(AccountManager.ERROR_CODE_NETWORK_ERROR, e);
        } catch (JSONException e) {
            throw new RequestException(AccountManager.ERROR_CODE_INVALID_RESPONSE, e);
        }
    }

    /**
     * Reports the requesting app's version code as "app_version" metadata, caching it per account
     * and package so an unchanged version is not sent again.
     */
    private void updateAppVersionMetadata(final S3OAuthConfiguration config, final String authToken) {
        final String requesterPackage = config.getRequesterPackageName();
        final String requesterClientId = config.getRequesterClientId();
        // Both the requester package and its client id are needed to address the metadata, so
        // without either nothing is sent.
        if (requesterPackage == null || requesterClientId == null) {
            return;
        }
        // The application context is used because the listener keeps it after this request
        // returns.
        final Context context = authenticator.getContext().getApplicationContext();
        final S3OMetadataManager metadata = S3OMetadataManager.create(requesterClientId, authToken, config.getChinchillaUrl());

        final String appVersion;
        try {
            // If the requester package is not installed, the update is skipped silently.
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(requesterPackage, 0);
            // For example, versionCode 42 becomes "42", which is compared with the cached string
            // below.
            appVersion = String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        final String cachedVersion = S3OAuthConfiguration.getCachedVersion(context, account.name, requesterPackage);
        // The same version was already reported for this account and package, so no write is made.
        if (appVersion.equals(cachedVersion)) {
            return;
        }

        ListenableFuture<JSONObject> future = metadata.writeMetadata(Collections.singletonMap("app_version", appVersion));
        future.addListener(new ListenableFuture.Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject value) {
                // The cache is written only on success, so a failed write is tried again on the
                // next token request.
                S3OAuthConfiguration.setCachedVersion(context, account.name, requesterPackage, appVersion);
            }

            @Override
            public void onFailure(Throwable error) {
                if (Log.isLoggable("S3OAuthenticator", Log.INFO)) {
                    Log.i("S3OAuthenticator", "Failed to update app version for " + requesterPackage);
                }
            }
        }, null);
    }
}
