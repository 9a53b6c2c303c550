/*
 * Obtains a Samsung account access token by starting the device's Samsung account app for a result
 * and reporting the outcome to the host activity through Listener. launch places a fresh fragment
 * in the container with its arguments. On first creation only, onCreate either starts sign-in
 * (login mode) or goes straight to the token request. A successful sign-in result then chains into
 * that same token request. Results come back through onActivityResult, are routed by request code
 * to the two handlers, and each outcome ends in a listener callback, with failures going through
 * fail. The host is cast to both Listener and S3OSamsungActivity.
 */
package com.samsung.lib.s3osamsung.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.lib.s3osamsung.R;
import com.samsung.lib.s3osamsung.S3OSamsungActivity;
import com.samsung.lib.s3osamsung.utils.ManifestMetadata;

/**
 * <p>Samsung specific authorize fragment that obtains a Samsung account access token.</p>
 */
public class SamsungAuthFragment extends Fragment {

    /**
     * Callbacks delivered to the host activity; each finished request ends in one of these,
     * including the login-mode path once sign-in leads on to a token request.
     */
    public interface Listener {
        void onGetSamsungAuthTokenSucceed(String accountName, String oauthToken, String guid);

        void onGetSamsungAuthTokenError(Throwable error);

        void onGetSamsungAuthTokenCancelled();

        void onNoSamsungAccountExist();
    }

    public static void launch(FragmentActivity activity, boolean isLoginMode) {
        launch(activity, null, isLoginMode);
    }

    /**
     * The expired token is stored only when non-empty, so a null or empty string leaves
     * expired_access_token off the token intent. commitAllowingStateLoss does not throw if the
     * activity state is already saved, but then the transaction can be lost on restore.
     */
    public static void launch(FragmentActivity activity, String expiredToken, boolean isLoginMode) {
        Fragment authFragment = new SamsungAuthFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_LOGIN_MODE, isLoginMode);
        if(!TextUtils.isEmpty(expiredToken)) {
            args.putString(EXPIRED_TOKEN, expiredToken);
        }
        authFragment.setArguments(args);
        activity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, authFragment, TAG)
                .commitAllowingStateLoss();
    }

    private static final String TAG = SamsungAuthFragment.class.getSimpleName();
    private static final int REQUEST_ADD_SAMSUNG_ACCOUNT = 1;
    private static final int REQUEST_GET_ACCESS_TOKEN = 2;
    private static final String IS_LOGIN_MODE = "is_login_mode";
    private static final String EXPIRED_TOKEN = "expired_token";

    private Listener mListener;
    private FragmentActivity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored fragment returns here so it does not launch a second request on top of the
        // one already pending.
        if (savedInstanceState != null) {
            return;
        }
        // Arguments are read without a null check; launch always sets them.
        if (getArguments().getBoolean(IS_LOGIN_MODE)) {
            requestAddSamsungAccount();
        } else {
            requestAccessToken();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
        // A host that does not implement Listener fails here on attach.
        if (mActivity == null || !(mActivity instanceof Listener)) {
            throw new NullPointerException("Activity must implement SamsungAuthFragment.Listener");
        }
        mListener = (Listener) mActivity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes other than the two defined here are ignored.
        switch (requestCode) {
            case REQUEST_ADD_SAMSUNG_ACCOUNT:
                handleAddSamsungAccountResult(resultCode, data);
                break;

            case REQUEST_GET_ACCESS_TOKEN:
                handleGetAccessTokenResult(resultCode, data);
                break;
        }
    }

    private void handleGetAccessTokenResult(int resultCode, Intent data) {
        // login_id and user_id come back because findGetAccessTokenIntent lists them under
        // "additional"; access_token is the token itself.
        if (resultCode == Activity.RESULT_OK) {
            String accountName = data.getStringExtra("login_id");
            String authToken = data.getStringExtra("access_token");
            String guid = data.getStringExtra("user_id");
            mListener.onGetSamsungAuthTokenSucceed(accountName, authToken, guid);
            return;
        }

        if (resultCode == Activity.RESULT_CANCELED) {
            mListener.onGetSamsungAuthTokenCancelled();

        } else if (data == null) {
            fail("Unknown error");

        } else {
            String errCode = data.getStringExtra("error_code");
            String errMsg = data.getStringExtra("error_message");
            // For example, error_code SAC_0102 routes to onNoSamsungAccountExist whatever the
            // message says; any other code fails with error_message, or "Unknown error" when that
            // is blank.
            if (TextUtils.isEmpty(errMsg)) {
                errMsg = "Unknown error";
            }
            if ("SAC_0102".equals(errCode)) { // SAC_0102: Your Samsung account does not exist on this device.
                mListener.onNoSamsungAccountExist();
            } else {
                Log.e(TAG, "SA get access token error [" + errCode + "] " + errMsg);
                fail(errMsg);
            }
        }
    }

    private void handleAddSamsungAccountResult(int resultCode, Intent data) {
        switch (resultCode) {
            // Sign-in success does not call the listener directly; it continues into the token
            // request, which reports the final result.
            case Activity.RESULT_OK: // login succeed
                requestAccessToken();
                return;

            case Activity.RESULT_CANCELED: // login cancelled
                mListener.onGetSamsungAuthTokenCancelled();
                return;
        }

        String errMsg = null;
        if (data != null) {
            errMsg = data.getStringExtra("error_message");
        }
        // The app's own error_message wins when present. Otherwise the result code picks the text:
        // for example, code 3 with no message gives "Network error", and an unlisted code gives
        // "Unknown error".
        if (TextUtils.isEmpty(errMsg)) {
            switch (resultCode) {
                case 1: // login failed
                    errMsg = "Sign in failure";
                    break;

                case 3: // network failed
                    errMsg = "Network error";
                    break;

                case 10: // login failed & Samsung Account update
                    errMsg = "Samsung Account update";
                    break;

                default:
                    errMsg = "Unknown error";
                    break;
            }
        }
        Log.e(TAG, "SA add account error: " + errMsg);
        fail(errMsg);
    }

    private void requestAccessToken() {
        Intent intent = findGetAccessTokenIntent();
        // A null intent means no activity on the device handles the token action.
        if (intent == null) {
            fail(R.string.s3o_samsung_msg_samsung_missing);
            return;
        }

        startActivityForResult(intent, REQUEST_GET_ACCESS_TOKEN);
    }

    @Nullable
    private Intent findGetAccessTokenIntent() {
        Intent intent = buildBaseSamsungIntent("com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN");
        // "additional" asks the account app to return login_id and user_id with the token, and
        // "invisible" hides its progress UI.
        intent.putExtra("additional", new String[] {"login_id", "user_id"});
        intent.putExtra("progress_theme", "invisible");

        String expiredToken = getExpiredToken();
        if (expiredToken != null) {
            intent.putExtra("expired_access_token", expiredToken);
        }

        // Returns null instead of an intent that startActivityForResult could not deliver.
        if (!((S3OSamsungActivity) mActivity).canResolveActivity(intent)) {
            intent = null;
        }
        return intent;
    }

    private void requestAddSamsungAccount() {
        Intent intent = findAddAccountIntent();
        if(intent == null) {
            fail(R.string.s3o_samsung_msg_samsung_missing);
        } else {
            startActivityForResult(intent, REQUEST_ADD_SAMSUNG_ACCOUNT);
        }
    }

    @Nullable
    private Intent findAddAccountIntent() {
        // The sign-in popup action is tried first; the older add-account action with MODE is used
        // only when the popup cannot be resolved, and null is returned when neither can.
        Intent intent = buildBaseSamsungIntent("com.msc.action.samsungaccount.SIGNIN_POPUP");
        boolean haveIntent = ((S3OSamsungActivity) mActivity).canResolveActivity(intent);
        if (!haveIntent) {
            // fall back to the older add-account action
            intent = buildBaseSamsungIntent("com.osp.app.signin.action.ADD_SAMSUNG_ACCOUNT");
            intent.putExtra("MODE", "ADD_ACCOUNT");
            haveIntent = ((S3OSamsungActivity) mActivity).canResolveActivity(intent);
            if (!haveIntent) {
                intent = null;
            }
        }
        return intent;
    }

    private Intent buildBaseSamsungIntent(String action) {
        // The client id and secret are read from the host package's manifest metadata under the
        // keys below, and are sent with every Samsung intent built here.
        String packageName = mActivity.getPackageName();
        Intent intent = new Intent(action);
        // Only the device's Samsung account app may receive the client secret.
        intent.setPackage("com.osp.app.signin");
        intent.putExtra("client_id",
                ManifestMetadata.getValue(mActivity, packageName, "com.samsung.s3o.samsungAccountsClientId"));
        intent.putExtra("client_secret",
                ManifestMetadata.getValue(mActivity, packageName, "com.samsung.s3o.samsungAccountsClientSecret"));
        intent.putExtra("mypackage", packageName);
        intent.putExtra("OSP_VER", "OSP_02");
        return intent;
    }

    /**
     * All three overloads end in onGetSamsungAuthTokenError; the resource and String forms wrap
     * their message in a plain Exception.
     */
    protected void fail(@StringRes int errorMsgRes) {
        fail(new Exception(getString(errorMsgRes)));
    }

    protected void fail(String errorMsg) {
        fail(new Exception(errorMsg));
    }

    protected void fail(Throwable error) {
        mListener.onGetSamsungAuthTokenError(error);
    }

    private String getExpiredToken() {
        Bundle arguments = getArguments();
        // Returns null when there are no arguments or no token was stored.
        return arguments == null ? null : arguments.getString(EXPIRED_TOKEN);
    }

}
