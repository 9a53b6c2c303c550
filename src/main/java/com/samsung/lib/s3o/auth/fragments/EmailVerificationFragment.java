/*
 * Asks the server to resend the verification email for one address and, on success, replaces
 * itself with the email-sent screen. The address either comes from the fragment arguments, where a
 * non-empty value is shown locked, or is typed by the user and checked as non-empty. Submitting
 * shows VerifyEmailTask as a task dialog, and its completion, error or cancel returns through the
 * Listener methods here. A "viewed" analytics event spans onStart to onStop and records the
 * submission outcome, while mFieldMap lets server field errors appear on the email input.
 */
package com.samsung.lib.s3o.auth.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.samsung.lib.s3o.auth.R;
import com.samsung.lib.s3o.auth.dialogs.BaseTaskDialogFragment;
import com.samsung.lib.s3o.auth.dialogs.RequestTaskFragment;
import com.samsung.lib.s3o.auth.dialogs.S3OMessageDialog;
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

/**
 * S3O email verification screen.
 */
public class EmailVerificationFragment extends AbstractAuthFlowFragment
        implements View.OnClickListener, BaseTaskDialogFragment.Listener {

    /**
     * Fragment tags passed to show() for the request task and for the error dialog.
     */
    protected static final String FRAGMENT_TASK = "EmailVerificationFragment.task";
    protected static final String FRAGMENT_DIALOG = "EmailVerificationFragment.dialog";

    private static final String ARG_EMAIL = "EmailVerificationFragment.email";

    private EditText mEmailInput;
    /**
     * Maps server field names to inputs so ErrorUtils can mark them from an error body; only
     * "email" is registered.
     */
    private HashMap<String, EditText> mFieldMap;

    public static EmailVerificationFragment newInstance(String email) {
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        EmailVerificationFragment frag = new EmailVerificationFragment();
        frag.setArguments(args);
        return frag;
    }

    @Nullable
    @Override
    protected String getScreenName() {
        return "Email Verification";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.s3o_fragment_email_verification, container, false);

        mEmailInput = (EditText) FormUtils.findInputById(v, R.id.edit_email,
                new FormUtils.Validation[]{FormUtils.NOT_EMPTY});

        String email = getArguments().getString(ARG_EMAIL);
        // A prefilled address is locked, so the request goes to that address; a null or empty
        // argument leaves the field editable.
        if (!TextUtils.isEmpty(email)) {
            mEmailInput.setText(email);
            mEmailInput.setEnabled(false);
        }

        v.findViewById(R.id.s3o_btn_submit).setOnClickListener(this);

        mFieldMap = new HashMap<>();
        mFieldMap.put("email", mEmailInput);

        TypefaceUtil.setTypeface(v, "fonts/Montserrat-Light.ttf", R.id.s3o_text_title);
        TypefaceUtil.setTypeface(v, "fonts/Montserrat-Regular.ttf", R.id.edit_email, R.id.s3o_btn_submit);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The guard stops a second event from starting when onStop kept the current one during a
        // configuration change.
        if (!hasEvent("viewed")) {
            getEvent("viewed").setSubmissionPending().startDurationBucketed();
        }
    }

    @Override
    public void onStop() {
        // During a configuration change the event is left pending, so the matching check in
        // onStart does not start a new one.
        if (!getActivity().isChangingConfigurations()) {
            popEvent("viewed").stopDurationBucketed().tag("Email Verification Viewed");
        }
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // validateInputs applies the NOT_EMPTY rule attached in onCreateView; when it fails, no
        // request is sent.
        if (FormUtils.validateInputs(mEmailInput)) {
            onSubmit(mEmailInput.getText().toString());
        }
    }

    protected void onSubmit(String email) {
        // The address goes in as the "email" parameter, and the task's outcome arrives in the
        // onTaskDialog callbacks below.
        VerifyEmailTask.builder()
                .setParam("email", email)
                .build()
                .show(this, FRAGMENT_TASK);
    }

    @Override
    public void onTaskDialogCompleted(BaseTaskDialogFragment taskFragment) {
        // Success is recorded on the still-open viewed event, which onStop later tags.
        getEvent("viewed").setSubmissionSuccess();
        // Leave this screen before showing the "email sent" screen
        getFragmentManager().popBackStack();
        getAuthFlowControl().navigateTo(EmailSentFragment.newInstance());
    }

    @Override
    public void onTaskDialogError(BaseTaskDialogFragment taskFragment, Throwable error) {
        getEvent("viewed").setSubmissionFailure(error);
        if (error instanceof ChinchillaError) {
            JSONObject errorBody = ((ChinchillaError) error).getErrorBody();
            // A true result means field errors were shown on the form, so the dialog is skipped;
            // errors that are not ChinchillaError always reach the dialog.
            if (ErrorUtils.showFieldErrors(mFieldMap, errorBody)) {
                return;
            }
        }

        // No field-specific errors, show error dialog
        new S3OMessageDialog.Builder(getContext())
                .setThrowable(error)
                .build()
                .show(getChildFragmentManager(), FRAGMENT_DIALOG);
    }

    @Override
    public void onTaskDialogCancelled(BaseTaskDialogFragment taskFragment) {
        // A cancel only shows a toast and leaves the event's submission state unchanged.
        AlertUtils.toastTaskCanceled(this);
    }

    /**
     * Request task that POSTs its parameters to the resend-verification endpoint and completes on
     * any successful JSON response, ignoring the response content.
     */
    public static class VerifyEmailTask extends RequestTaskFragment {

        public static Builder<VerifyEmailTask> builder() {
            return new Builder<>(new VerifyEmailTask());
        }

        @Override
        protected Request createRequest(ChinchillaClient client) {
            return client.buildS3ORequest("/api/accounts/registration/resend-email-verification/")
                    .post(bodyFromArguments())
                    .build();
        }

        @Override
        protected Callback createCallback() {
            return new AbstractJsonCallback() {
                @Override
                protected void onSuccess(JSONObject responseJson) throws JSONException {
                    complete();
                }
            };
        }
    }
}
