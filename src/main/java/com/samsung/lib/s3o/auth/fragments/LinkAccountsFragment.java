/*
 * Shows the address carried in the conflict data and, once the user signs in, posts that data's
 * secret to its provider's connect endpoint along with the newly signed-in account data.
 * mConflictData is read from the arguments in onCreate and supplies the address, the provider and
 * the secret. onSignIn receives the signed-in account and starts LinkAccountsTaskDialog. Whether
 * the link task completes, fails or is cancelled, the signed-in account is still added to the
 * flow; results from other task dialogs fall through to the base class.
 */
package com.samsung.lib.s3o.auth.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.lib.s3o.auth.R;
import com.samsung.lib.s3o.auth.S3OAuthUtils;
import com.samsung.lib.s3o.auth.dialogs.BaseTaskDialogFragment;
import com.samsung.lib.s3o.auth.dialogs.RequestTaskFragment;
import com.samsung.lib.s3o.auth.utils.AccountData;
import com.samsung.lib.s3o.internal.utils.ChinchillaClient;
import com.samsung.lib.s3o.internal.utils.Preconditions;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.phrase.Phrase;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkAccountsFragment extends BaseSignInFragment {
    private static final String ARG_CONFLICT_DATA = "LinkAccountsFragment.conflictData";

    private AccountData mConflictData;

    public static LinkAccountsFragment newInstance(@NonNull AccountData conflictData) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_CONFLICT_DATA, conflictData);
        LinkAccountsFragment fragment = new LinkAccountsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate; onCreateView dereferences this field, so the arguments must
        // hold the parcel put there by newInstance.
        mConflictData = getArguments().getParcelable(ARG_CONFLICT_DATA);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.s3o_fragment_link_accounts, container, false);
        // The conflict data's name field holds the address; it is checked for null before it fills
        // both the field and the prompt.
        String email = mConflictData.name;
        Preconditions.checkNotNull(email, "email cannot be null");
        TextView emailEdit = (TextView) v.findViewById(R.id.edit_email);
        emailEdit.setText(email);
        TextView titleText = (TextView) v.findViewById(R.id.s3o_text_title);
        // Phrase substitutes the address into the {email} placeholder of the link prompt string.
        titleText.setText(Phrase.from(v, R.string.s3o_prompt_link_account).put("email", email).format());
        return v;
    }

    @Override
    public void onSignIn(AccountData signInData) {
        // The secret is sent under the provider-specific token key, and setProvider builds the
        // path from the same provider; for example, provider "x" posts to
        // /api/accounts/x/connect/.
        String paramKey = S3OAuthUtils.getAccessTokenKey(mConflictData.provider);
        new LinkAccountsTaskDialog.Builder()
                .setProvider(mConflictData.provider)
                .setParam(paramKey, mConflictData.secret)
                .setAccountData(signInData)
                .build()
                .show(this, "SignInFragment.task");
    }

    @Nullable
    @Override
    public String getScreenName() {
        return "Link Accounts";
    }

    @Override
    public void onTaskDialogCompleted(BaseTaskDialogFragment taskFragment) {
        // Only the link task's result is handled here; every other task dialog goes to super.
        if (taskFragment instanceof LinkAccountsTaskDialog) {
            getEvent("viewed").setSubmissionSuccess();
            // On success, just proceed with the new sign in info
            getAuthFlowControl().addAccount(((LinkAccountsTaskDialog) taskFragment).getAccountData());
        } else {
            super.onTaskDialogCompleted(taskFragment);
        }
    }

    @Override
    public void onTaskDialogError(BaseTaskDialogFragment taskFragment, Throwable error) {
        if (taskFragment instanceof LinkAccountsTaskDialog) {
            getEvent("viewed").setSubmissionFailure(error);
            // On error, proceed as well
            if (Log.isLoggable("S3OAuthenticator", Log.WARN)) {
                Log.w("S3OAuthenticator", "Link accounts failed", error);
            }
            // The failure is recorded on the viewed event and logged, but sign-in still completes
            // with the account the task was built with.
            getAuthFlowControl().addAccount(((LinkAccountsTaskDialog) taskFragment).getAccountData());
        } else {
            super.onTaskDialogError(taskFragment, error);
        }
    }

    @Override
    public void onTaskDialogCancelled(BaseTaskDialogFragment taskFragment) {
        // Unlike the error path, a cancel records nothing on the viewed event before the account
        // is added.
        if (taskFragment instanceof LinkAccountsTaskDialog) {
            // On cancel, proceed as well
            if (Log.isLoggable("S3OAuthenticator", Log.WARN)) {
                Log.w("S3OAuthenticator", "Link accounts canceled");
            }
            getAuthFlowControl().addAccount(((LinkAccountsTaskDialog) taskFragment).getAccountData());
        } else {
            super.onTaskDialogCancelled(taskFragment);
        }
    }

    /**
     * Posts its parameters to the path stored by Builder.setProvider, authenticated with the
     * task's auth token, and completes on any successful JSON response regardless of content.
     */
    public static class LinkAccountsTaskDialog extends RequestTaskFragment {
        private static final String ARG_PATH = "LinkAccountsTaskDialog.path";

        @Override
        public AccountData getAccountData() {
            // Increase visibility
            return super.getAccountData();
        }

        @Override
        protected Request createRequest(ChinchillaClient client) {
            String path = getArguments().getString(ARG_PATH);
            return client.buildS3ORequest(path, getAuthToken())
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

        static class Builder extends RequestTaskFragment.Builder<LinkAccountsTaskDialog> {

            public Builder() {
                super(new LinkAccountsTaskDialog());
            }

            public Builder setProvider(String provider) {
                // For provider p the path is /api/accounts/p/connect/; it is stored in the
                // arguments so that createRequest can read it back.
                String path = String.format("/api/accounts/%s/connect/", provider);
                mArgs.putString(ARG_PATH, path);
                return this;
            }
        }
    }
}
