/*
 * Records a view of one privilege by sending an authenticated POST whose path is built from the
 * segments api, privileges, the id and count_view, so an id of 42 gives those four pieces in that
 * order. The response body is never read, and any successful reply is reported as an empty
 * JSONObject with cache data taken from the response headers.
 */
package com.samsung.galaxylife.api.analytics;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;
import com.samsung.galaxylife.api.GLAuthenticatedRequest;
import com.samsung.galaxylife.config.GLConfiguration;

import org.json.JSONObject;

public class CountViewRequest extends GLAuthenticatedRequest<JSONObject> {

    public CountViewRequest(GLConfiguration config, long privId, Listener<JSONObject> listener, ErrorListener errorListener) {
        super(Request.Method.POST, buildPath("api", "privileges", String.valueOf(privId), "count_view"),
                config, config.getLocation(), listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseJsonObject(NetworkResponse response, String json) {
        return Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
    }
}
