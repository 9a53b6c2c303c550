/*
 * Builds an authenticated GET request for the statistics path and turns the response body into a
 * JSONObject for the listener. The constructor hands the configuration and the configuration's
 * location to the base request. The base request calls parseJsonObject with the body text, which
 * yields either a parsed success or a ParseError for the error listener.
 */
package com.samsung.galaxylife.api.statistics;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.samsung.galaxylife.api.GLAuthenticatedRequest;
import com.samsung.galaxylife.config.GLConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs an API request to fetch GalaxyLife Statistics.
 *
 * @apiGroup Statistics
 */
public class StatisticsRequest extends GLAuthenticatedRequest<JSONObject> {

    public StatisticsRequest(GLConfiguration configuration,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, buildPath("api", "statistics"), configuration,
                configuration.getLocation(), listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseJsonObject(NetworkResponse response,
                                                   String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // Cache headers are taken from the HTTP response so Volley can cache the result
            // according to the server's headers.
            return Response.success(jsonObject, HttpHeaderParser
                    .parseCacheHeaders(response));
        } catch (JSONException e) {
            // Malformed JSON is turned into a ParseError delivered to the error listener instead
            // of an exception escaping the parse.
            return Response.error(new ParseError(e));
        }
    }
}
