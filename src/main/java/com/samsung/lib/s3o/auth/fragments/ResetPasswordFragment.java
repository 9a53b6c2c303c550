/*
 * Shows a single email field and, on a valid submit, posts it to the password-reset endpoint
 * through a ResetPasswordTask dialog fragment. Success opens a message dialog about the reset
 * link. Server errors naming the email field are shown on the input, and any other error opens a
 * message dialog built from the throwable. A "viewed" analytics event runs from onStart to onStop
 * and records whether the submission succeeded or failed.
 */
package com.samsung.lib.s3o.auth.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.samsung.lib.s3o.auth.R;
import com.samsung.lib.s3o.auth.dialogs.BaseTaskDialogFragment;
import com.samsung.lib.s3o.auth.dialogs.RequestTaskFragment;
import com.samsung.lib.s3o.auth.dialogs.S3OMessageDialog;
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

public class ResetPasswordFragment extends AbstractAuthFlowFragment implements View.OnClickListener, BaseTaskDialogFragment.Listener {
    private static final String FRAGMENT_TASK = "AddEmailFragment.task";
    private static final String FRAGMENT_DIALOG = "AddEmailFragment.dialog";

    private EditText mEmailInput;
    /**
     * Maps the server's "email" error field to the input so ErrorUtils can show that error inline.
     */
    private HashMap<String, EditText> mFieldMap;

    public static ResetPasswordFragment newInstance() {
        return new ResetPasswordFragment();
    }

    @Nullable
    @Override
    protected String getScreenName() {
        return "Forgot Password";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.s3o_fragment_reset_password, container, false);
        root.findViewById(R.id.s3o_btn_submit).setOnClickListener(this);
        mEmailInput = (EditText) FormUtils.findInputById(root, R.id.edit_email, FormUtils.NOT_EMPTY);
        TypefaceUtil.setTypeface(root, "fonts/Montserrat-Light.ttf", R.id.s3o_text_title);
        TypefaceUtil.setTypeface(root, "fonts/Montserrat-Regular.ttf", R.id.edit_email, R.id.s3o_btn_submit);
        TypefaceUtil.setTypeface(root, "fonts/Montserrat-Bold.ttf", R.id.s3o_text_by_concierge);
        mFieldMap = new HashMap<>();
        mFieldMap.put("email", mEmailInput);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The guard keeps an event that survived a configuration change from being restarted, so
        // its duration keeps counting.
        if (!hasEvent("viewed")) {
            getEvent("viewed")
                    .setSubmissionPending()
                    .startDurationBucketed();
        }
    }

    @Override
    public void onStop() {
        // A configuration change leaves the event open; only a real stop ends its duration and
        // tags it.
        if (!getActivity().isChangingConfigurations()) {
            popEvent("viewed").stopDurationBucketed().tag("Forgot Password Viewed");
        }
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // Only the submit button registers this listener, so any click is treated as a submit.
        // Nothing is sent unless the email passes validateInputs.
        if (FormUtils.validateInputs(mEmailInput)) {
            final String email = mEmailInput.getText().toString();
            ResetPasswordTask.builder()
                    .setParam("email", email)
                    .build()
                    .show(this, FRAGMENT_TASK);
        }
    }

    @Override
    public void onTaskDialogCompleted(BaseTaskDialogFragment taskFragment) {
        getEvent("viewed").setSubmissionSuccess();
        // Success is reported as a dialog rather than by navigating. It is shown through the
        // parent fragment manager, while the error dialog below uses the child manager.
        new S3OMessageDialog.Builder(getContext())
                .setTitle(R.string.s3o_title_reset_link)
                .setMessage(R.string.s3o_msg_reset_link)
                .setBackOnCancel(true)
                .build()
                .show(getFragmentManager(), FRAGMENT_DIALOG);
    }

    @Override
    public void onTaskDialogError(BaseTaskDialogFragment taskFragment, Throwable error) {
        getEvent("viewed").setSubmissionFailure(error);
        if (error instanceof ChinchillaError) {
            final JSONObject errorBody = ((ChinchillaError) error).getErrorBody();
            // A true result means the body's errors were placed on the email input, so no dialog
            // is opened.
            if (ErrorUtils.showFieldErrors(mFieldMap, errorBody)) {
                return;
            }
        }

        // Reached for throwables that are not ChinchillaError and for error bodies with no mapped
        // field.
        new S3OMessageDialog.Builder(getContext())
                .setThrowable(error)
                .build()
                .show(getChildFragmentManager(), FRAGMENT_DIALOG);

    }

    /**
     * Cancelling leaves the screen as it is, and the viewed event keeps the pending submission
     * state set in onStart.
     */
    @Override
    public void onTaskDialogCancelled(BaseTaskDialogFragment taskFragment) {
        // ignored
    }

    /**
     * Posts the "email" parameter to the reset endpoint. Any response that reaches onSuccess
     * completes the task, and its JSON is not read.
     */
    public static class ResetPasswordTask extends RequestTaskFragment {
        public static Builder<ResetPasswordTask> builder() {
            return new Builder<>(new ResetPasswordTask());
        }

        @Override
        protected Request createRequest(ChinchillaClient chinchillaClient) {
            //noinspection ConstantConditions
            return chinchillaClient.buildS3ORequest("/api/accounts/password/reset/")
                    .post(bodyFromArguments())
                    .build();
        }

        @Override
        protected Callback createCallback() {
            return new AbstractJsonCallback() {
                @Override
                protected void onSuccess(JSONObject responseJson) throws JSONException {
                    ResetPasswordTask.this.complete();
                }
            };
        }
    }
}
