/*
 * Displays a title and an optional HTML description passed in as intent extras, with an OK view
 * that closes the screen. Time on screen is measured from onStart to onPause. In onPause, the id
 * and type extras and the start timestamp go to an analytics helper if the required permissions
 * are granted. The configuration callbacks from the base class are left empty.
 */
package com.samsung.galaxylife;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.fm.util.FontManager;
import com.samsung.galaxylife.loaders.GLConfigurationLoader;
import com.samsung.galaxylife.util.LocalyticsUtil;
import com.samsung.galaxylife.util.PermissionUtil;

public class TermsActivity extends BaseGLActivity {

    private static final String TAG = "TermsActivity";

    private static final String EXTRA_ID          = "id";
    private static final String EXTRA_TITLE       = "title";
    private static final String EXTRA_DESCRIPTION = "description";
    private static final String EXTRA_TYPE       = "type";
    /**
     * Reset on each onStart and read in onPause, so every visible period is timed from its own
     * start.
     */
    private long mStartTs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String description = getIntent().getStringExtra(EXTRA_DESCRIPTION);
        FontManager.setTypeface(this, "fonts/Roboto-Bold.ttf", R.id.titleTextView);
        FontManager.setTypeface(this, "fonts/Roboto-Light.ttf", R.id.termsTextView, R.id.descriptionTextView,R.id.okTextView);

        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setText(title);
        // A null or empty description leaves the description view as laid out; otherwise the text
        // is parsed as HTML and its links become clickable.
        if (!TextUtils.isEmpty(description)) {
            TextView descriptionTextView = (TextView)findViewById(R.id.descriptionTextView);
            descriptionTextView.setText(Html.fromHtml(description));
            descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        TextView okTextView = (TextView) findViewById(R.id.okTextView);
        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Packs the values under the extra keys above; if the id extra is missing, onPause reads -1 as
     * the default.
     */
    public static Intent newInstance(Context context, long id, String title, String description, String type) {
        Intent intent = new Intent(context, TermsActivity.class);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_DESCRIPTION, description);
        intent.putExtra(EXTRA_TYPE, type);
        return intent;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mStartTs = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        if (PermissionUtil.isRequiredPermissionAvailable(this)) {
            // Tracking runs before super.onPause, using the timestamp from the latest onStart.
            LocalyticsUtil.trackPrivilegeTerms(getIntent().getLongExtra(EXTRA_ID, -1), getIntent().getStringExtra(EXTRA_TYPE), mStartTs);
        }
        super.onPause();
    }

    @Override
    protected void onConfigurationLoaded(GLConfiguration config) {
    }

    @Override
    protected void onConfigurationError(GLConfigurationLoader loader, Exception exception) {

    }

    @Override
    protected String getScreen() {
        return TAG;
    }
}
