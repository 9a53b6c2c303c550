/*
 * Sends an authenticated request about a like on a single item and ignores the reply. The caller
 * picks the HTTP method. The path combines "api" with a likes path that GLRequest.ParamsBuilder
 * builds from the item's numeric id and string type key.
 */
package com.samsung.galaxylife.api.likes;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.samsung.galaxylife.api.GLAuthenticatedRequest;
import com.samsung.galaxylife.api.GLRequest;
import com.samsung.galaxylife.config.GLConfiguration;

import org.json.JSONObject;

public class LikesRequest extends GLAuthenticatedRequest<JSONObject> {
    private static final String TAG = "LikesRequest";

    /**
     * method is passed straight to the base request, so the same class serves any verb the caller
     * supplies; entityId and entityKey go in as item_id and item_type.
     */
    public LikesRequest(int method, GLConfiguration config, long entityId, String entityKey, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(
                method,
                buildPath("api", new GLRequest.ParamsBuilder("likes")
                        .put("item_id", entityId)
                        .put("item_type", entityKey)
                        .build()
                ),
                config,
                config.getLocation(),
                listener,
                errorListener
        );
    }

    @Override
    protected Response<JSONObject> parseJsonObject(NetworkResponse response, String data) {
        // Like the other write requests here, the body is discarded and the listener gets a fresh
        // empty JSONObject on success.
        return Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
    }
}
