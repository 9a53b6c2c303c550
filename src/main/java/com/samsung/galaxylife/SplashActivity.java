/*
 * Shows a four-page onboarding pager in which each page change swaps the headline and body text,
 * and the last page replaces the info panel with sign-in and later buttons. onCreate looks up the
 * views, turns notification preferences on, sends a screen view, builds the pager, then starts the
 * configuration loader. When the base class reports the configuration, or an error, the activity
 * leaves for the farewell screen with the profile's first name or a guest greeting. Both buttons
 * first clear the terms-accepted flag that TermsAndConditionsActivity keeps in the same
 * preferences file. A Handler-posted runnable can advance pages every two seconds until the pager
 * is touched or index 3 is reached.
 */
package com.samsung.galaxylife;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.config.GLConfigurationHolder;
import com.samsung.galaxylife.fm.util.Appboy.AppboyUtil;
import com.samsung.galaxylife.fm.util.FontManager;
import com.samsung.galaxylife.fm.util.PrefUtils;
import com.samsung.galaxylife.fm.util.UtilsPreferences;
import com.samsung.galaxylife.loaders.GLConfigurationLoader;
import com.samsung.galaxylife.services.UpdateAppboyService;
import com.samsung.galaxylife.util.LocalyticsUtil;
import com.samsung.galaxylife.util.PermissionUtil;
import com.samsung.lib.s3o.S3OAccountManager;
import com.viewpagerindicator.CirclePageIndicator;

public class SplashActivity extends BaseGLActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, View.OnTouchListener {

    private final static String TAG = "SplashActivity";

    /**
     * Same file name and key that TermsAndConditionsActivity writes, so storing false here makes
     * TermsAndConditionsActivity.hasAccepted return false.
     */
    private static final String PREFERENCES = "gl.prefs";
    private static final String PREF_ACCEPTED = PREFERENCES + ".terms";

    /**
     * Milliseconds between automatic page advances, and also the wait before the first advance.
     */
    private static final long ANIM_VIEWPAGER_DELAY = 2000;

    private static final int LOADER_CONFIG = 1;

    /**
     * animateViewPager reposts itself on handler; both stay null until slidePage runs, which is
     * why onPause checks handler for null.
     */
    private Runnable animateViewPager;
    private Handler handler;
    private ViewPager pager;

    private LinearLayout mOnboardingInfoLayout;
    private TextView mSmallTextView;
    private TextView mBigTextView;
    private LinearLayout mSignInLayout;
    private ProgressBar mProgressBar;

    /**
     * One-based page number set in onPageSelected as position + 1; values 1 to 3 show the info
     * panel and 4 shows the sign-in panel.
     */
    private int mPage = 1;
    /**
     * Becomes true on the first touch of the pager or when auto-sliding reaches index 3; once
     * true, the slide runnable stops reposting itself.
     */
    private boolean pagerMoved = false;

    private S3OAccountManager mAccountManager;
    /**
     * On success it marks the user as logged in, forces a configuration refresh, records a fresh
     * user with two analytics helpers, then opens home; onError does nothing, so the user stays on
     * this screen.
     */
    private final BaseAccountCallback<Bundle> mCallback = new BaseAccountCallback<Bundle>() {
        @Override
        public void onResult(Bundle result) {
            final SplashActivity activity = SplashActivity.this;
            PrefUtils.setPrefOpsLoggedIn(activity, true);
            GLConfigurationHolder.getInstance(activity).forceRefresh(activity);
            AppboyUtil.trackS3OSamsungFreshUser(activity);
            LocalyticsUtil.trackS3OSamsungFreshUser(activity);
            gotoHomeActivity();

        }

        @Override public void onError(Exception e) { /* noop */ }
    };

    public static Intent newInstance(Context context) {
        return new Intent(context, SplashActivity.class);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        hideErrorDialog();
        // The launch is tracked only when the required permissions are available.
        if (PermissionUtil.isRequiredPermissionAvailable(this)) {
            LocalyticsUtil.trackAppLaunch("Direct");
        }
        // The progress bar must be found before setupViewPager hides it, and setupApp must run
        // before setupViewPager because the page listener registered there writes to views that
        // setupApp looks up.
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mAccountManager = S3OAccountManager.get(this);
        setupApp();
        setupAnalytics();
        setupViewPager();
        // The loader's result ends this activity through gotoFarewellActivity, whether it loads or
        // fails.
        initConfigurationLoader(LOADER_CONFIG);
    }

    @Override protected void onPause() {
        super.onPause();
        if(handler != null) {
            // Stops the self-posting slide runnable while the activity is paused.
            handler.removeCallbacks(animateViewPager);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onConfigurationLoaded(GLConfiguration config) {
        Intent intent = UpdateAppboyService.newInstance(this, config);
        startService(intent);
        LocalyticsUtil.updateFromConfig(config);
        // The guest string is the default and is replaced only for a non-anonymous account; for
        // example, an anonymous account greets with the guest string even when a profile exists.
        String name = getResources().getString(R.string.farewell_guest);
        if (!config.getAccount().anonymous) {
            name = config.getProfile().getFirstName();
        }
        gotoFarewellActivity(name);
    }

    @Override
    protected void onConfigurationError(GLConfigurationLoader loader, Exception exception) {
        gotoFarewellActivity(getResources().getString(R.string.farewell_guest));
    }

    @Override protected String getScreen() {
        return TAG;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch(id) {
            case R.id.sign_in:
                // Both buttons clear the accepted flag before leaving; after sign-in, navigation
                // happens only once mCallback.onResult runs.
                resetTermnCondition();
                mAccountManager.addLoginAccount(this, mCallback, null);
                break;
            case R.id.later:
                resetTermnCondition();
                gotoHomeActivity();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Worked example: position 3 gives mPage 4, so updateOnboardingLayout shows the sign-in
        // panel; since the adapter has four pages, position 3 takes the default branch and reuses
        // the third texts.
        mPage = position + 1;
        int headlineRes = 0;
        int subTextRes = 0;
        switch(position)
        {
            case 0:
                headlineRes = R.string.headline_1 ;
                subTextRes = R.string.main_1;
                break;
            case 1:
                headlineRes = R.string.headline_2 ;
                subTextRes = R.string.main_2;
                break;
            case 2:
                headlineRes = R.string.headline_3 ;
                subTextRes = R.string.main_3;
                break;
            default:
                headlineRes = R.string.headline_3 ;
                subTextRes = R.string.main_3;
                break;
        }
        updateOnboardingLayout(mPage);
        mSmallTextView.setText(subTextRes);
        mBigTextView.setText(headlineRes);
        // Tracks the one-based page number, not the pager index.
        LocalyticsUtil.trackSplashSignIn(mPage);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void gotoHomeActivity() {
        startActivity(NewHomeActivity.newIntent(this));
        // Finishing removes the splash from the back stack, so back from home does not return
        // here.
        finish();
    }

    private void gotoFarewellActivity(String name) {
        Intent intent = FarewellActivity.newIntent(this, name);
        startActivity(intent);
        finish();
    }

    /**
     * Takes the one-based mPage, so only the fourth page (index 3) reaches the else branch and
     * swaps the info panel for sign-in.
     */
    private void updateOnboardingLayout(int position) {
        if(position< 4)
        {
            mOnboardingInfoLayout.setVisibility(View.VISIBLE);
            mSignInLayout.setVisibility(View.GONE);
        }
        else
        {
            mOnboardingInfoLayout.setVisibility(View.GONE);
            mSignInLayout.setVisibility(View.VISIBLE);
        }
    }

    @SuppressWarnings("unused")
    private void autoSlide()
    {
        // This local Handler posts slidePage once after the delay, and slidePage waits another
        // delay, so the first advance comes about 4000 ms after this call.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            public void run() {
                slidePage();
            }
        }, ANIM_VIEWPAGER_DELAY);
    }

    /**
     * Replaces the handler and animateViewPager fields so onPause can cancel the latest runnable.
     * Trace from index 0: run 1 moves to 1, run 2 moves to 2, run 3 moves to 3 and sets
     * pagerMoved, run 4 sees the flag and stops without reposting.
     */
    private void slidePage()
    {
        handler = new Handler();
        animateViewPager = new Runnable() {
            public void run() {
                if (!pagerMoved) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                    handler.postDelayed(animateViewPager,
                            ANIM_VIEWPAGER_DELAY);
                }

                // Checked after advancing, so the run that reaches index 3 has already reposted
                // once; that next run is the one that stops.
                if (pager.getCurrentItem() == 3) {
                    pagerMoved = true;
                }
            }
        };
        handler.postDelayed(animateViewPager, ANIM_VIEWPAGER_DELAY);
    }
    private void setupViewPager() {
        mProgressBar.setVisibility(View.GONE);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new SplashPagerAdapter());
        pager.setOnTouchListener(this);
        CirclePageIndicator circlePageIndicator =
                (CirclePageIndicator)findViewById(R.id.indicator);
        // The page-change listener is set on the indicator, which is bound to the pager on the
        // previous line, so onPageSelected gets its events through the indicator.
        circlePageIndicator.setViewPager(pager);
        circlePageIndicator.setOnPageChangeListener(this);
    }

    private void setupApp() {
        // enable notification by default
        UtilsPreferences.setReceiveNotification(this, true, "push_notifications");
        UtilsPreferences.setReceiveNotification(this, true, "nearby_notifications");

        mSignInLayout = (LinearLayout) findViewById(R.id.ll_sign_in);
        // Starting state matches page 1: info panel shown, sign-in panel hidden, first headline
        // and body text.
        mSignInLayout.setVisibility(View.GONE);
        mOnboardingInfoLayout = (LinearLayout) findViewById(R.id.ll_onboarding_info);
        mOnboardingInfoLayout.setVisibility(View.VISIBLE);
        TextView later = (TextView) findViewById(R.id.later);
        TextView signin = (TextView) findViewById(R.id.sign_in);
        later.setOnClickListener(this);
        later.setVisibility(View.VISIBLE);
        signin.setOnClickListener(this);
        signin.setVisibility(View.VISIBLE);
        mSmallTextView = (TextView) findViewById(R.id.small_text);
        mSmallTextView.setText(getResources().getString(R.string.main_1));
        mSmallTextView.setVisibility(View.VISIBLE);
        mBigTextView = (TextView) findViewById(R.id.big_text);
        mBigTextView.setText(getResources().getString(R.string.headline_1));
        mBigTextView.setVisibility(View.VISIBLE);
        FontManager.setTypeface(this, "fonts/Roboto-Light.ttf", R.id.small_text, R.id.big_text, R.id.small_text_2, R.id.big_text_2, R.id.later, R.id.sign_in);
    }


    private void setupAnalytics() {
        // Get tracker.
        MainApplication application = (MainApplication)getApplication();
        // The tracker comes from the application object, and the screen view is sent under TAG.
        Tracker t = application.getAppTracker();
        // Set screen name.
        t.setScreenName(TAG);
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Serves four pages inflated from one layout that differ only in background drawable.
     */
    private class SplashPagerAdapter extends PagerAdapter {
        private final LayoutInflater mLayoutInflater;

        public SplashPagerAdapter() {
            mLayoutInflater = getLayoutInflater();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent and added to the container by hand; the returned view
            // itself is the key object that isViewFromObject compares against.
            ViewGroup view = (ViewGroup) mLayoutInflater.inflate(R.layout.onboarding, null);
            view.setBackgroundResource(backgroundResId(position));
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Fixed at four pages, which the thresholds in updateOnboardingLayout (4) and
            // slidePage (index 3) rely on.
            return 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * Index 3, and any larger index, falls through to the fourth background.
         */
        private int backgroundResId(int index) {
            switch (index) {
                case 0:
                    return R.drawable.onboard_bg1;
                case 1:
                    return R.drawable.onboard_bg2;
                case 2:
                    return R.drawable.onboard_bg3;
                default:
                    return R.drawable.onboard_bg4;
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!pagerMoved) {
            pagerMoved = true;
        }
        // Returning false leaves the touch unconsumed so the pager still handles the swipe; the
        // only effect is to stop auto-sliding.
        return false;
    }

    private void resetTermnCondition() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_ACCEPTED, false);
        // apply writes the change to disk asynchronously, while the in-memory value is updated at
        // once for later reads.
        editor.apply();
    }

}
