/*
 * Builds the Bundles that the account authenticator hands back to AccountManager: an account or
 * token result, an error, a boolean, or an Intent that starts LoginActivity. It also stores and
 * reads a target package name in an Intent's data as a "package" URI.
 */
package com.samsung.lib.s3o.auth;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.samsung.lib.s3o.auth.activities.LoginActivity;

public final class S3OAuthUtils {
    public static final String SCHEME_PACKAGE = "package";

    private S3OAuthUtils() {
    }

    /**
     * For data "package:com.example.app", the scheme-specific part "com.example.app" is returned.
     * A URI with any other scheme throws IllegalArgumentException.
     */
    public static String getTargetPackageName(Intent intent) {
        Uri packageUri = intent.getData();
        if (SCHEME_PACKAGE.equals(packageUri.getScheme())) {
            return packageUri.getSchemeSpecificPart();
        }
        throw new IllegalArgumentException("Not a package Uri: " + packageUri);
    }

    public static void setTargetPackageName(Intent intent, String targetPackageName) {
        // This writes the URI form that getTargetPackageName reads back.
        intent.setData(Uri.fromParts(SCHEME_PACKAGE, targetPackageName, null));
    }

    /**
     * These options are carried into LoginActivity under "s3o.app_login_options" by
     * buildLoginIntentResult. Null values are still stored under their keys.
     */
    public static Bundle buildAddLoginAccountOptions(@NonNull String login, @NonNull String password, @Nullable String authToken, @Nullable String s3oProvider, @Nullable String requesterClientId) {
        Bundle addAccountOptions = new Bundle();
        addAccountOptions.putString("authAccount", login);
        addAccountOptions.putString("password", password);
        addAccountOptions.putString("authtoken", authToken);
        addAccountOptions.putString("s3o.provider", s3oProvider);
        addAccountOptions.putString(S3OAuthenticator.KEY_CLIENT_ID, requesterClientId);
        return addAccountOptions;
    }

    /**
     * The returned Bundle holds only the Intent, under "intent". AccountManager gets it back in
     * place of a result, and LoginActivity then uses the response object to report the final
     * result.
     */
    public static Bundle buildLoginIntentResult(Context context, AccountAuthenticatorResponse response, Account account, S3OAuthConfiguration configuration, Bundle addAccountOptions) {
        Intent loginIntent = new Intent(context, LoginActivity.class);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        loginIntent.putExtra("accountAuthenticatorResponse", response);
        LoginActivity.putConfigurationExtra(loginIntent, configuration);
        if (account != null) {
            // Adding the account's name and type as extras lets the login screen know which
            // existing account it is working on. Anonymous is marked false here no matter what the
            // account actually is.
            loginIntent.putExtras(buildAccountResult(account, false));
        }
        if (addAccountOptions != null) {
            loginIntent.putExtra("s3o.app_login_options", addAccountOptions);
        }
        Bundle loginIntentBundle = new Bundle(1);
        loginIntentBundle.putParcelable("intent", loginIntent);
        return loginIntentBundle;
    }

    public static Bundle buildAccountResult(Account account, boolean isAnonymous) {
        return buildAuthTokenResult(account, isAnonymous, null);
    }

    public static Bundle buildAuthTokenResult(Account account, boolean isAnonymous, String accessToken) {
        // The access token may be null. buildAccountResult passes null when only the account
        // itself is being reported.
        Bundle result = new Bundle(4);
        result.putString("authAccount", account.name);
        result.putString("accountType", account.type);
        result.putString("authtoken", accessToken);
        result.putBoolean(S3OAuthenticator.KEY_ACCOUNT_ANONYMOUS, isAnonymous);
        return result;
    }

    public static Bundle buildErrorResult(int errorCode, String errorMessage) {
        Bundle errorResult = new Bundle(2);
        errorResult.putInt("errorCode", errorCode);
        errorResult.putString("errorMessage", errorMessage);
        return errorResult;
    }

    public static Bundle buildBoolResult(boolean booleanResult) {
        Bundle boolResult = new Bundle(1);
        boolResult.putBoolean("booleanResult", booleanResult);
        return boolResult;
    }

    /**
     * Gives the response field that holds the token for a provider. For example, "googlev3" maps
     * to "id_token", while any other provider, or null, maps to "access_token".
     */
    public static String getAccessTokenKey(String provider) {
        if (S3OAuthenticator.PROVIDER_GOOGLE_V3.equals(provider)) {
            return "id_token";
        }
        return "access_token";
    }
}
