/*
 * Base class for account-authenticator requests that run as a Runnable. run builds the
 * configuration from the options and asks the subclass's doRequest for a result bundle. It reports
 * that result, or the error, to the AccountAuthenticatorResponse, and tags an event named by
 * getEventName. Subclasses build their results with the helpers here: an account bundle, an
 * account-plus-token bundle, or an intent bundle that sends the caller to LoginActivity along with
 * the same response.
 */
package com.samsung.lib.s3o.auth.requests;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.samsung.lib.s3o.auth.R;
import com.samsung.lib.s3o.auth.S3OAuthConfiguration;
import com.samsung.lib.s3o.auth.S3OAuthenticator;
import com.samsung.lib.s3o.auth.activities.LoginActivity;
import com.samsung.lib.s3o.auth.errors.RequestException;
import com.samsung.lib.s3o.auth.utils.LocalyticsUtil;
import com.samsung.lib.s3o.internal.utils.ChinchillaClient;

public abstract class AbstractAuthenticatorRequest implements Runnable {

    @NonNull
    protected final S3OAuthenticator authenticator;
    @NonNull
    private final AccountAuthenticatorResponse authenticatorResponse;
    @Nullable
    protected final Bundle options;

    public AbstractAuthenticatorRequest(@NonNull S3OAuthenticator authenticator, @NonNull AccountAuthenticatorResponse authenticatorResponse, @Nullable Bundle options) {
        this.authenticator = authenticator;
        this.authenticatorResponse = authenticatorResponse;
        this.options = options;
    }

    @Override
    public void run() {
        Context context = authenticator.getContext();
        S3OAuthConfiguration configuration = authenticator.buildAuthConfiguration(options);
        logRequest(context, configuration);

        LocalyticsUtil.EventBuilder eventBuilder = new LocalyticsUtil.EventBuilder(context, configuration);
        try {
            ChinchillaClient client = authenticator.getChinchillaClient();
            // The result is reported before the event is marked successful. Any bundle that
            // doRequest returns counts as a success, including a login intent.
            Bundle result = doRequest(client, configuration);
            authenticatorResponse.onResult(result);
            eventBuilder.setSubmissionSuccess();

        } catch (RequestException e) {
            if (Log.isLoggable("S3OAuthenticator", Log.WARN)) {
                Log.w("S3OAuthenticator", "Authenticator request failed", e);
            }
            // A RequestException carries its own AccountManager error code. An interruption has no
            // code of its own, so it is reported as a remote exception.
            authenticatorResponse.onError(e.errorCode, e.getMessage());
            eventBuilder.setSubmissionFailure(e);

        } catch (InterruptedException e) {
            if (Log.isLoggable("S3OAuthenticator", Log.WARN)) {
                Log.w("S3OAuthenticator", "Authenticator request interrupted", e);
            }
            authenticatorResponse.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, e.getMessage());
            eventBuilder.setSubmissionFailure(e);

        } finally {
            // Token requests whose event is already submitted are not tagged again.
            if(!(this instanceof GetAuthTokenRequest) || !eventBuilder.getEventStatus().equals("submitted")) {
                eventBuilder.tag(getEventName());
            }
        }
    }

    protected abstract Bundle doRequest(ChinchillaClient client, S3OAuthConfiguration configuration) throws RequestException, InterruptedException;
    protected abstract String getEventName();

    @NonNull
    protected Bundle buildAccountResult(@NonNull Account account) {
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        return result;
    }

    @NonNull
    protected Bundle buildAuthTokenResult(@NonNull Account account, @NonNull String authToken) {
        Bundle result = buildAccountResult(account);
        result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        return result;
    }

    @NonNull
    protected Bundle buildLoginIntentResult() {
        // Returning an intent under KEY_INTENT lets AccountManager start LoginActivity for the
        // caller. The response goes with the intent so that the activity can deliver the final
        // answer.
        Intent intent = new Intent(authenticator.getContext(), LoginActivity.class);

        // The configuration is rebuilt from the same options that run used, so the login screen
        // sees the same settings.
        S3OAuthConfiguration configuration = authenticator.buildAuthConfiguration(options);

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, authenticatorResponse);
        LoginActivity.putConfigurationExtra(intent, configuration.toBundle());

        // App-specific login options are forwarded under the same key, and only when they are
        // present.
        if (options != null && options.containsKey("s3o.app_login_options")) {
            Bundle loginOptions = options.getBundle("s3o.app_login_options");
            intent.putExtra("s3o.app_login_options", loginOptions);
        }

        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);

        return result;
    }

    private void logRequest(Context context, S3OAuthConfiguration configuration) {
        // All of this output, including the version resource lookup, is skipped unless verbose
        // logging is enabled for the tag.
        if (Log.isLoggable("S3OAuthenticator", Log.VERBOSE)) {
            String packageName = context.getPackageName();
            int version = context.getResources().getInteger(R.integer.s3o_authenticator_version);

            Log.v("S3OAuthenticator", "============");
            Log.v("S3OAuthenticator", getEventName());
            Log.v("S3OAuthenticator", String.format("Authenticator %s [%d]", packageName, version));
            Log.v("S3OAuthenticator", "Requestor: " + configuration.getRequesterPackageName());
        }
    }

}
