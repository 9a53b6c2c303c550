/*
 * Shows a list of articles that switches between the latest feed and the user's saved (liked)
 * articles, and sends like requests for items. Once onConfigurationLoaded receives the
 * configuration, it starts the articles loader on the latest path. After that, the top-bar labels
 * or the communicator interface call sendItemPositionToFragment, which picks an endpoint and
 * restarts that loader. The loader callbacks clear the adapter when a load begins. When it ends
 * they refill the adapter and show or hide the empty-saved message. mConfig and mCurrentEndpoint
 * are shared by these paths, and mLikedFlag lets only one like request run at a time.
 */
package com.samsung.galaxylife.fragments;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.samsung.galaxylife.BaseGLFragment;
import com.samsung.galaxylife.NewHomeActivity;
import com.samsung.galaxylife.R;
import com.samsung.galaxylife.api.ResourceList;
import com.samsung.galaxylife.api.likes.LikesRequest;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.fm.Adapters.ArticlesItemsAdapter;
import com.samsung.galaxylife.fm.interfaces.FragmentCommunicator;
import com.samsung.galaxylife.fm.util.FontManager;
import com.samsung.galaxylife.loaders.RequestLoader;
import com.samsung.galaxylife.loaders.ResourceListLoader;
import com.samsung.galaxylife.models.Article;
import com.samsung.galaxylife.util.LocalyticsUtil;
import com.samsung.galaxylife.util.RequestUtil;

import java.util.List;

import org.json.JSONObject;

/**
 * Fragment containing the articles list, and a switcher between latest and
 * saved articles.
 */
public class ArticlesFragment extends BaseGLFragment implements AbsListView.OnScrollListener,
        FragmentCommunicator, Response.ErrorListener, Response.Listener<JSONObject> {

    protected static final String TAG = "ArticlesFragment";
    private static final int LOADER_CONFIG = 1;
    private static final int LOADER_ARTICLES = 2;
    private static final String PATH_LIKED = "/api/articles/liked";
    private static final String PATH_LATEST = "/api/articles";

    /**
     * Key under which mShowingProgress is kept across instance-state saves. onSaveInstanceState
     * writes it and onActivityCreated reads it back.
     */
    private static final String STATE_SHOWING_PROGRESS = "mShowingEmpty";

    private ArticlesLoaderCallbacks mLoaderCallbacks;

    /**
     * Flag to record if we are currently processing a like.
     */
    private boolean mLikedFlag = false;

    /**
     * Whether progress is showing; showProgress and hideProgress use it so each only acts on a
     * real state change.
     */
    private boolean mShowingProgress = false;

    /**
     * Endpoint the articles loader uses on restart. It starts at the latest path and changes only
     * in sendItemPositionToFragment.
     */
    private String mCurrentEndpoint = PATH_LATEST;

    /**
     * Null until onConfigurationLoaded runs. loadArticles and onLike pass it on unchanged, so they
     * should only run after that.
     */
    private GLConfiguration mConfig;
    private ListView mListView;
    private ArticlesItemsAdapter mArticlesItemsAdapter;

    private View mEmptySavedView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLoaderCallbacks = new ArticlesLoaderCallbacks();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            mShowingProgress = savedInstanceState.getBoolean(STATE_SHOWING_PROGRESS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only while the saved list is showing, whatever the request or result code. The
        // latest list is left as it is.
        if (mCurrentEndpoint.equals(PATH_LIKED)) {
            loadArticles();
        }
    }

    private void showProgress() {
        if (!mShowingProgress) {
            // TODO show progress
            mShowingProgress = true;
        }
    }

    private void hideProgress() {
        if (mShowingProgress) {
            // TODO hide progress
            mShowingProgress = false;
        }
    }

    private void showEmptySaved() {
        mEmptySavedView.setVisibility(View.VISIBLE);
    }

    private void hideEmptySaved() {
        mEmptySavedView.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_SHOWING_PROGRESS, mShowingProgress);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.activity_home_features, container, false);
        view.findViewById(R.id.home_screen_list_layout).setBackground(null);
        view.findViewById(R.id.topbar_articles).setVisibility(View.VISIBLE);
        view.findViewById(R.id.topbar_deals_shrinked).setVisibility(View.GONE);
        view.findViewById(R.id.header_viewpager_expanded).setVisibility(View.GONE);
        view.findViewById(R.id.header_viewpager).setVisibility(View.GONE);
        view.findViewById(R.id.listView_state).setVisibility(View.GONE);


        FontManager.setTypeface(view, "fonts/Roboto-Light.ttf",
                R.id.txtSaveForLater,
                R.id.txtNothingSavedhere
        );
        mListView = (ListView) view.findViewById(R.id.listview);


        setupTopBar(view);

        mArticlesItemsAdapter = new ArticlesItemsAdapter(this, null);
        mListView.setAdapter(mArticlesItemsAdapter);
        mListView.setOnScrollListener(this);

        mEmptySavedView = (View) view.findViewById(R.id.emptySavedView);
        TextView emptyText = (TextView) view.findViewById(R.id.emptySavedText);
        emptyText.setText(R.string.nothing_saved_features);

        // No articles loader is started here; the first one starts in onConfigurationLoaded.
        initConfigurationLoader(LOADER_CONFIG);

        return view;
    }

    private TextView mArticlesLatestTextView;
    private TextView mArticlesSavedTextView;

    private void setupTopBar(View view) {

        mArticlesLatestTextView = (TextView) view.findViewById(R.id.txt_articles_latest);
        mArticlesSavedTextView = (TextView) view.findViewById(R.id.txt_articles_saved);


        mArticlesLatestTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The highlighted label follows the chosen list: white for the active one and gray
                // for the other.
                mArticlesLatestTextView.setTextColor(getResources().
                        getColor(R.color.White));
                mArticlesSavedTextView.setTextColor(getResources().
                        getColor(R.color.Gray));
                // Goes through the same public method the communicator interface exposes, so the
                // endpoint change and reload happen in one place.
                sendItemPositionToFragment(0);
            }
        });


        mArticlesSavedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mArticlesLatestTextView.setTextColor(getResources().
                        getColor(R.color.Gray));
                mArticlesSavedTextView.setTextColor(getResources().
                        getColor(R.color.White));

                sendItemPositionToFragment(1);
            }
        });




    }

    private void setupPadding(LayoutInflater inflater) {
        final View headerPadding = inflater.inflate(R.layout.header_viewpager, null);
        headerPadding.setVisibility(View.GONE);
        mListView.addHeaderView(headerPadding);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * The host must be a NewHomeActivity, because the cast below throws ClassCastException
     * otherwise. The host then keeps this fragment as its articles communicator.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((NewHomeActivity) activity).articlesFragmentCommunicator = this;
    }

    @Override
    public void sendItemPositionToFragment(int position) {
        // Position 0 selects the latest list and any other value selects saved articles, so 1, 2
        // or -1 all load the liked endpoint. Each call logs the choice and restarts the loader
        // even if the endpoint did not change.
        switch (position) {
            case 0:
                LocalyticsUtil.trackArticleLatest();
                mCurrentEndpoint = PATH_LATEST;
                break;

            default:
                LocalyticsUtil.trackArticleSaved();
                mCurrentEndpoint = PATH_LIKED;
                break;
        }
        loadArticles();
    }

    private void loadArticles() {
        // restartLoader discards any running or finished loader with this id and builds a new one
        // with the current endpoint. onCreateLoader then clears the list, and the new result
        // replaces it.
        getLoaderManager().restartLoader(LOADER_ARTICLES,
                ResourceListLoader.createArguments(mCurrentEndpoint, Article.FACTORY, mConfig), mLoaderCallbacks);
    }

    @Override
    public void toggleHeader() {

    }

    @Override
    public void updateLocation(Location location) {

    }

    @Override
    protected String getScreen() {
        return TAG;
    }

    @Override
    public void onConfigurationLoaded(GLConfiguration config) {
        mConfig = config;

        mArticlesItemsAdapter.setAccount(mConfig.getAccount());

        // initLoader keeps an existing articles loader if one already runs under this id, so a
        // repeated configuration callback does not reset the list. A newly created loader here
        // always uses the latest path, regardless of mCurrentEndpoint.
        getLoaderManager().initLoader(LOADER_ARTICLES,
                ResourceListLoader.createArguments(PATH_LATEST, Article.FACTORY, config), mLoaderCallbacks);

    }

    /**
     * Handle when an item is liked.
     *
     * @param id     ID of article to change like status for.
     * @param method Action to take on like
     */
    public void onLike(long id, int method) {
        // Make sure we don't make multiple requests.
        if (!mLikedFlag) {
            // Set flag while we make the request.
            mLikedFlag = true;

            // Create a request and add it to the queue
            RequestQueue requestQueue = RequestUtil.getRequestQueue(getActivity());
            // A call made while a request is in flight is dropped, not queued. Because this
            // fragment is both the success and the error listener, only onResponse or
            // onErrorResponse clears the flag, and one of them must run before the next like goes
            // out.
            Request request = new LikesRequest(method, mConfig, id, "article", this, this);
            requestQueue.add(request);
            // Clearing after adding empties the queue's whole cache, so later loads, such as the
            // saved list, are fetched again instead of served from cache.
            requestQueue.getCache().clear(); // Clear the cache
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The base handler runs first, then the flag is released so the like can be sent again.
        super.onErrorResponse(error);
        mLikedFlag = false;
    }

    @Override
    public void onResponse(JSONObject response) {
        mLikedFlag = false;
    }

    private class ArticlesLoaderCallbacks extends RequestLoader.Callbacks<ResourceList<Article>> {
        @Override
        public RequestLoader<ResourceList<Article>> onCreateLoader(int i, Bundle bundle) {
            // Runs each time a loader is created, so every restart empties the list and raises
            // progress before the new request.
            showProgress();
            mArticlesItemsAdapter.clearArticles();
            return new ResourceListLoader<Article>(getActivity(), bundle);
        }

        @Override
        public void onLoadSuccess(RequestLoader<ResourceList<Article>> loader, ResourceList<Article> result) {
            hideProgress();
            List<Article> items = result.getItems();
            mArticlesItemsAdapter.setArticles(items);
            // The empty message shows for any empty result, whichever endpoint was loaded.
            boolean isEmpty = items.isEmpty();
            if (isEmpty) {
                showEmptySaved();
            } else {
                hideEmptySaved();
            }

        }

        @Override
        public void onLoadError(RequestLoader<ResourceList<Article>> loader, Exception error) {
            Log.w(TAG, "Failed to load articles", error);
            hideProgress();
            // On failure the list stays empty, since onCreateLoader already cleared it, and the
            // empty message is hidden.
            hideEmptySaved();
        }
    }
}
