/*
 * Posts the user's interests to the server as an authenticated request and reports success without
 * reading the reply. The JSON array is serialized with toString() and passed as the request body
 * to the POST on the api/interests path, along with config.getLocation().
 */
package com.samsung.galaxylife.api.interests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.samsung.galaxylife.api.GLAuthenticatedRequest;
import com.samsung.galaxylife.config.GLConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;

public class InterestsRequest extends GLAuthenticatedRequest<JSONObject> {
    public InterestsRequest(GLConfiguration config, JSONArray interests, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(
                Method.POST,
                buildPath("api", "interests"),
                config,
                config.getLocation(),
                interests.toString(),
                listener,
                errorListener
        );
    }

    @Override
    protected Response<JSONObject> parseJsonObject(NetworkResponse response, String data) {
        // The response body is not parsed, so any successful reply is delivered to the listener as
        // a new empty JSONObject, with only the cache headers taken from the response.
        return Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
    }
}
