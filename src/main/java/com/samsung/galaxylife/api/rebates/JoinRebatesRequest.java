/*
 * Sends an authenticated GET to the api/rebates_join path with config.getLocation() and treats any
 * successful reply as done. The body is never read, so callers only learn whether the request
 * succeeded or failed.
 */
package com.samsung.galaxylife.api.rebates;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.samsung.galaxylife.api.GLAuthenticatedRequest;
import com.samsung.galaxylife.config.GLConfiguration;

import org.json.JSONObject;

public class JoinRebatesRequest extends GLAuthenticatedRequest<JSONObject> {
    public JoinRebatesRequest(GLConfiguration config, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(
                Method.GET,
                buildPath("api", "rebates_join"),
                config,
                config.getLocation(),
                listener,
                errorListener
        );
    }

    @Override
    protected Response<JSONObject> parseJsonObject(NetworkResponse response, String data) {
        // The listener always gets a new empty JSONObject here, whatever the server sent back.
        return Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
    }
}
