/*
 * Handles an add-account call for the "com.samsung.s3o" type. It refuses any add when a login
 * account already exists, and refuses an anonymous add when any account exists. Otherwise it
 * creates an anonymous account directly, or a login account from credentials in the options. When
 * no account results, it falls back to an intent for the login screen.
 */
package com.samsung.lib.s3o.auth.requests;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.samsung.lib.s3o.auth.S3OAuthConfiguration;
import com.samsung.lib.s3o.auth.S3OAuthenticator;
import com.samsung.lib.s3o.auth.errors.RequestException;
import com.samsung.lib.s3o.internal.utils.ChinchillaClient;

public class AddAccountRequest extends AbstractAuthenticatorRequest {
    protected final @NonNull String accountType;
    protected final @Nullable String authTokenType;
    protected final @Nullable String[] requiredFeatures;

    public AddAccountRequest(@NonNull S3OAuthenticator authenticator, @NonNull AccountAuthenticatorResponse authenticatorResponse,
            @NonNull String accountType, @Nullable String authTokenType, @Nullable String[] requiredFeatures, @Nullable Bundle options) {
        super(authenticator, authenticatorResponse, options);
        this.accountType = accountType;
        this.authTokenType = authTokenType;
        this.requiredFeatures = requiredFeatures;
    }

    @Override
    protected String getEventName() {
        return "Add Account Request";
    }

    @Override
    protected @NonNull Bundle doRequest(ChinchillaClient client, S3OAuthConfiguration configuration) throws RequestException {
        // Any other account type is rejected as bad arguments before existing accounts are
        // examined.
        if (!"com.samsung.s3o".equals(accountType)) {
            throw new RequestException(AccountManager.ERROR_CODE_BAD_ARGUMENTS,
                "Invalid account type: " + accountType);
        }

        boolean requestingAnonymous = false;
        // Features are scanned in order, and the last "login" or "anonymous" wins:
        // {"anonymous","login"} ends as a login request. Unknown features are ignored, and no
        // features at all means a login request.
        if (requiredFeatures != null) {
            for (String feature : requiredFeatures) {
                switch (feature) {
                case "login":
                    requestingAnonymous = false;
                    break;
                case "anonymous":
                    requestingAnonymous = true;
                    break;
                }
            }
        }

        AccountManager accountManager = authenticator.getAccountManager();
        Account[] accounts = accountManager.getAccountsByType("com.samsung.s3o");

        boolean anyAccountAvailable = false;
        boolean loginAccountAvailable = false;
        if (accounts != null && accounts.length > 0) {
            anyAccountAvailable = true;
            // A single non-anonymous account is enough to count a login account as present, while
            // anyAccountAvailable counts anonymous accounts too.
            for (Account account : accounts) {
                if (!authenticator.isAnonymous(account)) {
                    loginAccountAvailable = true;
                }
            }
        }

        if (loginAccountAvailable) {
            throw new RequestException(AccountManager.ERROR_CODE_BAD_REQUEST,
                "there already is a login account");
        } else if (anyAccountAvailable && requestingAnonymous) {
            throw new RequestException(AccountManager.ERROR_CODE_BAD_REQUEST,
                "there already is an anonymous account");
        }

        Account account;
        if (requestingAnonymous) {
            account = authenticator.addAnonymousAccount();
        } else {
            account = tryAddLoginAccount();
        }

        // When no account was created, for example because the options held no credentials, the
        // result is a login intent instead.
        if (account != null) {
            return buildAccountResult(account);
        } else {
            return buildLoginIntentResult();
        }
    }

    /**
     * Both username and password must be non-empty, otherwise null is returned. Provider and
     * client id are passed on as found and may be null.
     */
    private Account tryAddLoginAccount() throws RequestException {
        Account account = null;
        if (options != null) {
            String username = options.getString(AccountManager.KEY_ACCOUNT_NAME);
            String password = options.getString(AccountManager.KEY_PASSWORD);
            String provider = options.getString("s3o.provider");
            String clientId = options.getString("s3o.client_id");

            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                account = authenticator.addLoginAccount(username, password, provider, clientId);

                // A token supplied with the credentials is stored only when both the token and
                // authTokenType are non-empty, so an account can be created without a token.
                String authToken = options.getString(AccountManager.KEY_AUTHTOKEN);
                if (!TextUtils.isEmpty(authToken) && !TextUtils.isEmpty(authTokenType)) {
                    authenticator.setAuthToken(account, authTokenType, authToken);
                }
            }
        }

        return account;
    }
}
