/*
 * Shows an account registration form (first name, last name, email, password), validates it on
 * submit and posts it to the registration endpoint through a RegistrationTask dialog fragment.
 * Task outcomes return through the BaseTaskDialogFragment.Listener callbacks. Success moves to the
 * email-sent screen. A 409 conflict starts a sign-in with the same credentials. Other errors are
 * shown inline per field or as an alert. The "viewed" analytics event starts in onStart and closes
 * in onStop, and each task result records success or failure on it.
 */
package com.samsung.lib.s3o.auth.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.samsung.lib.s3o.auth.R;
import com.samsung.lib.s3o.auth.dialogs.BaseTaskDialogFragment;
import com.samsung.lib.s3o.auth.dialogs.RequestTaskFragment;
import com.samsung.lib.s3o.auth.dialogs.SignInTaskFragment;
import com.samsung.lib.s3o.auth.utils.AlertUtils;
import com.samsung.lib.s3o.auth.utils.ErrorUtils;
import com.samsung.lib.s3o.auth.utils.FormUtils;
import com.samsung.lib.s3o.errors.ChinchillaError;
import com.samsung.lib.s3o.internal.utils.ChinchillaClient;
import com.samsung.lib.s3o.internal.utils.TypefaceUtil;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends AbstractAuthFlowFragment implements View.OnClickListener, BaseTaskDialogFragment.Listener {
    /**
     * Fragment tag used both for the registration task and for the sign-in task that follows a 409
     * conflict.
     */
    static final String FRAG_TASK = "RegisterFragment.task";
    static final String FRAG_ALERT = "RegisterFragment.alert";

    /**
     * Request code checked in onActivityResult; a RESULT_OK for it ends the host activity and
     * passes on the returned data.
     */
    private static final int REQUEST_SIGN_IN = 1;

    private EditText mEmailInput;
    private EditText mFirstNameInput;
    private EditText mLastNameInput;
    private EditText mPasswordInput;

    /**
     * Maps server error field names to the inputs that display them; only "email" and "password"
     * are mapped, so only those two keys can be matched to an input here.
     */
    private HashMap<String, EditText> mFieldMap;

    public static Fragment newInstance() {
        return new RegisterFragment();
    }

    @Nullable
    @Override
    protected String getScreenName() {
        return "Account Registration";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.s3o_fragment_register, container, false);
        root.findViewById(R.id.s3o_btn_sign_in).setOnClickListener(this);
        root.findViewById(R.id.s3o_btn_submit).setOnClickListener(this);

        mFirstNameInput = (EditText) root.findViewById(R.id.edit_first_name);
        mLastNameInput = (EditText) root.findViewById(R.id.edit_last_name);
        // Email and password are looked up with the NOT_EMPTY rule, while the name fields are
        // plain lookups; all four are still passed to validateInputs on submit.
        mEmailInput = (EditText) FormUtils.findInputById(root, R.id.edit_email, FormUtils.NOT_EMPTY);
        mPasswordInput = (EditText) FormUtils.findInputById(root, R.id.edit_password, FormUtils.NOT_EMPTY);

        // styling
        TypefaceUtil.setTypeface(root, "fonts/Montserrat-Light.ttf", R.id.s3o_text_title);
        TypefaceUtil.setTypeface(root, "fonts/Montserrat-Regular.ttf", R.id.edit_email, R.id.edit_first_name, R.id.edit_last_name, R.id.edit_password,
                R.id.s3o_text_prompt_account_exists, R.id.s3o_btn_sign_in, R.id.s3o_btn_submit);
        TypefaceUtil.setTypeface(root, "fonts/Montserrat-Bold.ttf", R.id.s3o_text_by_concierge);

        mFieldMap = new HashMap<>();
        mFieldMap.put("email", mEmailInput);
        mFieldMap.put("password", mPasswordInput);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The guard keeps an existing event from being restarted, such as one that onStop left in
        // place during a configuration change, so its duration keeps running.
        if (!hasEvent("viewed")) {
            getEvent("viewed")
                    .setSubmissionPending()
                    .startDurationBucketed();
        }
    }

    @Override
    public void onStop() {
        // During a configuration change the event is kept, not popped; only a real stop closes its
        // duration and tags it.
        if (!getActivity().isChangingConfigurations()) {
            popEvent("viewed").stopDurationBucketed().tag("Account Registration Viewed");
        }
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SIGN_IN) {
            // Only a successful result is forwarded; any other result code leaves this screen
            // open.
            if (resultCode == Activity.RESULT_OK) {
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.s3o_btn_submit) {
            // The task is built only when validateInputs accepts the fields. The email is sent as
            // both username and email, and is_anonymous_user is fixed to false. The 409 handler
            // reads username and password back from these params.
            if (FormUtils.validateInputs(mEmailInput, mFirstNameInput, mLastNameInput, mPasswordInput)) {
                RegistrationTask.builder()
                        .setParam("first_name", mFirstNameInput.getText().toString())
                        .setParam("last_name", mLastNameInput.getText().toString())
                        .setParam("username", mEmailInput.getText().toString())
                        .setParam("email", mEmailInput.getText().toString())
                        .setParam("password", mPasswordInput.getText().toString())
                        .setParam("is_anonymous_user", false)
                        .build()
                        .show(this, FRAG_TASK);
            }
        } else if (viewId == R.id.s3o_btn_sign_in) {
            // The sign-in button goes back one step through the host activity rather than opening
            // a new screen.
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onTaskDialogCompleted(BaseTaskDialogFragment taskFragment) {
        // The completed task is either the registration or the follow-up sign-in; both mark the
        // viewed event successful.
        getEvent("viewed").setSubmissionSuccess();
        if (taskFragment instanceof RegistrationTask) {
            getFragmentManager().popBackStack();
            getAuthFlowControl().navigateTo(EmailSentFragment.newInstance());
        } else if (taskFragment instanceof SignInTaskFragment) {
            // A sign-in that follows a 409 conflict hands its sign-in data to the flow as an
            // account to add.
            getAuthFlowControl().addAccount(((SignInTaskFragment) taskFragment).getSignInData());
        }
    }

    @Override
    public void onTaskDialogError(BaseTaskDialogFragment taskFragment, Throwable throwable) {
        getEvent("viewed").setSubmissionFailure(throwable);
        if (taskFragment instanceof RegistrationTask) {
            // try inline errors
            if (throwable instanceof ChinchillaError) {
                final ChinchillaError error = (ChinchillaError) throwable;
                RegistrationTask registrationTask = (RegistrationTask) taskFragment;
                // A 409 means the account already exists. Instead of showing an error, the same
                // username and password are tried as a sign-in, and its result arrives through
                // these callbacks again.
                if (error.getStatusCode() == 409) {
                    SignInTaskFragment.create(
                            registrationTask.getStringParam("username"),
                            registrationTask.getStringParam("password"))
                            .show(this, FRAG_TASK);
                    return;
                }

                // A true result means the error body was shown on a mapped input, so no alert is
                // raised. Otherwise control falls through to the alert below.
                if (ErrorUtils.showFieldErrors(mFieldMap, error.getErrorBody())) {
                    return;
                }
            }

            AlertUtils.alertTaskError(this, throwable, FRAG_ALERT);
        } else if (taskFragment instanceof SignInTaskFragment) {
            // The follow-up sign-in failed, so the user goes to the account-exists screen with the
            // name from the task's sign-in data.
            final String username = ((SignInTaskFragment) taskFragment).getSignInData().name;
            getAuthFlowControl().navigateTo(AccountExistsFragment.newInstance(username));
        }
    }

    @Override
    public void onTaskDialogCancelled(BaseTaskDialogFragment taskFragment) {
        AlertUtils.toastTaskCanceled(taskFragment);
    }

    /**
     * Posts its builder parameters to the registration endpoint. Any response that reaches
     * onSuccess completes the task, and the JSON body itself is not read.
     */
    public static class RegistrationTask extends RequestTaskFragment {
        public static Builder<RegistrationTask> builder() {
            return new Builder<>(new RegistrationTask());
        }

        @Override
        protected Request createRequest(ChinchillaClient chinchillaClient) {
            return chinchillaClient.buildS3ORequest("/api/accounts/registration/")
                    .post(bodyFromArguments())
                    .build();
        }

        @Override
        protected Callback createCallback() {
            return new AbstractJsonCallback() {
                @Override
                protected void onSuccess(JSONObject responseJson) throws JSONException {
                    RegistrationTask.this.complete();
                }
            };
        }
    }
}
