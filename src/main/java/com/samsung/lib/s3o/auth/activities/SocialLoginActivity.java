/*
 * Runs one social sign-in through an auth dialog chosen by the provider extra. The dialog's
 * completion becomes a RESULT_OK intent that carries the account name, access token and provider
 * under this class's extras. An unknown provider, an error or a cancel ends the activity without
 * setting a result.
 */
package com.samsung.lib.s3o.auth.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.samsung.lib.s3o.auth.dialogs.BaseAuthDialogFragment;
import com.samsung.lib.s3o.auth.dialogs.BaseTaskDialogFragment;
import com.samsung.lib.s3o.auth.dialogs.FacebookAuthDialogFragment;
import com.samsung.lib.s3o.auth.dialogs.S3OMessageDialog;
import com.samsung.lib.s3o.auth.dialogs.SamsungAuthDialogFragment;
import com.samsung.lib.s3o.auth.utils.AlertUtils;

/**
 * Signs in with the provider named in the intent through its auth dialog and returns the account
 * name, access token and provider; any other end gives RESULT_CANCELED.
 */
public class SocialLoginActivity extends AbstractAuthFlowActivity implements BaseTaskDialogFragment.Listener {

    /**
     * Read as the requested provider on the way in and written as the signed-in provider on the
     * way out.
     */
    private static final String EXTRA_PROVIDER = "com.samsung.lib.s3o.auth.activities.provider";
    private static final String EXTRA_ACCOUNT_NAME = "com.samsung.lib.s3o.auth.activities.accountName";
    private static final String EXTRA_ACCESS_TOKEN = "com.samsung.lib.s3o.auth.activities.accessToken";

    private static final String FRAG_TASK = "SocialLoginActivity.task";
    private static final String FRAG_ALERT = "SocialLoginActivity.alert";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The auth dialog is retained, so it is started on the first creation only.
        if (savedInstanceState == null) {
            BaseAuthDialogFragment authDialog;
            // The provider extra must be one of the two strings matched here.
            switch (getIntent().getStringExtra(EXTRA_PROVIDER)) {
                case "facebook":
                    authDialog = new FacebookAuthDialogFragment();
                    break;
                case "samsung_account":
                    authDialog = new SamsungAuthDialogFragment();
                    break;
                default:
                    // No auth dialog exists for other providers.
                    finish();
                    return;
            }
            // Shown under FRAG_TASK; its outcome comes back through the Listener callbacks below.
            authDialog.show(getSupportFragmentManager(), FRAG_TASK);
        }
    }

    @Override
    public void onTaskDialogCompleted(BaseTaskDialogFragment taskFragment) {
        BaseAuthDialogFragment authDialog = (BaseAuthDialogFragment) taskFragment;
        Intent data = new Intent();
        data.putExtra(EXTRA_ACCOUNT_NAME, authDialog.getAccountName());
        data.putExtra(EXTRA_ACCESS_TOKEN, authDialog.getAccessToken());
        data.putExtra(EXTRA_PROVIDER, authDialog.getProvider());
        // The provider is taken from the dialog rather than copied from the incoming extra.
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The error is shown first; closing the alert goes back, which finishes the activity.
     */
    @Override
    public void onTaskDialogError(BaseTaskDialogFragment taskFragment, Throwable error) {
        new S3OMessageDialog.Builder(this)
                .setThrowable(error)
                .setBackOnCancel(true)
                .build()
                .show(getSupportFragmentManager(), FRAG_ALERT);
    }

    @Override
    public void onTaskDialogCancelled(BaseTaskDialogFragment taskFragment) {
        // A cancel ends the flow right away, after the toast, with no result set.
        AlertUtils.toastTaskCanceled(this);
        finish();
    }
}
