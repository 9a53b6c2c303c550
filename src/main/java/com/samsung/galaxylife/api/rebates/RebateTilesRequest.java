/*
 * Fetches the popular-stores list from the Shopback-side service and returns the raw JSON object.
 * The token comes from a previous OAuth call and is put into the query string. The base
 * ShopbackRequest receives the context, both URLs and the relative path.
 */
package com.samsung.galaxylife.api.rebates;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.samsung.galaxylife.api.ShopbackRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class RebateTilesRequest extends ShopbackRequest<JSONObject> {

    /**
     * token is appended to the path as-is, with no URL encoding.
     */
    public RebateTilesRequest(Context context, String baseUrl, String vendorUrl, String token, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(
                context,
                Method.GET,
                baseUrl,
                vendorUrl,
                "samsung/popular-stores?oauth=" + token,
                listener,
                errorListener
        );
    }

    @Override
    protected Response<JSONObject> parseJsonObject(NetworkResponse response, String data) {
        // Starts as an empty object, so a failed parse still yields a non-null result.
        JSONObject obj = new JSONObject();
        try {
            // Reads response.data directly with the platform default charset instead of using the
            // data argument.
            obj = new JSONObject(new String(response.data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A parse failure is only printed, and the listener still gets success, possibly with the
        // empty object.
        return Response.success(obj, HttpHeaderParser.parseCacheHeaders(response));
    }
}
