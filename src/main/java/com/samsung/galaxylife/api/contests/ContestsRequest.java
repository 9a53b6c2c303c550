/*
 * Fetches one contest by id through an authenticated GET on api/contests and builds a Contest from
 * the reply. The body is parsed as one JSON object and passed to Contest.FACTORY, and the result
 * is wrapped with cache entries derived from the response headers.
 */
package com.samsung.galaxylife.api.contests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;
import com.samsung.galaxylife.api.GLAuthenticatedRequest;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.models.Contest;

import org.json.JSONException;
import org.json.JSONObject;

public class ContestsRequest extends GLAuthenticatedRequest<Contest> {
    public ContestsRequest(GLConfiguration config, String id, Listener<Contest> listener, ErrorListener errorListener) {
        super(Request.Method.GET, buildPath("api", "contests", id), config, config.getLocation(), listener, errorListener);
    }

    @Override
    protected Response<Contest> parseJsonObject(NetworkResponse response, String json) {
        Response<Contest> result;
        try {
            JSONObject jObj = new JSONObject(json);
            Contest contest = Contest.FACTORY.fromJsonObject(jObj);
            result = Response.success(contest, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException ex) {
            result = Response.error(new ParseError(ex));
        }
        return result;
    }
}
