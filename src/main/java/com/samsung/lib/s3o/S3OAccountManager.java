/*
 * Wraps the platform AccountManager so that every call is pinned to one account type and the
 * single default auth-token type. Callers choose only features, options and callbacks. The
 * add-account shortcuts all funnel into the five-argument addAccount. LoginOptionsBuilder produces
 * the options bundle that those calls accept, with the app's settings nested under
 * APP_LOGIN_OPTIONS. showWelcomeToast separately fetches the user's profile over HTTP with the
 * given token and shows a greeting toast on the main thread, whether or not that request succeeds.
 */
package com.samsung.lib.s3o;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.lib.s3o.internal.utils.ChinchillaClient;
import com.samsung.lib.s3o.internal.utils.TypefaceUtil;
import com.samsung.lib.s3o.utils.UserApprovalRequest;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class S3OAccountManager {
    /**
     * Account type passed to every AccountManager call here; S3O.isS3OProcess compares the process
     * name against the same string.
     */
    public static final String ACCOUNT_TYPE = "com.samsung.s3o";

    public static final String FEATURE_LOGIN = "login";
    public static final String FEATURE_ANONYMOUS = "anonymous";

    /**
     * The only auth-token type requested; AuthTokenType lists it as the sole allowed value.
     */
    public static final String AUTH_TOKEN_DEFAULT = "default";

    public static final String OPTION_CUSTOM_MESSAGE = "custom_message";
    public static final String OPTION_USER_APPROVALS = "user_approvals";

    /**
     * Key under which LoginOptionsBuilder.build nests the app's option bundle inside the login
     * options.
     */
    public static final String APP_LOGIN_OPTIONS = "s3o.app_login_options";

    private final AccountManager mManager;

    /**
     * Takes the AccountManager directly; get(Context) builds one from the platform's
     * AccountManager for that context.
     */
    public S3OAccountManager(AccountManager manager) {
        mManager = manager;
    }

    public static S3OAccountManager get(@NonNull Context context) {
        return new S3OAccountManager(AccountManager.get(context));
    }

    /**
     * Add account shortcut for the <code>login</code> feature
     */
    public AccountManagerFuture<Bundle> addLoginAccount(@Nullable Activity activity,
                                                        @Nullable AccountManagerCallback<Bundle> callback,
                                                        @Nullable Handler handler) {
        return addAccount(activity, callback, handler, FEATURE_LOGIN);
    }

    /**
     * Add account shortcut for the <code>login</code> feature
     */
    public AccountManagerFuture<Bundle> addLoginAccount(@Nullable Activity activity,
                                                                  @Nullable Bundle loginOptions,
                                                                  @Nullable AccountManagerCallback<Bundle> callback,
                                                                  @Nullable Handler handler) {
        return addAccount(activity, loginOptions, callback, handler, FEATURE_LOGIN);
    }

    /**
     * Add account shortcut for the <code>anonymous</code> feature
     */
    public AccountManagerFuture<Bundle> addAnonymousAccount(@Nullable Activity activity,
                                                            @Nullable AccountManagerCallback<Bundle> callback,
                                                            @Nullable Handler handler) {
        return addAccount(activity, callback, handler, FEATURE_ANONYMOUS);
    }

    public AccountManagerFuture<Bundle> addAccount(@Nullable Activity activity,
                                                   @Nullable AccountManagerCallback<Bundle> callback,
                                                   @Nullable Handler handler,
                                                   @Feature String... features) {
        // Delegates with null login options, so the authenticator receives no options bundle.
        return addAccount(activity, null, callback, handler, features);
    }

    public AccountManagerFuture<Bundle> addAccount(@Nullable Activity activity,
                                                   @Nullable Bundle loginOptions,
                                                   @Nullable AccountManagerCallback<Bundle> callback,
                                                   @Nullable Handler handler,
                                                   @Feature String... features) {
        // With a null activity the platform does not launch the authenticator's screen. Instead
        // the result bundle carries the intent for the caller to start. The features are the ones
        // the new account must support.
        return mManager.addAccount(ACCOUNT_TYPE, AUTH_TOKEN_DEFAULT, features, loginOptions, activity, callback, handler);
    }

    public Account []getAccounts() {
        // Synchronous lookup of every account of ACCOUNT_TYPE, whatever its features.
        return mManager.getAccountsByType(ACCOUNT_TYPE);
    }

    public AccountManagerFuture<Account[]> getAccountsByFeatures(
            @Nullable AccountManagerCallback<Account[]> callback,
            @Nullable Handler handler,
            @Feature String... features) {
        return mManager.getAccountsByTypeAndFeatures(ACCOUNT_TYPE, features, callback, handler);
    }

    public AccountManagerFuture<Bundle> getAuthToken(Account account, Activity activity,
                                                     AccountManagerCallback<Bundle> callback, Handler handler) {
        // No token options are passed. With a null activity, a needed user interaction comes back
        // as an intent in the bundle.
        return mManager.getAuthToken(account, AUTH_TOKEN_DEFAULT, null, activity, callback, handler);
    }

    public AccountManagerFuture<Bundle> getAuthTokenByFeatures(Activity activity,
                                                               AccountManagerCallback<Bundle> callback, Handler handler,
                                                               @Feature String...features) {
        // Both the add-account and the get-token option bundles are null here, so
        // LoginOptionsBuilder output cannot reach the authenticator through this call.
        return mManager.getAuthTokenByFeatures(ACCOUNT_TYPE, AUTH_TOKEN_DEFAULT, features, activity, null, null,
                callback, handler);
    }

    public AccountManagerFuture<Boolean> hasFeatures(Account account, AccountManagerCallback<Boolean> callback,
                                                     Handler handler, @Feature String...features) {
        return mManager.hasFeatures(account, features, callback, handler);
    }

    public void invalidateAuthToken(String authToken) {
        // Clears the token from the platform cache for ACCOUNT_TYPE, so the next getAuthToken asks
        // the authenticator again.
        mManager.invalidateAuthToken(ACCOUNT_TYPE, authToken);
    }

    /**
     * Source-retention lint constraint only; nothing checks feature strings at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({FEATURE_LOGIN, FEATURE_ANONYMOUS})
    public @interface Feature {

    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({AUTH_TOKEN_DEFAULT})
    public @interface AuthTokenType {

    }

    @UiThread
    public static void showWelcomeToast(@NonNull Context context, @NonNull String authToken) {
        // The view is inflated and styled on the calling thread, which must be the UI thread,
        // before the network call starts.
        final View toastView = View.inflate(context, R.layout.s3o_toast_welcome, null);
        TypefaceUtil.setTypeface(toastView,"fonts/Montserrat-Light.ttf", R.id.s3o_text_message);
        TypefaceUtil.setTypeface(toastView, "fonts/Montserrat-Bold.ttf", R.id.s3o_text_by_concierge);
        //noinspection ShowToast
        final Toast toast = Toast.makeText(context, null, Toast.LENGTH_SHORT);
        toast.setView(toastView);
        toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);

        // Read up front so the background callback only has to format it with the fetched name.
        final String namedMessage = context.getString(R.string.s3o_msg_post_login_greeting_name);
        // OkHttp runs enqueue callbacks on its own thread, so showing the toast is posted to the
        // main looper through this handler.
        final Handler handler = new Handler(Looper.getMainLooper());

        // Builds a new client from the current configuration on each call and requests the profile
        // with the supplied token.
        ChinchillaClient client = ChinchillaClient.create(S3O.getConfiguration(context));
        client.newCall(client.buildS3ORequest("/api/users/me/", authToken).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A network failure still shows the toast, with the layout's default text.
                showToast();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Stays null for an unsuccessful status, a null parse result, a JSONException or a
                // missing first_name; each of these keeps the default message.
                String name = null;
                if(response.isSuccessful()) {
                    try {
                        JSONObject json = ChinchillaClient.parseJson(response);
                        if (json != null) {
                            name = json.getString("first_name");
                        }
                    } catch (JSONException ignored) {}
                }
                // For a non-empty first_name the message becomes namedMessage passed through
                // String.format with that name.
                if(!TextUtils.isEmpty(name)) {
                    ((TextView) toastView.findViewById(R.id.s3o_text_message)).setText(String.format(namedMessage, name));
                }
                showToast();
            }

            private void showToast() {
                // Both callback paths end here, so each call shows exactly one toast.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        toast.show();
                    }
                });
            }
        });
    }

    /**
     * Collects app login options. build can be called more than once, and later setter calls do
     * not change bundles already built, because build copies the options.
     */
    public static class LoginOptionsBuilder {
        private final Bundle mOptions = new Bundle();

        public LoginOptionsBuilder setMessage(CharSequence message) {
            // A null or empty message removes the key rather than storing an empty value.
            if(TextUtils.isEmpty(message)) {
                mOptions.remove(OPTION_CUSTOM_MESSAGE);
            } else {
                mOptions.putCharSequence(OPTION_CUSTOM_MESSAGE, message);
            }
            return this;
        }

        public LoginOptionsBuilder setUserApprovalRequest(@Nullable UserApprovalRequest request) {
            // A null request clears any request set earlier.
            if(request == null) {
                mOptions.remove(OPTION_USER_APPROVALS);
            } else {
                mOptions.putParcelable(OPTION_USER_APPROVALS, request);
            }
            return this;
        }

        public Bundle build() {
            // The copy makes the result independent of later builder changes. It is wrapped under
            // APP_LOGIN_OPTIONS in a one-entry bundle, ready for the addLoginAccount overload that
            // takes options.
            Bundle appOptions = new Bundle(mOptions);
            Bundle loginOptions = new Bundle(1);
            loginOptions.putBundle(APP_LOGIN_OPTIONS, appOptions);
            return loginOptions;
        }
    }
}
