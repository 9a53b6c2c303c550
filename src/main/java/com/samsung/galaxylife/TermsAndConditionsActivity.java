/*
 * Asks the user to tick two required checkboxes, and an optional third, before Accept can proceed.
 * The configuration arrives as a parcelable extra and supplies the terms and privacy URLs, which
 * are formatted into linked agreement text. Accept stores true under the preferences key that
 * SplashActivity resets and that hasAccepted reads. With the third box checked, metadata is posted
 * and InterestActivity opens only after the write succeeds; otherwise InterestActivity opens at
 * once. Back shows a toast instead of leaving.
 */
package com.samsung.galaxylife;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.fm.dialogs.InterestActivity;
import com.samsung.galaxylife.fm.util.FontManager;
import com.samsung.galaxylife.loaders.GLConfigurationLoader;
import com.samsung.galaxylife.util.RequestUtil;
import com.samsung.lib.s3o.S3O;
import com.samsung.lib.s3osamsung.S3OMetadataManager;
import com.samsung.lib.s3osamsung.concurrent.ListenableFuture;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TermsAndConditionsActivity extends BaseGLActivity implements View.OnClickListener {

    /**
     * Must be set through newInstance; without it, config is null in onCreate and the getTermsUrl
     * call fails.
     */
    private static final String EXTRA_CONFIG = "mConfig";

    private static final int LOADER_CONFIGURATION = 1;

    private static final String TAG = "TermsAndConditionsActivity";

    private static final String METADATA_TAG = "S3O_METADATA";

    /**
     * Written as tc_version by writeMetaData and required by checkUserAcceptance.
     */
    private static final String TERMS_VERSION = "1.0.0";

    private static final String PREFERENCES = "gl.prefs";
    /**
     * Same file and key that SplashActivity resets to false.
     */
    private static final String PREF_ACCEPTED = PREFERENCES + ".terms";

    private CheckBox mCheckbox1;
    private CheckBox mCheckbox2;
    private CheckBox mCheckBox3;
    private Button mAcceptBtn;
    private TextView mAgreeText1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);
        FontManager.setTypeface(this, "fonts/Roboto-Thin.ttf",R.id.gl_terms_title);
        FontManager.setTypeface(this, "fonts/Roboto-Light.ttf",R.id.gl_terms_description,R.id.gl_terms_checkbox_1,
                R.id.gl_terms_checkbox_2,R.id.gl_terms_checkbox_3,R.id.gl_agree_text_1,R.id.gl_agree_text_2, R.id.gl_agree_text_3,
                R.id.gl_terms_accept);
        mCheckbox1 = (CheckBox) findViewById(R.id.gl_terms_checkbox_1);
        mCheckbox1.setOnClickListener(this);
        mCheckbox2 = (CheckBox) findViewById(R.id.gl_terms_checkbox_2);
        mCheckbox2.setOnClickListener(this);
        mCheckBox3 = (CheckBox) findViewById(R.id.gl_terms_checkbox_3);
        mCheckBox3.setOnClickListener(this);
        mAcceptBtn = (Button) findViewById(R.id.gl_terms_accept);
        mAcceptBtn.setOnClickListener(this);

        String termsAndConditions;
        String privacyPolicy;

        mAgreeText1 = (TextView) findViewById(R.id.gl_agree_text_1);
        GLConfiguration config = getIntent().getParcelableExtra(EXTRA_CONFIG);
        // The URLs are concatenated into anchor tags, and MessageFormat fills the checkbox
        // string's argument placeholders with the terms link as argument 0 and the privacy link as
        // argument 1.
        termsAndConditions = "<a href=\"" + config.getTermsUrl() + "\">" + getString(R.string.gl_terms_tnc) + "</a>";
        privacyPolicy = "<a href=\"" + config.getPrivacyPolicyUrl() + "\">" + getString(R.string.gl_terms_pp) + "</a>";
        String txt = getString(R.string.gl_terms_checkbox_1);
        mAgreeText1.setText(Html.fromHtml(MessageFormat.format(txt, termsAndConditions, privacyPolicy)));
        mAgreeText1.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static Intent newInstance(Context context, GLConfiguration config) {
        Intent intent = new Intent(context, TermsAndConditionsActivity.class);
        // Brings an existing instance of this activity to the front instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(EXTRA_CONFIG, config);
        return intent;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the rule that Accept is enabled only while both required boxes are checked, for
        // example after returning from a tapped link.
        mAcceptBtn.setEnabled(mCheckbox1.isChecked() && mCheckbox2.isChecked());
    }

    @Override
    protected void onConfigurationLoaded(GLConfiguration mConfig) {

    }

    @Override
    protected void onConfigurationError(GLConfigurationLoader loader, Exception exception) {

    }

    @Override
    protected String getScreen() {
        return TAG;
    }

    @Override
    public void onClick(View v) {
        // Called for all three checkboxes and Accept, so every click re-checks the rule. If both
        // required boxes are checked, Accept is enabled and only a click on Accept continues.
        // Otherwise focus goes to box 2 when it is unchecked (even if box 1 is also unchecked),
        // else to box 1. Clicking the optional third box only re-evaluates.
        if (mCheckbox1.isChecked() && mCheckbox2.isChecked()) {
            mAcceptBtn.setEnabled(true);
            if (mAcceptBtn == v) {
                // The flag is stored before the metadata post, so a failed write still leaves it
                // true while the user stays on this screen.
                setAccepted();
                // post metadata only if the user opts in
                if (mCheckBox3.isChecked()) {
                    writeMetaData();
                } else {
                    // finish only schedules the close, so the following startActivity still runs.
                    finish();
                    gotoNextActivity();
                }
            }
        } else if (!mCheckbox2.isChecked()) {
            mAcceptBtn.setEnabled(false);
            mCheckbox2.requestFocus();
        } else {
            mAcceptBtn.setEnabled(false);
            mCheckbox1.requestFocus();
        }
    }

    public static boolean hasAccepted(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        // Returns false when the key has never been written.
        return prefs.getBoolean(PREF_ACCEPTED, false);
    }

    private void setAccepted() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_ACCEPTED, true);
        editor.apply();
    }

    private void gotoNextActivity() {
        Intent intent = new Intent(this, InterestActivity.class);
        startActivity(intent);
    }

    /**
     * Builds a new manager on each call from the configured URL, client id and current auth token.
     */
    private S3OMetadataManager getMetadataManager() {
        String chinchillaUrl = S3O.getConfiguration(this).getChinchillaUrl();
        String clientId = RequestUtil.getChinchillaClientId();
        String token = RequestUtil.getAuthToken();
        return S3OMetadataManager.create(clientId, token, chinchillaUrl);
    }

    private void writeMetaData() {
        Log.d(METADATA_TAG, "writeMetaData()");
        // An anonymous HashMap subclass filled by an instance initializer; all three channels are
        // recorded as subscribed, with no separate choice per channel.
        Map<String, String> metadata = new HashMap<String, String>() {{
            put("tc_version", TERMS_VERSION);
            put("email_opt", "subscribed");
            put("push_opt", "subscribed");
            put("sms_opt", "subscribed");
        }};

        final ListenableFuture<JSONObject> future = getMetadataManager().writeMetadata(metadata);
        // Passing a new Handler delivers the callbacks on the thread that created it, here the UI
        // thread, so finish and the toast run there.
        future.addListener(new ListenableFuture.Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject value) {
                Log.d(METADATA_TAG, "onSuccess");
                finish();
                gotoNextActivity();
            }
            @Override
            public void onFailure(Throwable throwable) {
                Log.d(METADATA_TAG, "onFailure " + throwable.getMessage());
                // On failure the user stays on this screen with the boxes still set and can press
                // Accept again.
                Toast.makeText(TermsAndConditionsActivity.this, R.string.error_failed,
                        Toast.LENGTH_LONG).show();
            }
        }, new Handler());
    }

    private void fetchMetaData() {
        Log.d(METADATA_TAG, "fetchMetaData()");

        // On success it logs the fetched JSON and then runs checkUserAcceptance; failures are only
        // logged.
        final ListenableFuture<JSONObject> future = getMetadataManager().fetchMetadata(true);
        future.addListener(new ListenableFuture.Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject value) {
                Log.d(METADATA_TAG, value.toString());
                checkUserAcceptance();
            }
            @Override
            public void onFailure(Throwable throwable) {
                Log.d(METADATA_TAG, "onFailure " + throwable.getMessage());
            }
        }, new Handler());
    }

    private void checkUserAcceptance() {
        Log.d(METADATA_TAG, "checkUserAcceptance()");

        // The check passes when tc_version contains TERMS_VERSION and each opt key's latest value
        // is subscribed.
        S3OMetadataManager.MetadataCheck check = new S3OMetadataManager.MetadataCheckBuilder()
                .checkContainsValue("tc_version", TERMS_VERSION)
                .checkLatestValue("email_opt", "subscribed")
                .checkLatestValue("push_opt", "subscribed")
                .checkLatestValue("sms_opt", "subscribed")
                .build();

        final ListenableFuture<Bundle> future = getMetadataManager().checkMetadata(check);
        future.addListener(new ListenableFuture.Listener<Bundle>() {
            @Override
            public void onSuccess(Bundle value) {
                // The result Bundle is read as booleans keyed by the opt names and is only logged.
                Log.d(METADATA_TAG, "email_opt: " + value.getBoolean("email_opt")
                        + " | push_opt: " + value.getBoolean("push_opt")
                        + " | sms_opt: " + value.getBoolean("sms_opt"));
            }
            @Override
            public void onFailure(Throwable throwable) {
                Log.d(METADATA_TAG, "onFailure " + throwable.getMessage());
            }
        }, new Handler());
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not close this screen; the user must accept to move
        // on.
        Toast.makeText(this, R.string.gl_terms_description, Toast.LENGTH_LONG).show();
    }

}
