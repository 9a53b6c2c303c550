/*
 * Runs a two-stage sign-in and reports the outcome to the calling activity through setResult.
 * onCreate starts SamsungAuthFragment. Its success callback keeps the access token and guid, then
 * hands the email and token to ChinchillaAuthFragment. Chinchilla success fetches device info and
 * returns RESULT_OK with four extras. Errors, cancellations and a dismissed bottom sheet instead
 * finish with an error or cancel code and EXTRA_ERROR. The bottom sheet hosts the account-setup
 * and wrong-account screens. When hasUI is false, the window ignores touches, and the branches
 * that would need those screens finish with ERROR_CODE_NO_SAMSUNG_ACCOUNT instead.
 */
package com.samsung.lib.s3osamsung;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.samsung.lib.s3osamsung.fragments.ChinchillaAuthFragment;
import com.samsung.lib.s3osamsung.fragments.SamsungAuthFragment;
import com.samsung.lib.s3osamsung.fragments.SetupSamsungAcccountFragment;
import com.samsung.lib.s3osamsung.fragments.WrongAccountFragment;
import com.samsung.lib.s3osamsung.utils.ChinchillaUtil;
import com.samsung.lib.s3osamsung.utils.ManifestMetadata;
import com.samsung.lib.s3osamsung.utils.S3ODeviceUtil;
import com.samsung.lib.s3osamsung.views.BottomSheetView;

public class S3OSamsungActivity extends FragmentActivity implements
        SamsungAuthFragment.Listener,
        ChinchillaAuthFragment.Listener,
        SetupSamsungAcccountFragment.Listener,
        BottomSheetView.OnDismissedListener,
        WrongAccountFragment.Listener {

    private static final String TAG = S3OSamsungActivity.class.getSimpleName();

    /**
     * Extra keys the caller reads from the result intent: the first four on RESULT_OK, and
     * EXTRA_ERROR on every failure or cancel path.
     */
    public static final String EXTRA_ACCOUNT_NAME = "account_name";
    public static final String EXTRA_AUTH_TOKEN = "auth_token";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_SAMSUNG_ACCESS_TOKEN = "samsung_access_token";
    public static final String EXTRA_SAMSUNG_GUID = "samsung_guid";
    /**
     * Private key written only by the launch overloads; onCreate treats its absence as true.
     */
    private static final String EXTRA_HAS_UI = "has_ui";

    /**
     * These are sent as the result code itself, in place of RESULT_OK. User cancellation uses
     * Activity.RESULT_CANCELED instead, so the caller tells the cases apart by resultCode alone.
     */
    public static final int ERROR_CODE_SAMSUNG_AUTH_FAILED = 500;
    public static final int ERROR_CODE_NO_SAMSUNG_ACCOUNT = 501;
    public static final int ERROR_CODE_CHINCHILLA_AUTH_FAILED = 502;

    /**
     * Matched in onActivityResult to tell the settings round trip apart from other results.
     */
    private static final int RC_OPEN_SETTINGS = 1234;

    private BottomSheetView mBottomSheetView;

    /**
     * Set only in onGetSamsungAuthTokenSucceed and returned unchanged by setResultSucceed
     * alongside the Chinchilla token; null until the first stage succeeds.
     */
    private String mSamsungAccessToken;

    private String mSamsungGuid;

    private boolean mHasUI;

    public static void launch(Activity context, int requestCode) {
        launch(context, requestCode, true);
    }

    public static void launch(Activity context, int requestCode, boolean hasUI) {
        Intent intent = new Intent(context, S3OSamsungActivity.class);
        intent.putExtra(EXTRA_HAS_UI, hasUI);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * This overload adds no EXTRA_HAS_UI, so onCreate falls back to true and the flow runs with
     * UI.
     */
    public static void launch(Fragment fragment, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), S3OSamsungActivity.class);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void launch(Fragment fragment, int requestCode, boolean hasUI) {
        Intent intent = new Intent(fragment.getActivity(), S3OSamsungActivity.class);
        intent.putExtra(EXTRA_HAS_UI, hasUI);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        mHasUI = getIntent().getBooleanExtra(EXTRA_HAS_UI, true);
        if (!mHasUI) {
            // Added before super.onCreate and setContentView, so a headless run never reacts to
            // touches from its first frame.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s3o_samsung);

        mBottomSheetView = (BottomSheetView) findViewById(R.id.bottom_sheet_view);
        mBottomSheetView.setOnDismissedListener(this);

        // Starts the first stage. onButtonSetupSamsungAccountClicked relaunches it with true after
        // the setup screen, and onActivityResult relaunches it with false.
        SamsungAuthFragment
                .launch(this, false);
    }

    /**
     * super is never called, so back cannot close the activity directly. It only dismisses a
     * showing sheet, which reaches onDismissed and finishes as cancelled.
     */
    @Override public void onBackPressed() {
        // Eat the back button
        if (mBottomSheetView.isSheetShowing()) {
            mBottomSheetView.dismissSheet();
        }
    }

    @Override public void onGetSamsungAuthTokenSucceed(String samsungEmail, String accessToken, String guid) {
        mSamsungAccessToken = accessToken;
        mSamsungGuid = guid;
        // The second-to-last argument is false here and true in
        // onContinueUsingUnmatchedEmailToLogin, which is the only other Chinchilla launch.
        ChinchillaAuthFragment
                .launch(S3OSamsungActivity.this, samsungEmail, accessToken,
                        guid, getOverrideChinchillaUrl(), false, mHasUI);
    }

    @Override public void onNoSamsungAccountExist() {
        // Without UI the user cannot create an account, so the flow ends with code 501 rather than
        // showing the setup sheet.
        if (mHasUI) {
            SetupSamsungAcccountFragment.launch(this);
            mBottomSheetView.show();
        } else {
            setResultError(ERROR_CODE_NO_SAMSUNG_ACCOUNT,"No Samsung account available");
            finish();
        }
    }

    @Override public void onGetSamsungAuthTokenError(Throwable error) {
        // The toast appears even when hasUI is false; the caller also receives code 500 with the
        // same message.
        Toast.makeText(this, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        setResultError(ERROR_CODE_SAMSUNG_AUTH_FAILED, error.getLocalizedMessage());
        finish();
    }

    @Override public void onGetSamsungAuthTokenCancelled() {
        Toast.makeText(this, R.string.s3o_samsung_canceled, Toast.LENGTH_LONG)
                .show();
        setResultError(Activity.RESULT_CANCELED, getString(R.string.s3o_samsung_canceled));
        finish();
    }

    @Override public void onChinchillaAuthSucceed(String samsungEmail, String accessToken) {
        // fetchDeviceId runs first and can throw when the client id is missing, which happens
        // before any result is set or finish is called.
        fetchDeviceId(accessToken);
        setResultSucceed(samsungEmail, accessToken, mSamsungAccessToken, mSamsungGuid);
        finish();
    }

    @Override public void onWrongLoginAccount(String previousS3OEmail, String newEmail, String accessToken, String guid) {
        WrongAccountFragment.launch(this, previousS3OEmail, newEmail, accessToken, guid);
        mBottomSheetView.show();
    }

    @Override public void onChinchillaAuthError(Exception e) {
        setResultError(ERROR_CODE_CHINCHILLA_AUTH_FAILED, e.getLocalizedMessage());
        finish();
    }

    @Override public void onSamsungTokenExpired(String expiredToken) {
        // Restarts the first stage with the rejected token, so the fragment receives the expired
        // value along with the relaunch.
        SamsungAuthFragment
                .launch(this, expiredToken, false);

    }

    @Override public void onButtonSetupSamsungAccountClicked() {
        SamsungAuthFragment.launch(this, true);
    }

    @Override public void onDismissed(BottomSheetView bottomSheetView) {
        // Every sheet dismissal ends the whole activity as cancelled, including dismissal through
        // the back button.
        setResultError(RESULT_CANCELED, getString(R.string.s3o_samsung_canceled));
        finish();
    }

    @Override
    public void onContinueUsingUnmatchedEmailToLogin(String unmatchedEmail, String accessToken, String guid) {
        // Only with UI may the user continue under an email that differs from the earlier one;
        // headless runs end with code 501.
        if (mHasUI) {
            ChinchillaAuthFragment.launch(this, unmatchedEmail, accessToken, guid,
                    getOverrideChinchillaUrl(), true, mHasUI);
        } else {
            setResultError(ERROR_CODE_NO_SAMSUNG_ACCOUNT,"Wrong Samsung email detect");
            finish();
        }
    }

    @Override public void onReloginUsingAnotherEmail() {
        // Opens system settings so the user can change accounts; the return is handled in
        // onActivityResult.
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        startActivityForResult(intent, RC_OPEN_SETTINGS);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_OPEN_SETTINGS) {
            // Settings reports no meaningful result code, so the flow restarts on any return.
            SamsungAuthFragment
                    .launch(this, false);
        }
    }

    private void setResultError(int errorCode, String errorMessage) {
        if (!TextUtils.isEmpty(errorMessage)) {
            Log.e(TAG, errorMessage);
        }
        // Copying the launching intent returns the caller's own extras along with the error.
        // Logging is skipped for a null or empty message, since getLocalizedMessage may return
        // null.
        Intent intent = new Intent(getIntent());
        intent.putExtra(EXTRA_ERROR, errorMessage);
        setResult(errorCode, intent);
    }

    private void setResultSucceed(String accountName, String accessToken, String samsungAccessToken, String samsungGuid) {
        Intent intent = new Intent(getIntent());
        intent.putExtra(EXTRA_ACCOUNT_NAME, accountName);
        intent.putExtra(EXTRA_AUTH_TOKEN, accessToken);
        intent.putExtra(EXTRA_SAMSUNG_ACCESS_TOKEN, samsungAccessToken);
        intent.putExtra(EXTRA_SAMSUNG_GUID, samsungGuid);
        setResult(RESULT_OK, intent);
    }

    /**
     * The URL is the override if one is set, otherwise ChinchillaUtil's default. The client id
     * comes from manifest metadata looked up by this app's package name, which is also passed as
     * the service. The Chinchilla token is then handed to S3ODeviceUtil.fetchDeviceInfo.
     */
    private void fetchDeviceId(String accessToken) {
        boolean isDebug = ChinchillaUtil.isDebug(S3OSamsungActivity.this);
        String chinchillaUrl = getOverrideChinchillaUrl();
        if (TextUtils.isEmpty(chinchillaUrl)) {
            // No override given, fall back to the default URL
            chinchillaUrl = ChinchillaUtil.getDefaultChinchillaUrl(this);
        }

        String service = getPackageName();
        String chinchillaClientId = ManifestMetadata
                .getChinchillaClientId(this, service);
        if (TextUtils.isEmpty(chinchillaClientId)) {
            // A missing or empty manifest client id is treated as a setup error and propagates out
            // of onChinchillaAuthSucceed.
            throw new NullPointerException("Chinchilla Client Id must be declared in Android Manifest");
        }
        S3ODeviceUtil
                .fetchDeviceInfo(this, chinchillaUrl,
                        chinchillaClientId, service,
                        isDebug, accessToken);
    }

    /**
     * Being protected, a subclass may override it. The value feeds both ChinchillaAuthFragment
     * launches and fetchDeviceId, where null or empty means the default URL.
     */
    protected
    @Nullable
    String getOverrideChinchillaUrl() {
        return ChinchillaUtil.getOverrideChinchillaUrl(S3OSamsungActivity.this);
    }

    /**
     * Returns true when at least one installed activity can handle the intent.
     */
    public boolean canResolveActivity(Intent intent) {
        PackageManager pm = getPackageManager();
        return intent.resolveActivity(pm) != null;
    }
}
