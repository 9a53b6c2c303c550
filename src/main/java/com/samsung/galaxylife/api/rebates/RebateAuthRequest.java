/*
 * Fetches rebate authorization data through an authenticated GET on the api/rebates_auth path and
 * turns the JSON reply into a RebateAuth model. This request has no body, and it passes
 * config.getLocation() to the base request.
 */
package com.samsung.galaxylife.api.rebates;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.samsung.galaxylife.api.GLAuthenticatedRequest;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.models.RebateAuth;

import org.json.JSONException;
import org.json.JSONObject;

public class RebateAuthRequest extends GLAuthenticatedRequest<RebateAuth> {
    public RebateAuthRequest(GLConfiguration config, Response.Listener<RebateAuth> listener, Response.ErrorListener errorListener) {
        super(
                Method.GET,
                buildPath("api", "rebates_auth"),
                config,
                config.getLocation(),
                listener,
                errorListener
        );
    }

    @Override
    protected Response<RebateAuth> parseJsonObject(NetworkResponse response, String data) {
        try {
            // The data string the base request decoded is parsed as one JSON object and handed to
            // RebateAuth.fromJsonObject.
            RebateAuth auth = RebateAuth.fromJsonObject(new JSONObject(data));
            return Response.success(auth, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException ex) {
            // A JSONException from either parsing step is reported as a ParseError, so the error
            // listener fires instead of the success listener.
            return Response.error(new ParseError(ex));
        }
    }
}
