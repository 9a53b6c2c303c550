/*
 * Fetches one article by id with an authenticated GET on the api/articles path and turns the reply
 * into an Article model. The body string is parsed as a single JSON object, handed to
 * Article.FACTORY, and wrapped in a Volley success response that carries cache data derived from
 * the response headers.
 */
package com.samsung.galaxylife.api.articles;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;
import com.samsung.galaxylife.api.GLAuthenticatedRequest;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.models.Article;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticlesRequest extends GLAuthenticatedRequest<Article> {

    public ArticlesRequest(GLConfiguration config, String id, Listener<Article> listener, ErrorListener errorListener) {
        super(Request.Method.GET, buildPath("api", "articles", id), config, config.getLocation(), listener, errorListener);
    }

    @Override
    protected Response<Article> parseJsonObject(NetworkResponse response, String json) {
        Response<Article> result;
        try {
            JSONObject jObj = new JSONObject(json);
            Article article = Article.FACTORY.fromJsonObject(jObj);
            result = Response.success(article, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException ex) {
            result = Response.error(new ParseError(ex));
        }
        return result;
    }
}
