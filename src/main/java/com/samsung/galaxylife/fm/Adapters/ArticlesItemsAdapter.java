/*
 * Backs a list of articles whose rows show a title, a hero image and a like toggle, wrapping each
 * Article in an ArticleInfo that records whether its row has played the entry animation. Data
 * comes in through setArticles or addArticles, and each of these ends in notifyDataSetChanged.
 * Tapping a row opens FeatureActivity through the fragment, so the result goes back to the
 * fragment under REQUEST_ARTICLES. Tapping the heart either starts login for an anonymous account
 * or asks the fragment to send the like change, then flips the local state immediately.
 */
package com.samsung.galaxylife.fm.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.samsung.galaxylife.FeatureActivity;
import com.samsung.galaxylife.R;
import com.samsung.galaxylife.fm.customviews.CheckBoxImageView;
import com.samsung.galaxylife.fm.util.UtilsImages_Screens_Pixels;
import com.samsung.galaxylife.fragments.ArticlesFragment;
import com.samsung.galaxylife.models.Article;
import com.samsung.galaxylife.models.S3OAccount;
import com.samsung.galaxylife.util.LocalyticsUtil;
import com.samsung.lib.s3o.S3OAccountManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ArticlesItemsAdapter extends BaseAdapter {

    private static final String TAG = ArticlesItemsAdapter.class.getSimpleName();

    /**
     * Holds wrappers rather than raw articles so the animated flag survives rebinding; getItem
     * therefore returns an ArticleInfo.
     */
    private final List<ArticleInfo> mArticles;
    private ArticlesFragment mFragment;
    private Activity mActivity;
    private static final int REQUEST_ARTICLES = 1;

    /**
     * Read at tap time by the heart listener, so setAccount takes effect on rows that are already
     * bound.
     */
    private S3OAccount mAccount;

    public ArticlesItemsAdapter(ArticlesFragment articlesFragment, S3OAccount account) {
        this.mFragment = articlesFragment;
        // The activity is read only once, here, so the fragment should be attached before the
        // adapter is built.
        this.mActivity = articlesFragment.getActivity();
        this.mAccount = account;
        mArticles = new ArrayList<>();
    }

    public ArticlesItemsAdapter(ArticlesFragment articlesFragment, S3OAccount account,
                                List<Article> items) {
        this(articlesFragment, account);
        addArticles(items);
    }

    public void setAccount(S3OAccount account) {
        mAccount = account;
    }

    public void clearArticles() {
        mArticles.clear();
        notifyDataSetChanged();
    }

    /**
     * addArticles performs the notify, so clearing and refilling redraws only once.
     */
    public void setArticles(List<Article> items) {
        mArticles.clear();
        addArticles(items);
    }

    /**
     * Appends in order with no deduplication; a repeated article gets its own wrapper with a fresh
     * animated flag.
     */
    public void addArticles(List<Article> items) {
        for (Article i : items) {
            mArticles.add(new ArticleInfo(i));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mArticles.size();
    }

    private void startFeaturesActivity(Article article) {
        Intent intent = FeatureActivity.newIntent(mActivity, article);
        mFragment.startActivityForResult(intent, REQUEST_ARTICLES);
    }

    @Override
    public Object getItem(int i) {
        return mArticles.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids shift whenever the list is replaced or cleared.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final ArticleInfo articleInfo = mArticles.get(position);
        final Article article = articleInfo.article;
        final ViewHolder viewHolder;

        // 7 dp, converted by the shared helper and truncated to int, becomes the title's bottom
        // padding below.
        int CheckedInPix = (int) UtilsImages_Screens_Pixels.convertDpToPixel(7.0F, viewGroup.getContext());
        // Child views are looked up only for a new row; a recycled row reuses the ViewHolder in
        // its tag, so every field below must be reset for the current article.
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate
                    (R.layout.item_list_row_features, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.loveCheckBox = (CheckBoxImageView) view.findViewById(R.id.love);
            viewHolder.titleTextView = (TextView) view.findViewById(R.id.text);
            viewHolder.logoImageView = (ImageView) view.findViewById(R.id.hero);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.loveCheckBox.setVisibility(View.INVISIBLE);
        // Keeps the current left, top and right padding and replaces only the bottom padding.
        viewHolder.titleTextView.setPadding(viewHolder.titleTextView.getTotalPaddingLeft(),
                viewHolder.titleTextView.getTotalPaddingTop(), viewHolder.titleTextView.getTotalPaddingRight(), CheckedInPix);

        // show the article
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener captures this bind's article, so a recycled row opens the article
                // it currently shows.
                startFeaturesActivity(article);
            }
        });

        //Setting checkbox state
        viewHolder.loveCheckBox.setChecked(article.isLiked());
        // Replaced on every bind, like the row listener, so it acts on the current article.
        viewHolder.loveCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewLocal) {
                //Not logged in
                if (mAccount.anonymous) {
                    // Anonymous users cannot like: the box is forced back to unchecked and the
                    // account manager's login flow starts instead.
                    viewHolder.loveCheckBox.setChecked(false);
                    S3OAccountManager.get(mActivity).addLoginAccount(mActivity, null, null);
                } else {
                    // The article's current flag sets the direction; the flag, checkbox and
                    // analytics then take the opposite value without waiting for a reply.
                    boolean liked = article.isLiked();
                    // 3 removes the like, 1 adds it
                    int method = liked ? Request.Method.DELETE : Request.Method.POST;
                    // The fragment performs the request; the adapter supplies only the id and the
                    // HTTP method.
                    mFragment.onLike(article.getId(), method);

                    // TODO: verify response for success
                    article.setLiked(!liked);

                    viewHolder.loveCheckBox.setChecked(!liked);
                    LocalyticsUtil.trackSaved(article, !liked);
                }
            }
        });

        viewHolder.titleTextView.setText(article.getTitleText());

        // Picasso replaces any earlier request on the same recycled ImageView, so a late image
        // from a previous article does not land here.
        Picasso.with(mActivity)
                .load(article.getHeroPath())
                .placeholder(R.drawable.placeholder)
                .into(viewHolder.logoImageView, null);

        // The animation runs once per wrapper, not once per bind, so scrolling back does not
        // replay it.
        animateRow(position, view);
        return view;
    }

    static class ViewHolder {
        CheckBoxImageView loveCheckBox;
        TextView titleTextView;
        ImageView logoImageView;
    }

    private static class ArticleInfo {
        public final Article article;
        public boolean animated;

        private ArticleInfo(Article article) {
            this.article = article;
        }
    }

    private void animateRow(int position, View row) {
        ArticleInfo articleInfo = mArticles.get(position);
        if (!articleInfo.animated) {
            articleInfo.animated = true;
            Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.listitem_up);
            // prolong the delay if the position is larger
            animation.setStartOffset(position * 10L);
            row.startAnimation(animation);
        }
    }
}
