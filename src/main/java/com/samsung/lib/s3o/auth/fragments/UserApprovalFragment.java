/*
 * Shows the user a screen for approving the terms and email options carried by a
 * UserApprovalRequest, then writes the approvals as metadata through a dialog task. newInstance
 * packs the request and auth token into arguments, and onCreate unpacks them. onCreateView builds
 * only the requested rows, and each toggle change updates the request and re-evaluates whether
 * submit is enabled. Submitting shows a WriteMetadataTask with this fragment as its listener, so
 * its completion, error and cancel callbacks return here to close the flow, show an alert or show
 * a toast.
 */
package com.samsung.lib.s3o.auth.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.samsung.lib.s3o.S3OMetadataManager;
import com.samsung.lib.s3o.auth.R;
import com.samsung.lib.s3o.auth.S3OAuthConfiguration;
import com.samsung.lib.s3o.auth.dialogs.AbstractFutureTaskFragment;
import com.samsung.lib.s3o.auth.dialogs.BaseTaskDialogFragment;
import com.samsung.lib.s3o.auth.utils.AlertUtils;
import com.samsung.lib.s3o.concurrent.ListenableFuture;
import com.samsung.lib.s3o.internal.utils.Preconditions;
import com.samsung.lib.s3o.internal.utils.TypefaceUtil;
import com.samsung.lib.s3o.utils.UserApprovalRequest;

import org.json.JSONObject;

public class UserApprovalFragment extends AbstractAuthFlowFragment implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener, BaseTaskDialogFragment.Listener {

    /**
     * ARG_REQUEST is used both as an argument key and as the saved-state key, so the request is
     * stored and restored under the same name.
     */
    private static final String ARG_REQUEST = "com.samsung.lib.s3o.auth.fragments.userApprovalRequest";
    private static final String ARG_AUTH_TOKEN = "com.samsung.lib.s3o.auth.fragments.authToken";

    /**
     * The toggles change this object, which is why onSaveInstanceState saves it: the user's
     * choices are kept when the fragment is recreated.
     */
    private UserApprovalRequest mUserApprovalRequest;
    private String mAuthToken;
    private View mSubmitButton;

    /**
     * Use this factory rather than the empty constructor, because the null checks in onCreate
     * reject arguments that lack the request or the token.
     */
    public static UserApprovalFragment newInstance(UserApprovalRequest request, String authToken) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_REQUEST, request);
        args.putString(ARG_AUTH_TOKEN, authToken);

        UserApprovalFragment fragment = new UserApprovalFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public UserApprovalFragment() { }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // On first creation the request comes from the arguments. After recreation the saved copy
        // is used instead, because it carries the approvals the user toggled and the arguments do
        // not.
        if (savedInstanceState == null) {
            mUserApprovalRequest = args.getParcelable(ARG_REQUEST);
        } else {
            mUserApprovalRequest = savedInstanceState.getParcelable(ARG_REQUEST);
        }
        Preconditions.checkNotNull(mUserApprovalRequest, "approval request cannot be null");

        // The token is never written to saved state, so it is always read from the arguments,
        // which fragments keep across recreation.
        mAuthToken = args.getString(ARG_AUTH_TOKEN);
        Preconditions.checkNotNull(mAuthToken, "auth token cannot be null");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(ARG_REQUEST, mUserApprovalRequest);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.s3o_fragment_user_approval, container, false);

        // A row is shown only if the request asks for it. Otherwise its whole container is removed
        // from the layout, so that toggle never exists and cannot call onCheckedChanged.
        if (mUserApprovalRequest.isTermsRequested()) {
            CompoundButton toggle = (CompoundButton) root.findViewById(R.id.s3o_toggle_terms);
            // The toggle is checked before the listener is attached, so restoring the earlier
            // approval does not run onCheckedChanged.
            toggle.setChecked(mUserApprovalRequest.isTermsUserApproved());
            toggle.setOnCheckedChangeListener(this);

            TextView text = (TextView) root.findViewById(R.id.s3o_text_terms);
            TypefaceUtil.setTypeface("fonts/Montserrat-Light.ttf", text);
            setupTermsText(text, mUserApprovalRequest);
            // Without LinkMovementMethod, taps on the spans built in setupTermsText would not
            // reach their onClick.
            text.setMovementMethod(new LinkMovementMethod());
        } else {
            // remove terms "option"
            root.removeView(root.findViewById(R.id.s3o_control_terms));
        }

        if (mUserApprovalRequest.isEmailRequested()) {
            CompoundButton toggle = (CompoundButton) root.findViewById(R.id.s3o_toggle_email);
            toggle.setChecked(mUserApprovalRequest.isEmailUserApproved());
            toggle.setOnCheckedChangeListener(this);

            TextView text = (TextView) root.findViewById(R.id.s3o_text_email);
            TypefaceUtil.setTypeface("fonts/Montserrat-Light.ttf", text);
        } else {
            // remove email "option"
            root.removeView(root.findViewById(R.id.s3o_control_email));
        }

        // The submit button's initial enabled state is set here from the request, and later
        // changes happen in onCheckedChanged.
        mSubmitButton = root.findViewById(R.id.s3o_btn_submit);
        mSubmitButton.setEnabled(mUserApprovalRequest.canSubmit());
        mSubmitButton.setOnClickListener(this);

        return root;
    }

    @Override
    public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
        // The toggle's id picks which approval flag to change; any other id changes nothing. The
        // submit button then follows canSubmit again, so it tracks the request's own rule for when
        // it may be sent.
        UserApprovalRequest request = mUserApprovalRequest;
        if (request == null) {
            return;
        }

        int id = checkbox.getId();
        if (id == R.id.s3o_toggle_terms) {
            request.setTermsUserApproved(isChecked);
        } else if (id == R.id.s3o_toggle_email) {
            request.setEmailUserApproved(isChecked);
        }

        mSubmitButton.setEnabled(request.canSubmit());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.s3o_btn_submit) {
            submit(mUserApprovalRequest);
        }
    }

    private void submit(UserApprovalRequest request) {
        // canSubmit is checked again here before anything is written. The task gets the token and
        // the request through its own arguments, not through fields of this fragment.
        Preconditions.checkState(request.canSubmit(), "cannot submit approval in this state");

        WriteMetadataTask task = WriteMetadataTask.create(mAuthToken, request);
        task.show(this, "task");
    }

    /**
     * A clickable span that runs a Runnable when tapped, used to turn link markup in the terms
     * text into in-app actions.
     */
    private static class RunnableSpan extends ClickableSpan {
        private final Runnable mRunnable;

        private RunnableSpan(Runnable runnable) {
            mRunnable = runnable;
        }

        @Override
        public void onClick(View widget) {
            mRunnable.run();
        }
    }

    private void setupTermsText(TextView textView, final UserApprovalRequest request) {
        SpannableStringBuilder ssb = SpannableStringBuilder
                .valueOf(getText(R.string.s3o_msg_approval_terms));

        // Link spans in the terms string use a keyword as their URL. The "terms" and "privacy"
        // spans are replaced by RunnableSpans with the same start, end and flags, so a tap opens
        // the matching screen through the request. Spans with any other URL are skipped and stay
        // ordinary links.
        URLSpan[] spans = ssb.getSpans(0, ssb.length(), URLSpan.class);
        for (URLSpan span : spans) {
            Runnable runnable;

            String url = span.getURL();
            switch (url) {
            case "terms":
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        request.startTermsActivity();
                    }
                };
                break;
            case "privacy":
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        request.startPrivacyPolicyActivity();
                    }
                };
                break;
            default:
                continue;
            }

            ssb.setSpan(new RunnableSpan(runnable), ssb.getSpanStart(span), ssb.getSpanEnd(span), ssb.getSpanFlags(span));
            // The original URLSpan is removed so that only the RunnableSpan stays clickable over
            // that text.
            ssb.removeSpan(span);
        }

        textView.setText(ssb);
    }

    /**
     * Once the metadata write completes, the whole auth flow is dismissed, not just this screen.
     */
    @Override
    public void onTaskDialogCompleted(BaseTaskDialogFragment taskFragment) {
        getAuthFlowControl().dismiss();
    }

    @Override
    public void onTaskDialogError(BaseTaskDialogFragment taskFragment, Throwable error) {
        AlertUtils.alertTaskError(this, error, "alert");
    }

    @Override
    public void onTaskDialogCancelled(BaseTaskDialogFragment taskFragment) {
        AlertUtils.toastTaskCanceled(this);
    }

    /**
     * A task fragment whose inputs are carried in its arguments Bundle instead of in constructor
     * parameters or fields.
     */
    public static class WriteMetadataTask extends AbstractFutureTaskFragment<JSONObject> {

        @NonNull
        public static WriteMetadataTask create(String authToken, UserApprovalRequest request) {
            WriteMetadataTask task = new WriteMetadataTask();

            Bundle args = Arguments.builder()
                    .putAuthToken(authToken)
                    .putUserApprovalRequest(request)
                    .build();
            task.setArguments(args);

            return task;
        }

        @NonNull
        @Override
        protected ListenableFuture<JSONObject> onCreateFuture() {
            // Builds a metadata manager from the configuration's requester client id, which must
            // not be empty, together with the token and the Chinchilla URL. It then writes the
            // request's parameters and returns that future.
            S3OAuthConfiguration configuration = getConfiguration();
            Bundle args = getArguments();

            String clientId = Preconditions.checkNotEmpty(configuration.getRequesterClientId(), "no requester id");

            String authToken = Arguments.getAuthToken(args);
            UserApprovalRequest request = Arguments.getUserApprovalRequest(args);

            S3OMetadataManager manager = S3OMetadataManager.create(clientId, authToken, configuration.getChinchillaUrl());
            ListenableFuture<JSONObject> future = manager.writeMetadata(request.buildRequestParams());

            return future;
        }
    }

}
