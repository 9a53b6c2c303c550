/*
 * Builds a non-cancelable alert whose title and message come from an argument Bundle that the
 * nested Builder fills from strings, resource ids, UserFacingMessage objects, throwables or a JSON
 * error body. For JSON, the Builder starts from a default title and message and overrides them
 * from the body. If the body's detail names one of two version errors, it sets an update flag and
 * a store URI; onCreateDialog then shows update and cancel buttons, and onClick opens that URI.
 * Every button click calls cancel, so onCancel runs and may send a back press to the host
 * activity.
 */
package com.samsung.lib.s3o.auth.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.samsung.lib.s3o.auth.R;
import com.samsung.lib.s3o.auth.errors.UserFacingMessage;
import com.samsung.lib.s3o.errors.ChinchillaError;

import org.json.JSONArray;
import org.json.JSONObject;

public class S3OMessageDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Bundle keys that the Builder writes and the dialog callbacks read back from getArguments.
     */
    protected static final String ARG_UPDATE_FLAG = "updateApp";
    protected static final String ARG_TITLE = "title";
    protected static final String ARG_MESSAGE = "message";
    protected static final String ARG_DETAIL = "detail";
    protected static final String ARG_NON_FIELD_ERRORS = "non_field_errors";

    /**
     * Also used as the JSON field name that setResult copies the store URI from.
     */
    protected static final String ARG_MARKET_URI = "market_uri";
    protected static final String ARG_BACK_ON_CANCEL = "backOnCancel";

    /**
     * Set from the arguments in onCreateDialog and read in onClick, so the positive button acts as
     * an update button only once the dialog has been built.
     */
    private boolean mUpdateApp = false;

    /**
     * Each setter writes one key of a single Bundle, so a later call overwrites an earlier one and
     * the last title or message set wins.
     */
    public static class Builder {
        private final Context mContext;
        private final Bundle mParams;

        public Builder(Context context) {
            mContext = context;
            mParams = new Bundle();
        }

        public Builder setTitle(int resId) {
            return setTitle(mContext.getString(resId));
        }

        public Builder setTitle(String title) {
            mParams.putString(ARG_TITLE, title);
            return this;
        }

        public Builder setMessage(int resId) {
            return setMessage(mContext.getString(resId));
        }

        public Builder setMessage(CharSequence message) {
            mParams.putCharSequence(ARG_MESSAGE, message);
            return this;
        }

        /**
         * Localizes against this builder's Resources first, because only the localized text is
         * stored.
         */
        public Builder setMessage(UserFacingMessage message) {
            message.localizeMessage(mContext.getResources());
            setMessage(message.getLocalizedMessage());
            return this;
        }

        /**
         * Trace: {"non_field_errors":["Bad password"]} gives the default title with "Bad
         * password"; {"detail":"Deprecated version.","market_uri":"x"} sets the update flag,
         * stores "x" and shows the update-app text; a body with neither key keeps both defaults.
         */
        public Builder setResult(JSONObject result) {

            // Defaults go in first so that unrecognised JSON still shows a title and message.
            setTitle(R.string.s3o_error_title_default);
            setMessage(R.string.s3o_error_message_default);

            if (isNonFieldError(result)) {
                // Shows only the first entry; isNonFieldError has already checked that there is at
                // least one.
                setMessage(result.optJSONArray("non_field_errors").optString(0));

            } else if (isDetailError(result)) {
                String errorMessage = result.optString("detail");

                // Only these two exact detail strings switch on update mode; any other detail is
                // shown verbatim.
                if (errorMessage.equals("Invalid version in \"Accept\" header.") ||
                        errorMessage.equals("Deprecated version.")) {
                    mParams.putBoolean(ARG_UPDATE_FLAG, true);
                    // optString stores "" when the field is absent, and onClick then skips the
                    // launch.
                    mParams.putString(ARG_MARKET_URI, result.optString(ARG_MARKET_URI));
                    setMessage(R.string.s3o_msg_update_app);
                } else {
                    setMessage(errorMessage);
                }
            }

            return this;
        }


        /**
         * Dispatches on runtime type, testing UserFacingMessage first. Only the ChinchillaError
         * path with a body sets a title; the other paths leave it unset.
         */
        public Builder setThrowable(Throwable error) {
            if (error instanceof UserFacingMessage) {
                return setMessage((UserFacingMessage) error);
            } else if (error instanceof ChinchillaError) {
                return setError((ChinchillaError) error);
            } else {
                return setMessage(R.string.s3o_error_message_default);
            }
        }

        public Builder setError(ChinchillaError error) {
            JSONObject errorJson = error.getErrorBody();
            if (errorJson != null) {
                setResult(errorJson);
            } else {
                // Without an error body, just show the default message
                setMessage(mContext.getString(R.string.s3o_error_message_default));
            }
            return this;
        }

        public Builder setBackOnCancel(boolean back) {
            mParams.putBoolean(ARG_BACK_ON_CANCEL, back);
            return this;
        }

        /**
         * Call this after all setters. buildArguments hands over the builder's own Bundle, so
         * later setter calls still change the built dialog's arguments.
         */
        public S3OMessageDialog build() {
            S3OMessageDialog messageDialog = new S3OMessageDialog();
            messageDialog.setArguments(buildArguments());
            return messageDialog;
        }

        public Bundle buildArguments() {
            return mParams;
        }

        /**
         * A present but empty array counts as no error, so setResult goes on to the detail check.
         */
        private boolean isNonFieldError(JSONObject jsonObject) {
            JSONArray jsonArray = jsonObject.optJSONArray("non_field_errors");
            return jsonArray != null && jsonArray.length() > 0;
        }

        private boolean isDetailError(JSONObject jsonObject) {
            return jsonObject.has("detail");
        }

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getCharSequence(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, this)
                .setCancelable(false);

        mUpdateApp = args.getBoolean(ARG_UPDATE_FLAG);
        if (mUpdateApp) {
            // Replaces the OK label set above in the positive slot; a negative button exists only
            // in update mode.
            builder.setPositiveButton(R.string.s3o_btn_update_app, this);
            builder.setNegativeButton(android.R.string.cancel, this);
        }
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other button, or the positive button outside update mode, only closes the dialog.
        if (mUpdateApp && which == Dialog.BUTTON_POSITIVE) {
            String marketUri = getArguments().getString(ARG_MARKET_URI);
            // An empty or missing URI skips the launch, but the dialog is still cancelled below.
            if (!TextUtils.isEmpty(marketUri)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(marketUri));
                startActivity(intent);
            }
        }
        // Uses cancel rather than dismiss so that onCancel runs and can apply the back-on-cancel
        // rule.
        dialog.cancel();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Defaults to false when the flag was never set; the null check covers a fragment that is
        // no longer attached.
        if (getArguments().getBoolean(ARG_BACK_ON_CANCEL, false) && getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

}
