/*
 * Gets an access token from the account app in package com.osp.app.signin by launching it for a
 * result as soon as the fragment is created, then passes the login id and token to complete. If
 * that app returns error code SAC_0102, the fragment launches the app's add-account screen instead
 * and, when that succeeds, asks for the token again. A user cancel maps to cancel and other errors
 * to fail with a message. Both launches use intents that carry a client id and secret read from
 * the host app's manifest metadata, and they fail early when no activity resolves them.
 */
package com.samsung.lib.s3o.auth.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.samsung.lib.s3o.auth.R;
import com.samsung.lib.s3o.internal.utils.ManifestMetadata;

public class SamsungAuthDialogFragment extends BaseAuthDialogFragment {

    /**
     * Request codes routed by onActivityResult; any other code goes to the superclass.
     */
    private static final int REQUEST_ADD_SAMSUNG_ACCOUNT = 1;
    private static final int REQUEST_GET_ACCESS_TOKEN = 2;

    /**
     * Taken from the application context in onCreate; both intent lookups need it, so they cannot
     * run earlier.
     */
    private PackageManager mPackageManager;
    /**
     * Returned by getClientId; stays null until a successful token result arrives.
     */
    String mClientId;

    public SamsungAuthDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPackageManager = getContext().getApplicationContext().getPackageManager();
        // The token request starts from onCreate, so each creation of this fragment launches a new
        // one.
        requestAccessToken();
    }

    @Override
    public String getClientId() {
        return mClientId;
    }

    @Override
    public String getProvider() {
        return "samsung_account";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ADD_SAMSUNG_ACCOUNT:
                handleAddSamsungAccountResult(resultCode, data);
                break;
            case REQUEST_GET_ACCESS_TOKEN:
                handleGetAccessTokenResult(resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleGetAccessTokenResult(int resultCode, Intent data) {

        // Success
        if (resultCode == Activity.RESULT_OK) {
            String accountName = data.getStringExtra("login_id");
            String accessToken = data.getStringExtra("access_token");
            // Stores the client id the account app sent back, for getClientId.
            mClientId = data.getStringExtra("client_id");

            complete(accountName, accessToken);

        // Cancelled by user
        } else if (resultCode == Activity.RESULT_CANCELED) {
            cancel();

        // Error without details
        } else if (data == null) {
            fail("Unknown error");

        // Error
        } else {
            String errorCode = data.getStringExtra("error_code");
            String errorMessage = data.getStringExtra("error_message");
            // Falls back to a fixed text so that the log and fail always receive a message.
            if (TextUtils.isEmpty(errorMessage)) {
                errorMessage = "Unknown error";
            }
            // Only this code leads to the add-account flow. Putting the constant first means a
            // missing error code compares false instead of throwing.
            if ("SAC_0102".equals(errorCode)) {
                requestAddSamsungAccount();
            } else {
                if (mLog.canWarn()) {
                    mLog.w("SA get access token error [" + errorCode + "] " + errorMessage);
                }
                fail(errorMessage);
            }
        }
    }

    private void handleAddSamsungAccountResult(int resultCode, Intent data) {

        // Success
        if (resultCode == Activity.RESULT_OK) {
            // After an account is added, the token request restarts from the beginning.
            requestAccessToken();

        // Cancelled by user
        } else if (resultCode == Activity.RESULT_CANCELED) {
            cancel();

        // Error
        } else {
            String errorMessage = null;
            if (data != null) {
                errorMessage = data.getStringExtra("error_message");
            }

            // A message from the app wins; without one, the result code picks a fixed text, for
            // example 3 gives "Network error" and any unlisted code gives "Unknown error".
            if (!TextUtils.isEmpty(errorMessage)) {
                /** Do nothing **/
            } else if (resultCode == 1) {
                errorMessage = "Sign in failure";
            } else if (resultCode == 3) {
                errorMessage = "Network error";
            } else if (resultCode == 10) {
                errorMessage = "Samsung Account update";
            } else {
                errorMessage = "Unknown error";
            }

            if (mLog.canWarn()) {
                mLog.w("SA add account error: " + errorMessage);
            }
            fail(errorMessage);
        }
    }

    private void requestAccessToken() {
        Intent intent = findGetAccessTokenIntent();
        // A null intent means no installed activity handles the action, and this is reported with
        // the missing-app string.
        if (intent == null) {
            fail(R.string.s3o_msg_samsung_missing);
        } else {
            startActivityForResult(intent, REQUEST_GET_ACCESS_TOKEN);
        }
    }

    private void requestAddSamsungAccount() {
        Intent intent = findAddAccountIntent();
        if (intent == null) {
            fail(R.string.s3o_msg_samsung_missing);
        } else {
            startActivityForResult(intent, REQUEST_ADD_SAMSUNG_ACCOUNT);
        }
    }

    @Nullable
    private Intent findGetAccessTokenIntent() {
        Intent intent = buildBaseSamsungIntent("com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN");
        // Requests login_id as additional data, which handleGetAccessTokenResult reads back on
        // success.
        intent.putExtra("additional", new String[] {"login_id"});
        intent.putExtra("progress_theme", "invisible");

        // The expired token is attached only when the base class returns one.
        String token = getStaleToken();
        if (token != null) {
            intent.putExtra("expired_access_token", token);
        }

        // The intent is pinned to one package, so it resolves only if that app handles this
        // action.
        if (intent.resolveActivity(mPackageManager) == null) {
            intent = null;
        }

        return intent;
    }

    @Nullable
    private Intent findAddAccountIntent() {
        // Tries the sign-in popup action first and falls back to the add-account action with MODE
        // set; returns null if neither resolves.
        Intent intent = buildBaseSamsungIntent("com.msc.action.samsungaccount.SIGNIN_POPUP");
        if (intent.resolveActivity(mPackageManager) == null) {
            intent = buildBaseSamsungIntent("com.osp.app.signin.action.ADD_SAMSUNG_ACCOUNT");
            intent.putExtra("MODE", "ADD_ACCOUNT");
            if (intent.resolveActivity(mPackageManager) == null) {
                intent = null;
            }
        }
        return intent;
    }

    private Intent buildBaseSamsungIntent(String action) {
        Intent intent = new Intent(action);
        // Only the device's Samsung account app may receive the client secret.
        intent.setPackage("com.osp.app.signin");
        intent.putExtra("client_id", getMetadata("com.samsung.s3o.samsungAccountsClientId"));
        intent.putExtra("client_secret", getMetadata("com.samsung.s3o.samsungAccountsClientSecret"));
        intent.putExtra("mypackage", getContext().getPackageName());
        intent.putExtra("OSP_VER", "OSP_02");
        return intent;
    }

    /**
     * Looks up the key in the metadata of the host app's own package.
     */
    private String getMetadata(String key) {
        Context context = getContext();
        return ManifestMetadata.getValue(context, context.getPackageName(), key);
    }

}
