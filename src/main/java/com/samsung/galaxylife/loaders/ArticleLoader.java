/*
 * Loads one article by id through ArticlesRequest on the shared Volley queue, and reports through
 * RequestLoader's listener methods.
 */
package com.samsung.galaxylife.loaders;

import android.content.Context;
import android.os.Bundle;

import com.samsung.galaxylife.api.articles.ArticlesRequest;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.models.Article;

public class ArticleLoader extends RequestLoader<Article> {
    private static final String ARG_ID = "arg.id";

    private GLConfiguration mConfig;

    private String mId;

    public ArticleLoader(Context context, GLConfiguration config, Bundle arguments) {
        super(context, arguments);
        mConfig = config;
        mId = arguments.getString(ARG_ID);
    }

    public static Bundle createArguments(Article data)
    {
        Bundle args = new Bundle();
        if (data != null)
        {
            args.putParcelable(ARG_SEED, data);
        }
        return args;
    }

    public static Bundle createArguments(String id) {
        Bundle args = new Bundle();
        args.putString(ARG_ID, id);
        return args;
    }

    @Override
    protected void onForceLoad() {
        ArticlesRequest request = new ArticlesRequest(mConfig, mId, this, this);
        queueRequest(request);
    }
}
