/*
 * Fetches a single Deal with an authenticated GET whose path uses the privileges segment followed
 * by the given id. The JSON object in the body is converted by Deal.FACTORY and returned together
 * with cache data derived from the response headers.
 */
package com.samsung.galaxylife.api.deals;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;
import com.samsung.galaxylife.api.GLAuthenticatedRequest;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.models.Deal;

import org.json.JSONException;
import org.json.JSONObject;

public class DealsRequest extends GLAuthenticatedRequest<Deal> {
    public DealsRequest(GLConfiguration config, String id, Listener<Deal> listener, ErrorListener errorListener) {
        super(Request.Method.GET, buildPath("api", "privileges", id), config, config.getLocation(), listener, errorListener);
    }

    @Override
    protected Response<Deal> parseJsonObject(NetworkResponse response, String json) {
        Response<Deal> result;
        try {
            JSONObject jObj = new JSONObject(json);
            Deal deal = Deal.FACTORY.fromJsonObject(jObj);
            result = Response.success(deal, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException ex) {
            result = Response.error(new ParseError(ex));
        }
        return result;
    }
}
