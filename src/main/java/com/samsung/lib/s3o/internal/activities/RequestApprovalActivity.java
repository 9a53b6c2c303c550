/*
 * Shows a bottom sheet with checkbox rows for the requested terms and email approvals. Its inputs
 * come from intent extras written by Builder. Each toggle updates the UserApprovalRequest and
 * enables submit only while canSubmit holds. Submitting sends the choices as a PATCH through
 * ChinchillaClient and hands the outcome to AfterSubmit on the UI thread. Any dismissal of the
 * sheet finishes the activity.
 */
package com.samsung.lib.s3o.internal.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import com.samsung.lib.s3o.R;
import com.samsung.lib.s3o.errors.ChinchillaError;
import com.samsung.lib.s3o.internal.utils.ChinchillaClient;
import com.samsung.lib.s3o.internal.utils.Preconditions;
import com.samsung.lib.s3o.internal.utils.TypefaceUtil;
import com.samsung.lib.s3osamsung.views.BottomSheetView;
import com.samsung.lib.s3o.utils.UserApprovalRequest;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Activity to show a bottom sheet popup with a list of user approvals to accept or reject
 */
public class RequestApprovalActivity extends AppCompatActivity implements
    BottomSheetView.OnDismissedListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "S3O";

    /**
     * Extra keys shared by Builder, which writes them, and onCreate, which reads them. Only the
     * user name is optional. Every other string extra passes through Preconditions.checkNotEmpty.
     */
    static final String EXTRA_APPROVAL_REQUEST = "s3o.approvalRequest";
    static final String EXTRA_AUTH_TOKEN = "s3o.authToken";
    static final String EXTRA_CLIENT_ID = "s3o.clientId";
    static final String EXTRA_CHINCHILLA_URL = "s3o.chinchillaUrl";
    static final String EXTRA_METADATA_ID = "s3o.metadataId";
    static final String EXTRA_USER_NAME = "s3o.userName";

    private UserApprovalRequest mApprovalRequest;
    private String mAuthToken;
    private ChinchillaClient mClient;
    private String mMetadataId;

    /*
     * The toggle buttons update the user's approvals. When the request can be submitted, this
     * button is enabled and it can be used to submit the request to Chinchilla via PATCH.
     */
    View mSubmitButton;

    /*
     * The bottom sheet holding the approval controls.
     */
    BottomSheetView mBottomSheet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the bottom sheet contents
        setContentView(R.layout.s3o_activity_popup);
        TypefaceUtil.setTypeface(this, "fonts/Montserrat-Light.ttf", R.id.s3o_text_message);
        TypefaceUtil.setTypeface(this, "fonts/Montserrat-Regular.ttf", R.id.s3o_btn_submit);
        TypefaceUtil.setTypeface(this, "fonts/Montserrat-Bold.ttf", R.id.s3o_text_by_concierge);

        // Get all the extras
        Bundle extras = getIntent().getExtras();

        // The client, token and metadata id are read before the approval request, so they are all
        // in place before anything can trigger submitMetadata.
        initializeClient(extras);

        mApprovalRequest = Preconditions.checkNotNull(
            extras.getParcelable(EXTRA_APPROVAL_REQUEST),
            "Extras must include UserApprovalRequest");

        mBottomSheet = (BottomSheetView) findViewById(R.id.bottom_sheet);
        // The listener is registered before show, so every way the sheet closes, whether back,
        // submit or its own dismissal, reaches onDismissed and finishes the activity.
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
        final LayoutInflater inflater = LayoutInflater.from(this);
        final ViewGroup container = ((ViewGroup) findViewById(R.id.s3o_container_approvals));
        // Terms come first, then email. Each row is added only when the request asks for that
        // approval, so the container can end up empty.
        addTermsApproval(inflater, container, mApprovalRequest);
        addEmailApproval(inflater, container, mApprovalRequest);
    }

    @Override
    protected void onDestroy() {
        // Clearing these lets an AfterSubmit that arrives after destruction detect it and skip the
        // views.
        mSubmitButton = null;
        mBottomSheet = null;
        super.onDestroy();
    }

    /**
     * Back dismisses the bottom sheet.
     */
    @Override
    public void onBackPressed() {
        // Back does not finish directly. It goes through the sheet's dismissal, which then calls
        // onDismissed.
        mBottomSheet.dismissSheet();
    }

    @Override
    public void onDismissed(BottomSheetView bottomSheetView) {
        finish();
        // Passing 0 for both animations suppresses the window transition when the activity closes.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Both rows inflate the same layout, so their toggles get distinct ids in the add methods.
        // That is how this single listener tells them apart.
        final int id = buttonView.getId();
        if (id == R.id.s3o_toggle_terms) {
            mApprovalRequest.setTermsUserApproved(isChecked);
        } else if (id == R.id.s3o_toggle_email) {
            mApprovalRequest.setEmailUserApproved(isChecked);
        }
        // Recomputed after every toggle. Until the first toggle, the button keeps the state given
        // by the layout.
        mSubmitButton.setEnabled(mApprovalRequest.canSubmit());
    }

    private void initializeClient(Bundle extras) {
        final String url = checkStringExtra(extras, EXTRA_CHINCHILLA_URL);
        final String clientId = checkStringExtra(extras, EXTRA_CLIENT_ID);
        mClient = ChinchillaClient.create(url, clientId);
        mAuthToken = checkStringExtra(extras, EXTRA_AUTH_TOKEN);
        mMetadataId = checkStringExtra(extras, EXTRA_METADATA_ID);
    }

    private Request buildRequest() {
        // Example: Builder's default id gives "/api/servicemetas/mine/", and setMetadataId(42)
        // gives "/api/servicemetas/42/".
        final String endpoint = String.format("/api/servicemetas/%s/", mMetadataId );
        final RequestBody body = ChinchillaClient.createBody(mApprovalRequest.buildRequestParams());
        return mClient.buildS3ORequest(endpoint, mAuthToken).patch(body).build();
    }

    private void initializeSheet(BottomSheetView sheetView, Bundle extras) {
        final CharSequence userName = extras.getCharSequence(EXTRA_USER_NAME);
        // The greeting is replaced only when a non-empty name was supplied. Otherwise the layout's
        // own message text stays.
        if (!TextUtils.isEmpty(userName)) {
            final TextView messageView = (TextView) sheetView.findViewById(R.id.s3o_text_message);
            messageView.setText(getResources()
                .getString(R.string.s3o_msg_post_login_greeting_name, userName));
        }
    }

    private String checkStringExtra(Bundle extras, String key) {
        return Preconditions.checkNotEmpty(extras.getString(key), "Missing String extra: " + key);
    }

    private void addTermsApproval(LayoutInflater inflater, ViewGroup container, final UserApprovalRequest request) {
        if (!request.isTermsRequested()) {
            return;
        }
        final SpannableStringBuilder msg = SpannableStringBuilder.valueOf(getText(R.string.s3o_msg_approval_terms));
        // Links in the terms string resource are URLSpans whose URL is the key "terms" or
        // "privacy". Each one is swapped for a RunnableSpan over the same range with the same
        // flags. Spans with any other URL are left untouched by the continue.
        final URLSpan[] spans = msg.getSpans(0, msg.length(), URLSpan.class);
        for (URLSpan span : spans) {
            Runnable runnable;
            switch(span.getURL()) {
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
            msg.setSpan(
                new RunnableSpan(runnable),
                msg.getSpanStart(span),
                msg.getSpanEnd(span),
                msg.getSpanFlags(span));
            msg.removeSpan(span); // Stop it taking clicks too
        }

        final View view = inflater.inflate(R.layout.s3o_include_checkbox_approval, container, false);
        CheckBox toggle = (CheckBox) view.findViewById(R.id.s3o_toggle);
        // Gives this row's toggle the id that onCheckedChanged checks for terms.
        toggle.setId(R.id.s3o_toggle_terms);
        // The initial state is set before the listener is attached, so it is not reported as a
        // user change and does not touch the submit button.
        toggle.setChecked(request.isTermsUserApproved());
        toggle.setOnCheckedChangeListener(this);
        TextView text = (TextView) view.findViewById(R.id.s3o_text);
        text.setText(msg);
        // ClickableSpans in a TextView only receive clicks when a LinkMovementMethod is set.
        text.setMovementMethod(new LinkMovementMethod());
        TypefaceUtil.setTypeface("fonts/Montserrat-Light.ttf", text);
        container.addView(view);
    }

    private void addEmailApproval(LayoutInflater inflater, ViewGroup container, UserApprovalRequest request) {
        if (!request.isEmailRequested()) {
            return;
        }

        final View view = inflater.inflate(R.layout.s3o_include_checkbox_approval, container, false);
        CheckBox toggle = (CheckBox) view.findViewById(R.id.s3o_toggle);
        // The distinct id lets onCheckedChanged route this row to the email approval.
        toggle.setId(R.id.s3o_toggle_email);
        toggle.setChecked(request.isEmailUserApproved());
        toggle.setOnCheckedChangeListener(this);
        TextView text = (TextView) view.findViewById(R.id.s3o_text);
        text.setText(R.string.s3o_msg_approval_comms);
        TypefaceUtil.setTypeface("fonts/Montserrat-Light.ttf", text);
        container.addView(view);
    }

    private void submitMetadata() {
        // Disabled to block a second submit while one is in flight. AfterSubmit re-enables it on
        // both success and failure.
        mSubmitButton.setEnabled(false);
        // RESULT_OK is set in AfterSubmit, only once the server has accepted the choices.
        // Callbacks run off the UI thread, so all view work is posted back through runOnUiThread.
        mClient.newCall(buildRequest()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "Failed to write metadata to Chinchilla", e);
                }
                // On a network failure the sheet stays open with the button enabled again, so the
                // user can retry.
                runOnUiThread(new AfterSubmit(RequestApprovalActivity.this, false));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                final boolean success;
                // Success means an HTTP 2xx status. Any other code leaves the sheet open, just as
                // a network failure does.
                if (response.isSuccessful()) {
                    success = true;
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Metadata update successful");
                    }
                } else {
                    success = false;
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        // This exception is just used for logging, it is never thrown
                        String body = null;
                        try {
                            body = response.body().string();
                        } catch (IOException e) {
                            // AfterSubmit below still runs, since the sheet waits for it.
                        }
                        // fromJsonString falls back to an error carrying only the status code when
                        // the body is null or not valid JSON.
                        final ChinchillaError error = ChinchillaError.fromJsonString(response.code(), body);
                        Log.e(TAG, "Failed to write metadata to Chinchilla", error);
                    }
                }
                runOnUiThread(new AfterSubmit(RequestApprovalActivity.this, success));
            }
        });

        // The sheet is dismissed in AfterSubmit once the response succeeds.
    }

    public static class Builder {
        private final Bundle mExtras = new Bundle();

        /**
         * Supplies defaults for the server URL and metadata id, which setChinchillaUrl and
         * setMetadataId override. The user name stays unset unless setUserFirstName is called.
         */
        public Builder(String clientId, String authToken, UserApprovalRequest approvalRequest) {
            mExtras.putString(EXTRA_CLIENT_ID, clientId);
            mExtras.putString(EXTRA_AUTH_TOKEN, authToken);
            mExtras.putParcelable(EXTRA_APPROVAL_REQUEST, approvalRequest);
            mExtras.putString(EXTRA_CHINCHILLA_URL, "https://api-service.example/");
            mExtras.putString(EXTRA_METADATA_ID, "mine");
        }

        public Builder setChinchillaUrl(String url) {
            mExtras.putString(EXTRA_CHINCHILLA_URL, url);
            return this;
        }

        public Builder setMetadataId(long id) {
            // Stored as a string because onCreate reads every id-like extra with getString and
            // checkNotEmpty.
            mExtras.putString(EXTRA_METADATA_ID, String.valueOf(id));
            return this;
        }

        public Builder setUserFirstName(CharSequence name) {
            mExtras.putCharSequence(EXTRA_USER_NAME, name);
            return this;
        }

        public Intent buildIntent(Context context) {
            final Intent intent = new Intent(context, RequestApprovalActivity.class);
            intent.putExtras(mExtras);
            return intent;
        }
    }

    /**
     * Adapts a Runnable to a ClickableSpan. A click runs it on the UI thread and ignores the
     * clicked view.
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
}
