/*
 * Shows one article screen: it first loads the app configuration, then takes the article from the
 * launching intent or loads it by id, and fills the hero image, title, HTML body, recommended apps
 * and deals, an optional YouTube video and share buttons. The config load gates everything,
 * because both setup paths run only from its success callback and sharing needs mConfig. mStartTs
 * marks when viewing began and is reported on pause as the article's viewing time.
 */
package com.samsung.galaxylife;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.samsung.galaxylife.api.NullListener;
import com.samsung.galaxylife.api.shares.SharesRequest;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.fm.util.FontManager;
import com.samsung.galaxylife.fm.util.UtilsActions;
import com.samsung.galaxylife.fm.util.UtilsNetwork;
import com.samsung.galaxylife.fm.youtube.YouTubeFailureRecoveryActivity;
import com.samsung.galaxylife.loaders.ArticleLoader;
import com.samsung.galaxylife.loaders.GLConfigurationLoader;
import com.samsung.galaxylife.loaders.RequestLoader;
import com.samsung.galaxylife.models.Article;
import com.samsung.galaxylife.models.Deal;
import com.samsung.galaxylife.models.RecommendedApp;
import com.samsung.galaxylife.util.ActionBarUtil;
import com.samsung.galaxylife.util.LocalyticsUtil;
import com.samsung.galaxylife.util.RequestUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class FeatureActivity extends YouTubeFailureRecoveryActivity {

    private static final String TAG = "FeatureActivity";

    /**
     * Intent extra keys; each newIntent overload sets exactly one of them, and the config callback
     * checks EXTRA_ARTICLE first.
     */
    private static final String EXTRA_ARTICLE_ID = "id";
    private static final String EXTRA_ARTICLE = "article";

    /**
     * Distinct loader ids keep the config and article loaders apart in the LoaderManager;
     * initLoader with an existing id reuses that loader instead of starting a new one.
     */
    private static final int CONFIG_LOADER = 1;
    private static final int ARTICLE_LOADER = 2;

    private GLConfiguration mConfig;
    private Article mArticle;

    private String mVideoId;
    private YouTubePlayerView mYoutubeView;
    /**
     * Stays -1 until onCreate sets it, and is reset in onStart so each visible stretch is timed
     * from its latest start.
     */
    private long mStartTs = -1;

    /**
     * Carries only the id, so the article is fetched over the network once the configuration has
     * loaded.
     */
    public static Intent newIntent(Context context, String articleId) {
        Intent intent = new Intent(context, FeatureActivity.class);
        intent.putExtra(EXTRA_ARTICLE_ID, articleId);
        return intent;
    }

    /**
     * Passes the whole article as a parcelable extra, which skips the article loader entirely.
     */
    public static Intent newIntent(Context context, Article article) {
        Intent intent = new Intent(context, FeatureActivity.class);
        intent.putExtra(EXTRA_ARTICLE, article);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feature);
        new ActionBarUtil.ActionBarBuilder(this).setBackground(R.drawable.background_actionbar).build();

        mStartTs = System.currentTimeMillis();
        // Screen content waits for this load; nothing else is set up until the config callback
        // succeeds.
        getLoaderManager().initLoader(CONFIG_LOADER, null, mConfigCallbacks);
    }

    /**
     * Only reached from the config success callback, so mConfig is already set when
     * ArticleLoaderCallbacks builds the ArticleLoader.
     */
    private void setup(String id) {
        Bundle extras = ArticleLoader.createArguments(id);
        getLoaderManager().initLoader(ARTICLE_LOADER, extras, new ArticleLoaderCallbacks());
    }

    /**
     * Fills every section from the loaded article; mArticle is set first because the helper
     * methods and onPause read it.
     */
    private void setup(Article article) {
        mArticle = article;

        // Hero
        buildPicasso(mArticle.getHeroPath()).into((ImageView)findViewById(R.id.hero), null);

        // Title
        TextView title = (TextView)findViewById(R.id.title);
        title.setText(mArticle.getTitleText());

        // Main Text
        TextView main = (TextView)findViewById(R.id.main_text);
        // LinkMovementMethod plus Html.fromHtml makes links inside the HTML body tappable.
        main.setMovementMethod(LinkMovementMethod.getInstance());
        main.setText(Html.fromHtml(mArticle.getFullText()));

        FontManager.setTypeface(this, "fonts/Roboto-Light.ttf", R.id.title, R.id.title2, R.id.title3, R.id.main_text);

        setupRecommendedApps();
        setupRecommendedDeals();
        setupYouTube();

        setupSharing(R.id.sns_facebook, "facebook");
        setupSharing(R.id.sns_twitter, "twitter");
        setupSharing(R.id.sns_instagram, "instagram");
    }

    private void setupYouTube() {
        // The fullscreen flag is applied whether or not the article has a video.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        mVideoId = UtilsNetwork.getYoutubeVideoId(mArticle.getVideo());
        // TextUtils.isEmpty treats null and "" alike, so an article without a usable video leaves
        // the player hidden and mYoutubeView null.
        if (!TextUtils.isEmpty(mVideoId)) {
            mYoutubeView = (YouTubePlayerView)findViewById(R.id.youtube_view);
            String key = getString(R.string.google_developer_key);
            // The activity is the initialization listener; onInitializationSuccess then cues
            // mVideoId.
            mYoutubeView.initialize(key, this);
            mYoutubeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The same provider string goes to tracking, the share request and the share activity.
     */
    private void setupSharing(int resId, final String provider) {
        View view = findViewById(resId);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareOn(provider);
            }
        });
    }

    private void shareOn(String provider) {
        // SharesRequest is built from mConfig, so no tracking, request or share happens without
        // it.
        if (mConfig != null) {
            LocalyticsUtil.trackShare(mArticle, provider);
            RequestUtil.getRequestQueue(this)
                    .add(new SharesRequest(mConfig, mArticle.getId(), "article", provider, new NullListener<>(), null));
            UtilsActions.startShareActivity(this, mArticle, provider, "#galaxylife");
        }
    }

    private void setupRecommendedApps() {
        // The container is made visible only when there is at least one recommended app.
        if (!mArticle.getRecommendedApps().isEmpty()) {
            findViewById(R.id.recommended_apps_container).setVisibility(View.VISIBLE);
            LinearLayout recContainer = (LinearLayout)findViewById(R.id.recommended_apps_container);
            addRelatedAppsToContainer(recContainer, mArticle.getRecommendedApps());
        }
    }

    private void setupRecommendedDeals() {
        if (!mArticle.getRecommendedDeals().isEmpty()) {
            findViewById(R.id.recommended_privileges_container).setVisibility(View.VISIBLE);
            LinearLayout recContainer = (LinearLayout)findViewById(R.id.recommended_privileges_container);
            addRelatedDealsToContainer(recContainer, mArticle.getRecommendedDeals());
        }
    }

    /**
     * Appends one row per item in list order; an empty list adds nothing.
     */
    public void addRelatedAppsToContainer(LinearLayout mainContainer, List<RecommendedApp> mApps) {
        for (RecommendedApp app : mApps) {
            setupRelatedApp(mainContainer, app);
        }
    }

    public void addRelatedDealsToContainer(LinearLayout mainContainer, List<Deal> mDeals) {
        for (Deal deal : mDeals) {
            setupRelatedDeal(mainContainer, deal);
        }
    }

    private void setupRelatedApp(LinearLayout parent, final RecommendedApp app) {
        // setupRelated returns the inflated row so the button can be labelled and wired here.
        View view = setupRelated(parent, app.getAppName(), app.getIconPath(), app.getShortText());
        TextView button = (TextView)view.findViewById(R.id.recommended_row_button);
        button.setText(R.string.download);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAppButtonClick(app);
            }
        });
    }

    private void setupRelatedDeal(LinearLayout parent, final Deal deal) {
        // The deal's merchant supplies the row icon, so getMerchant() must return a non-null
        // value.
        View view = setupRelated(parent, deal.getTitleText(), deal.getMerchant().getLogoPath(), deal.getShortText());
        TextView button = (TextView)view.findViewById(R.id.recommended_row_button);
        button.setText(R.string.recommended_privilege_find_out);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDealButtonClick(deal);
            }
        });
    }

    private View setupRelated(LinearLayout parent, String title, String icon, String shortText) {
        // Inflated with attachToRoot false so the parent's layout params apply, then added
        // explicitly below.
        View view = getLayoutInflater().inflate(R.layout.recommended_row, parent, false);

        FontManager.setTypeface(view, "fonts/Roboto-Medium.ttf", R.id.title);
        FontManager.setTypeface(view, "fonts/Roboto-Light.ttf", R.id.description);

        TextView titleView = (TextView)view.findViewById(R.id.title);
        titleView.setText(title);

        ImageView iconView = (ImageView)view.findViewById(R.id.icon);
        buildPicasso(icon).into(iconView, null);

        TextView descriptionView = (TextView)view.findViewById(R.id.description);
        descriptionView.setText(shortText);

        parent.addView(view);

        return view;
    }

    private void onAppButtonClick(RecommendedApp app) {
        // Records the download before handing off to the app store.
        LocalyticsUtil.trackAppDownload(app.getId(), mArticle.getId());
        UtilsActions.installSource(this, app.getAppStore(), app.getAppTarget());
    }

    private void onDealButtonClick(Deal deal) {
        // DealActivity takes the id as a string, so a deal id of 42 is passed as "42".
        Intent intent = DealActivity.newIntent(this, String.valueOf(deal.getId()));
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restarts timing when the screen returns from the background.
        mStartTs = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        // mArticle is null until the article has loaded, so nothing is tracked for a screen that
        // never filled.
        if (mArticle != null) {
            LocalyticsUtil.trackInsightViewed(mArticle, mStartTs);
        }
        if (mYoutubeView != null) {
            // mYoutubeView is only set when the article had a video id.
            mYoutubeView.invalidate();
        }
        super.onPause();
    }

    private RequestCreator buildPicasso(String path) {
        return Picasso.with(this).load(path);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // When wasRestored is true the player brings back its own state, so cueing again would
        // reset it; cueVideo loads the video without starting playback.
        if (!wasRestored) {
            player.cueVideo(mVideoId);
        }
    }

    @Override
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        // Returns the same view that setupYouTube initializes.
        return (YouTubePlayerView)findViewById(R.id.youtube_view);
    }

    /**
     * Handles the article load started by setup(String).
     */
    private class ArticleLoaderCallbacks extends RequestLoader.Callbacks<Article> {
        @Override
        public RequestLoader<Article> onCreateLoader(int id, Bundle args) {
            // args come from ArticleLoader.createArguments with the article id.
            return new ArticleLoader(FeatureActivity.this, mConfig, args);
        }

        @Override
        public void onLoadSuccess(RequestLoader<Article> loader, Article insight) {
            // A successful load fills the screen exactly as an article passed in the intent would.
            setup(insight);
        }

        @Override
        public void onLoadError(RequestLoader<Article> loader, Exception e) {
            // On failure the screen stays empty apart from the action bar.
            Log.e(TAG, "Failed to load article");
        }
    }

    /**
     * Held as a field so the same callbacks object is passed to initLoader on every create.
     */
    private final GLConfigurationLoader.Callbacks mConfigCallbacks = new GLConfigurationLoader.Callbacks() {
        @Override
        public GLConfigurationLoader onCreateLoader(int id, Bundle args) {
            return new GLConfigurationLoader(FeatureActivity.this);
        }

        @Override
        public void onLoadSuccess(GLConfigurationLoader loader, GLConfiguration config) {
            mConfig = config;

            // Setup now that we have config info and intent parameters
            Intent intent = getIntent();
            // An article extra wins over an id extra; with neither extra the screen is never
            // filled.
            if (intent.hasExtra(EXTRA_ARTICLE)) {
                setup((Article)intent.getParcelableExtra(EXTRA_ARTICLE));
            } else if (intent.hasExtra(EXTRA_ARTICLE_ID)) {
                setup(intent.getStringExtra(EXTRA_ARTICLE_ID)); // Id
            }
        }

        @Override
        public void onLoadError(GLConfigurationLoader loader, Exception e) {
            // Without a configuration, neither setup path runs and sharing stays disabled.
            Log.w(TAG, "Error loading configuration", e);
        }
    };

}
