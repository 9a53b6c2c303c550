/*
 * Sign-in screen that answers an AccountManager request. onCreate takes the authenticator response
 * from the intent and starts LoginFragment. Fragments drive the flow through AuthFlowControl, and
 * task dialogs report back through BaseTaskDialogFragment.Listener. A completed add-account task
 * fills mResult, and an approval check may then lead to UserApprovalFragment. finish() passes
 * mResult to the response, or a cancel error while it is still null.
 */
package com.samsung.lib.s3o.auth.activities;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.samsung.lib.s3o.S3OAccountManager;
import com.samsung.lib.s3o.auth.R;
import com.samsung.lib.s3o.auth.S3OAuthUtils;
import com.samsung.lib.s3o.auth.dialogs.AddAccountTaskFragment;
import com.samsung.lib.s3o.auth.dialogs.BaseTaskDialogFragment;
import com.samsung.lib.s3o.auth.dialogs.CheckApprovalTask;
import com.samsung.lib.s3o.auth.dialogs.S3OMessageDialog;
import com.samsung.lib.s3o.auth.fragments.Arguments;
import com.samsung.lib.s3o.auth.fragments.AuthFlowControl;
import com.samsung.lib.s3o.auth.fragments.LoginFragment;
import com.samsung.lib.s3o.auth.fragments.UserApprovalFragment;
import com.samsung.lib.s3o.auth.utils.AccountData;
import com.samsung.lib.s3o.auth.utils.AlertUtils;
import com.samsung.lib.s3o.utils.UserApprovalRequest;

/**
 * The authenticator's sign-in screen, started through the AccountManager. A sign-in adds the
 * account, then asks for the approvals the requesting app's login options name and the user has
 * not given yet; the AccountManager caller is answered when the activity finishes.
 */
public class LoginActivity extends AbstractAuthFlowActivity implements AuthFlowControl,
        BaseTaskDialogFragment.Listener {

    private static final String FRAG_ADD_ACCOUNT = "LoginActivity.addAccount";
    private static final String FRAG_CHECK_APPROVAL = "LoginActivity.checkApproval";
    private static final String FRAG_ALERT = "LoginActivity.alert";

    /**
     * Saved-state key for mResult, so an added account survives re-creation.
     */
    private static final String STATE_RESULT = "LoginActivity.result";

    private AccountAuthenticatorResponse mResponse;
    /**
     * The added-account result; null until AddAccountTaskFragment completes, and it decides
     * whether finish reports success.
     */
    private Bundle mResult;
    private View mHeader;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Called first so the inherited event store exists before the content and fragments are
        // set up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s3o_activity_login);
        mHeader = findViewById(R.id.s3o_header);

        mResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        // The response must be in the intent, since a missing one fails here; onRequestContinued
        // tells the caller the request is still in progress.
        mResponse.onRequestContinued();

        // The fragment manager restores LoginFragment on re-creation, so it is added on the first
        // creation only.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.s3o_container, new LoginFragment())
                    .commit();
        } else {
            mResult = savedInstanceState.getBundle(STATE_RESULT);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(STATE_RESULT, mResult);
    }

    /**
     * Answers the AccountManager caller once: with the added account, or as canceled.
     */
    @Override
    public void finish() {
        if (mResponse != null) {
            if (mResult != null) {
                mResponse.onResult(mResult);
            } else {
                mResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            // Cleared so a second finish call does not answer the caller twice.
            mResponse = null;
        }
        super.finish();
    }

    @Override
    public void addAccount(AccountData accountData) {
        // The task dialog adds the account; its outcome arrives in onTaskDialogCompleted or in the
        // error and cancel callbacks.
        AddAccountTaskFragment.from(accountData).show(getSupportFragmentManager(), FRAG_ADD_ACCOUNT);
    }

    @Override
    public void navigateTo(Fragment fragment) {
        // Added to the back stack so Back returns to the previous step.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.s3o_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void dismiss() {
        finish();
    }

    /**
     * Cross-fades the header from its current background to the new one.
     */
    @Override
    public void setHeaderBackgroundResource(@DrawableRes int headerResId) {
        Drawable next = ContextCompat.getDrawable(this, headerResId);
        Drawable current = mHeader.getBackground();
        if (current instanceof TransitionDrawable) {
            // Example: after a fade from A to B the background is a transition of A and B; a
            // change to C then fades from B, its second layer, to C.
            current = ((TransitionDrawable) current).getDrawable(1);
        }
        // With no background yet, the new drawable is set without a fade.
        if (current == null) {
            mHeader.setBackground(next);
        } else {
            TransitionDrawable transition = new TransitionDrawable(new Drawable[] {current, next});
            mHeader.setBackground(transition);
            // The fade lasts the platform's short animation time, in milliseconds.
            transition.startTransition(getResources().getInteger(android.R.integer.config_shortAnimTime));
        }
    }

    @Override
    public void onTaskDialogCompleted(BaseTaskDialogFragment taskFragment) {
        if (taskFragment instanceof AddAccountTaskFragment) {
            AddAccountTaskFragment addAccountTask = (AddAccountTaskFragment) taskFragment;
            // From here on, finish reports this account instead of a cancel.
            mResult = S3OAuthUtils.buildAccountResult(addAccountTask.getAccount(), false);

            UserApprovalRequest request = getUserApprovalRequest();
            // With no approvals requested in the login options, the flow ends with the account.
            if (request == null) {
                finish();
            } else {
                // The approval screen later reads the auth token back from this task's arguments.
                CheckApprovalTask.create(addAccountTask.getAccountData().authToken, request)
                        .show(getSupportFragmentManager(), FRAG_CHECK_APPROVAL);
            }
        } else if (taskFragment instanceof CheckApprovalTask) {
            // Only the approvals not given yet are asked for.
            UserApprovalRequest request = ((CheckApprovalTask) taskFragment).getCheckedRequest();
            // Either outstanding approval opens UserApprovalFragment; with none left, the account
            // is returned at once.
            if (request.isTermsRequested() || request.isEmailRequested()) {
                String authToken = Arguments.getAuthToken(taskFragment.getArguments());
                navigateTo(UserApprovalFragment.newInstance(request, authToken));
            } else {
                finish();
            }
        }
    }

    /**
     * Once the account is added, an error ends the flow with it after the alert is closed.
     */
    @Override
    public void onTaskDialogError(BaseTaskDialogFragment taskFragment, Throwable error) {
        new S3OMessageDialog.Builder(this)
                .setThrowable(error)
                .setBackOnCancel(mResult != null)
                .build()
                .show(getSupportFragmentManager(), FRAG_ALERT);
    }

    @Override
    public void onTaskDialogCancelled(BaseTaskDialogFragment taskFragment) {
        AlertUtils.toastTaskCanceled(this);
        // Before the account is added, a cancel only shows the toast, and the login screen stays
        // open.
        if (mResult != null) {
            finish();
        }
    }

    @Nullable
    private UserApprovalRequest getUserApprovalRequest() {
        // Returns null when the intent has no login options or they hold no approval request.
        Bundle loginOptions = getIntent().getBundleExtra(S3OAccountManager.APP_LOGIN_OPTIONS);
        if (loginOptions == null) {
            return null;
        }
        return loginOptions.getParcelable(S3OAccountManager.OPTION_USER_APPROVALS);
    }
}
