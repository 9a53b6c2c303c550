/*
 * Requests an OAuth access token from the Shopback-side service and delivers just the token
 * string. The relative path is built from samsung, oauth and access-token and passed with the
 * context and both URLs to ShopbackRequest. RebateTilesRequest takes this token as input.
 */
package com.samsung.galaxylife.api.rebates;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.samsung.galaxylife.api.ShopbackRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopbackOauthRequest extends ShopbackRequest<String> {

    public ShopbackOauthRequest(Context context, String baseUrl, String vendorUrl, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(
                context,
                Method.GET,
                baseUrl,
                vendorUrl,
                buildPath("samsung", "oauth", "access-token"),
                listener,
                errorListener
        );
    }

    @Override
    protected Response<String> parseJsonObject(NetworkResponse response, String data) {
        // Defaults to an empty string, so the listener gets "" rather than null when parsing
        // fails.
        String token = "";
        try {
            JSONObject obj = new JSONObject(new String(response.data));
            // getString throws JSONException when the "token" key is missing, which falls through
            // to the empty default.
            token = obj.getString("token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Success is reported even when no token was found, so callers should check for an empty
        // string.
        return Response.success(token, HttpHeaderParser.parseCacheHeaders(response));
    }
}
