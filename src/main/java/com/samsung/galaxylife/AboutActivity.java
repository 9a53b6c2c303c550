/*
 * Shows an about screen built from a GLConfiguration passed as a parcelable extra. The summary and
 * contact texts are filled in on create. Taps on the FAQ, terms, privacy and contact views are
 * each tracked with LocalyticsUtil, then either open the configured URL in a viewer or start a
 * mailto compose. newIntent is the way in, because onCreate reads the configuration only from that
 * extra.
 */
package com.samsung.galaxylife;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.fm.util.FontManager;
import com.samsung.galaxylife.util.ActionBarUtil;
import com.samsung.galaxylife.util.LocalyticsUtil;

/**
 * "About us" screen: the configuration's about text, with links to its FAQ, terms and privacy
 * pages and its contact address.
 */
public class AboutActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Key under which newIntent stores the configuration and onCreate reads it back; both sides
     * must use the same value.
     */
    private static final String EXTRA_CONFIG = "config";

    private GLConfiguration mConfig;

    public static Intent newIntent(Context context, GLConfiguration config) {
        Intent intent = new Intent(context, AboutActivity.class);
        intent.putExtra(EXTRA_CONFIG, config);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Precondition: the activity is started through newIntent, since the setText calls below
        // dereference this value.
        mConfig = getIntent().getParcelableExtra(EXTRA_CONFIG);

        new ActionBarUtil.ActionBarBuilder(this)
                .setTitle(R.string.aboutus)
                .setArrow(R.drawable.btn_back)
                .setBackground(R.color.header_bg)
                .build();

        FontManager.setTypeface(this, "fonts/Roboto-Light.ttf", R.id.aboutTextView,
                R.id.faqTextView, R.id.termsTextView, R.id.privacyTextView, R.id.contactTextView);

        ((TextView) findViewById(R.id.aboutTextView)).setText(mConfig.getSummaryText());
        ((TextView) findViewById(R.id.contactTextView)).setText(mConfig.getContactUs());

        // All four views route to the same onClick, which tells them apart by view id.
        findViewById(R.id.faqTextView).setOnClickListener(this);
        findViewById(R.id.termsTextView).setOnClickListener(this);
        findViewById(R.id.privacyTextView).setOnClickListener(this);
        findViewById(R.id.contactTextView).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.faqTextView:
                LocalyticsUtil.trackAboutUsFaq();
                openLink(mConfig.getFaqUrl());
                break;
            case R.id.termsTextView:
                LocalyticsUtil.trackAboutUsTerms();
                openLink(mConfig.getTermsUrl());
                break;
            case R.id.privacyTextView:
                LocalyticsUtil.trackAboutUsPrivacyPolicy();
                openLink(mConfig.getPrivacyPolicyUrl());
                break;
            case R.id.contactTextView:
                LocalyticsUtil.trackAboutUsEmail();
                // The contact text doubles as the mail recipient, so the same string both appears
                // on screen and forms the mailto URI.
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mConfig.getContactUs())));
                break;
        }
    }

    /**
     * Hands the URL to whichever activity handles ACTION_VIEW for it; the string is parsed exactly
     * as the configuration gives it.
     */
    private void openLink(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
