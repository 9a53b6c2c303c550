/*
 * Shows a bottom sheet asking the user to approve terms and/or email communication, then sends the
 * choices to the server as a PATCH. Builder packs the server URL, client id, auth token, a
 * UserApprovalRequest and a metadata id into extras. onCreate reads those extras, builds the
 * client, greets the user by name when one is given, and adds one checkbox per requested approval.
 * Toggling a checkbox updates the request and enables submit whenever canSubmit allows. Submit
 * sends the request off the main thread; AfterSubmit, posted back to the UI thread, re-enables the
 * button and, on success, sets RESULT_OK and dismisses the sheet. Dismissal finishes the activity,
 * so leaving without a successful submit returns no RESULT_OK.
 */
package com.samsung.lib.s3osamsung.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.samsung.lib.s3osamsung.R;
import com.samsung.lib.s3osamsung.errors.ChinchillaError;
import com.samsung.lib.s3o.internal.utils.ChinchillaClient;
import com.samsung.lib.s3osamsung.utils.UserApprovalRequest;
import com.samsung.lib.s3osamsung.views.BottomSheetView;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class RequestApprovalActivity extends AppCompatActivity
        implements BottomSheetView.OnDismissedListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Package-private keys that Builder fills and onCreate reads back.
     */
    static final String EXTRA_AUTH_TOKEN = "s3o.authToken";
    static final String EXTRA_CHINCHILLA_URL = "s3o.chinchillaUrl";
    static final String EXTRA_CLIENT_ID = "s3o.clientId";
    static final String EXTRA_METADATA_ID = "s3o.metadataId";
    static final String EXTRA_APPROVAL_REQUEST = "s3o.approvalRequest";
    static final String EXTRA_USER_NAME = "s3o.userName";

    private static final String TAG = "S3O";

    private ChinchillaClient mClient;
    private UserApprovalRequest mApprovalRequest;
    private String mAuthToken;
    private String mMetadataId;

    /**
     * Both are nulled in onDestroy; AfterSubmit checks them because a response can arrive after
     * the activity is gone.
     */
    BottomSheetView mBottomSheet;
    View mSubmitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s3o_samsung_activity_popup);
        Bundle extras = getIntent().getExtras();
        initializeClient(extras);
        mApprovalRequest = extras.getParcelable(EXTRA_APPROVAL_REQUEST);
        mBottomSheet = (BottomSheetView) findViewById(R.id.bottom_sheet_tnc);
        mBottomSheet.setOnDismissedListener(this);
        initializeSheet(mBottomSheet, extras);
        mBottomSheet.show();

        mSubmitButton = findViewById(R.id.s3o_btn_submit);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitMetadata();
            }
        });

        LayoutInflater inflater = LayoutInflater.from(this);
        ViewGroup checkboxContainer =
                (ViewGroup) findViewById(R.id.s3o_container_approvals);
        // Terms are added before email, which fixes their order in the container; a request with
        // neither yields no checkboxes.
        addTermsApproval(inflater, checkboxContainer, mApprovalRequest);
        addEmailApproval(inflater, checkboxContainer, mApprovalRequest);
    }

    @Override
    protected void onDestroy() {
        // Clearing these makes a late AfterSubmit skip its UI work instead of touching views of a
        // destroyed activity.
        mSubmitButton = null;
        mBottomSheet = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the sheet, so its dismiss path and onDismissed remain the one route to
        // finishing.
        mBottomSheet.dismissSheet();
    }

    @Override
    public void onDismissed(BottomSheetView bottomSheetView) {
        finish(); // Finish the Activity when it's been dismissed.
        // Zero animations skip the activity exit transition after the sheet has already animated
        // away.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
        // Both checkboxes come from the same layout id s3o_toggle. The add methods give each one a
        // distinct id so this single listener can tell them apart.
        int id = checkbox.getId();
        if (id == R.id.s3o_toggle_terms) {
            mApprovalRequest.setTermsUserApproved(isChecked);
        } else if (id == R.id.s3o_toggle_email) {
            mApprovalRequest.setEmailUserApproved(isChecked);
        }
        // Submit is re-evaluated after every toggle, so unchecking a needed approval disables it
        // again.
        mSubmitButton.setEnabled(mApprovalRequest.canSubmit());
    }

    private void initializeClient(Bundle args) {
        String url = args.getString(EXTRA_CHINCHILLA_URL);
        String clientId = args.getString(EXTRA_CLIENT_ID);
        mClient = ChinchillaClient.create(url, clientId);
        mAuthToken = args.getString(EXTRA_AUTH_TOKEN);
        mMetadataId = args.getString(EXTRA_METADATA_ID);
    }

    private Request buildRequest() {
        // With the Builder default, the metadata id "mine" gives "/api/servicemetas/mine/"; after
        // setMetadataId(42) it gives "/api/servicemetas/42/". The body holds the request's current
        // approval params.
        String url = String.format("/api/servicemetas/%s/", mMetadataId);
        RequestBody body =
                ChinchillaClient.createBody(mApprovalRequest.buildRequestParams());
        return mClient.buildS3ORequest(url, mAuthToken).patch(body).build();
    }

    private void initializeSheet(BottomSheetView bottomSheet, Bundle args) {
        CharSequence userName = args.getCharSequence(EXTRA_USER_NAME);
        // Without a name, the message text from the layout is left as it is.
        if (!TextUtils.isEmpty(userName)) {
            TextView message = (TextView) bottomSheet.findViewById(R.id.s3o_text_message);
            String messageText = getResources()
                    .getString(R.string.s3o_samsung_msg_post_login_greeting_name, userName);
            message.setText(messageText);
        }
    }

    private void addTermsApproval(LayoutInflater inflater, ViewGroup container,
                                  final UserApprovalRequest request) {
        if (request.isTermsRequested()) {
            SpannableStringBuilder termsText = SpannableStringBuilder.valueOf(
                    getText(R.string.s3o_samsung_msg_approval_terms));
            // Walks the URLSpans in the terms resource. Spans with URL "privacy" or "terms" are
            // swapped for a RunnableSpan that calls the matching request method. Any other URL
            // hits continue, so its original URLSpan stays in place.
            URLSpan[] spans = termsText.getSpans(0, termsText.length(), URLSpan.class);
            for (URLSpan span : spans) {
                String url = span.getURL();
                Runnable action;
                switch (url) {
                    case "privacy":
                        action = new Runnable() {
                            @Override
                            public void run() {
                                request.startPrivacyPolicyActivity();
                            }
                        };
                        break;
                    case "terms":
                        action = new Runnable() {
                            @Override
                            public void run() {
                                request.startTermsActivity();
                            }
                        };
                        break;
                    default:
                        continue;
                }
                // Reuses the old span's start, end and flags, so the clickable range is the same
                // text.
                termsText.setSpan(new RunnableSpan(action), termsText.getSpanStart(span),
                        termsText.getSpanEnd(span), termsText.getSpanFlags(span));
                // Removing the URLSpan leaves the RunnableSpan as the only click handler on that
                // text.
                termsText.removeSpan(span);
            }

            View termsApproval =
                    inflater.inflate(R.layout.s3o_include_checkbox_approval, container,
                            false);
            CheckBox termsCheck = (CheckBox) termsApproval.findViewById(R.id.s3o_toggle);
            termsCheck.setId(R.id.s3o_toggle_terms);
            termsCheck.setChecked(request.isTermsUserApproved());
            termsCheck.setOnCheckedChangeListener(this);
            TextView termsTextView = (TextView) termsApproval.findViewById(R.id.s3o_text);
            termsTextView.setText(termsText);
            // LinkMovementMethod lets taps inside the TextView reach the ClickableSpans; without
            // it the links do nothing.
            termsTextView.setMovementMethod(new LinkMovementMethod());
            container.addView(termsApproval);
        }
    }

    private void addEmailApproval(LayoutInflater inflater, ViewGroup container,
                                  UserApprovalRequest request) {
        if (request.isEmailRequested()) {
            View emailApproval = inflater.inflate(R.layout.s3o_include_checkbox_approval,
                    container, false);
            CheckBox emailCheck = (CheckBox) emailApproval.findViewById(R.id.s3o_toggle);
            emailCheck.setId(R.id.s3o_toggle_email);
            emailCheck.setChecked(request.isEmailUserApproved());
            emailCheck.setOnCheckedChangeListener(this);
            TextView emailTextView = (TextView) emailApproval.findViewById(R.id.s3o_text);
            emailTextView.setText(R.string.s3o_samsung_msg_approval_comms);
            container.addView(emailApproval);
        }
    }

    private void submitMetadata() {
        // Disabled to block repeat submits while the request is in flight; AfterSubmit re-enables
        // it on every outcome.
        mSubmitButton.setEnabled(false);
        // RESULT_OK is set in AfterSubmit, only once the server has accepted the choices.

        mClient.newCall(buildRequest()).enqueue(new Callback() {
            @Override
            public void onResponse(Response response) throws IOException {
                boolean dismiss;
                // isSuccessful covers 2xx codes only. Any other code keeps the sheet open so the
                // user can retry.
                if (response.isSuccessful()) {
                    dismiss = true;
                    Log.d(TAG, "Metadata update successful");
                } else {
                    dismiss = false;
                    String body = null;
                    try {
                        // The body is read only to build a ChinchillaError for the log; if reading
                        // fails, body stays null and the code alone is used.
                        body = response.body().string();
                    } catch (IOException e) {
                        // The sheet waits for AfterSubmit, so a body that fails to read still
                        // reaches it below.
                    }
                    Log.e(TAG, "Failed to write metadata to Chinchilla",
                            ChinchillaError.fromJsonString(response.code(), body));
                }
                // OkHttp delivers callbacks on a background thread, so the view changes in
                // AfterSubmit are posted to the main thread.
                runOnUiThread(new AfterSubmit(RequestApprovalActivity.this, dismiss));
            }

            @Override
            public void onFailure(Request request, IOException e) {
                Log.w(TAG, "Failed to write metadata to Chinchilla", e);
                // On a network failure the button becomes usable again and the sheet stays open.
                runOnUiThread(new AfterSubmit(RequestApprovalActivity.this, false));
            }
        });

        // The sheet is dismissed in AfterSubmit once the response succeeds; onDismissed then
        // finishes the activity.
    }

    /**
     * Carries one outcome from the network callback to the UI thread and holds the activity until
     * it runs. The dismiss flag decides whether the result is set and the sheet closed.
     */
    @MainThread
    private static class AfterSubmit implements Runnable {

        final RequestApprovalActivity activity;
        private final boolean mDismiss;

        AfterSubmit(RequestApprovalActivity activity, boolean dismiss) {
            this.activity = activity;
            mDismiss = dismiss;
        }

        @Override
        @MainThread
        public void run() {
            if (activity.mSubmitButton != null) {
                activity.mSubmitButton.setEnabled(true);
            }
            if (mDismiss) {
                // The result is set before the sheet is dismissed. Dismissal leads to onDismissed
                // and finish, and a result set after finish would not reach the caller.
                activity.setResult(RESULT_OK);
            }
            if (mDismiss && activity.mBottomSheet != null) {
                activity.mBottomSheet.dismissSheet();
            }
        }
    }

    /**
     * A ClickableSpan that runs a given Runnable on tap, letting span clicks call methods of the
     * approval request.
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

    /**
     * Collects the extras RequestApprovalActivity needs; buildIntent returns an explicit intent
     * for the caller to start.
     */
    public static class Builder {
        private final Bundle mExtras = new Bundle();

        public Builder(String chinchillaUrl, String clientId, String authToken,
                       UserApprovalRequest approvalRequest) {
            mExtras.putString(EXTRA_CLIENT_ID, clientId);
            mExtras.putString(EXTRA_AUTH_TOKEN, authToken);
            mExtras.putParcelable(EXTRA_APPROVAL_REQUEST, approvalRequest);
            mExtras.putString(EXTRA_CHINCHILLA_URL, chinchillaUrl);
            // Defaults the metadata id to "mine" until setMetadataId replaces it.
            mExtras.putString(EXTRA_METADATA_ID, "mine");
        }

        /**
         * Replaces the URL that the constructor already stored.
         */
        public Builder setChinchillaUrl(String chinchillaUrl) {
            mExtras.putString(EXTRA_CHINCHILLA_URL, chinchillaUrl);
            return this;
        }

        public Builder setMetadataId(long metadataId) {
            // The long is stored as its decimal string, so 7 becomes "7" in the request path.
            mExtras.putString(EXTRA_METADATA_ID, String.valueOf(metadataId));
            return this;
        }

        public Builder setUserFirstName(CharSequence userFirstName) {
            mExtras.putCharSequence(EXTRA_USER_NAME, userFirstName);
            return this;
        }

        public Intent buildIntent(Context context) {
            Intent intent = new Intent(context, RequestApprovalActivity.class);
            intent.putExtras(mExtras);
            return intent;
        }
    }
}
