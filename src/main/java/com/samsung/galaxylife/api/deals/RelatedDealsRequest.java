/*
 * Asks for the deal related to a given privilege and state through an authenticated GET on the
 * privileges path. The reply holds an items array, but only its first entry is turned into a Deal
 * and delivered, with cache data taken from the response headers.
 */
package com.samsung.galaxylife.api.deals;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.samsung.galaxylife.api.GLAuthenticatedRequest;
import com.samsung.galaxylife.api.GLRequest;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.models.Deal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelatedDealsRequest extends GLAuthenticatedRequest<Deal> {
    public RelatedDealsRequest(GLConfiguration config, String id, String stateCode, Response.Listener<Deal> listener, Response.ErrorListener errorListener) {
        // The final path piece comes from ParamsBuilder, which is seeded with related_privilege
        // and given the state code under the state_code key.
        super(Request.Method.GET,
                buildPath("api", "privileges", id, new GLRequest.ParamsBuilder("related_privilege")
                        .put("state_code", stateCode)
                        .build()),
                config, config.getLocation(), listener, errorListener);
    }

    @Override
    protected Response<Deal> parseJsonObject(NetworkResponse response, String json) {
        Response<Deal> result;
        try {
            JSONObject jObj = new JSONObject(json);
            // A missing items key makes getJSONArray throw, and an empty array makes
            // getJSONObject(0) throw. Either JSONException becomes a ParseError below.
            JSONArray jData = jObj.getJSONArray("items");
            Deal deal = Deal.FACTORY.fromJsonObject(jData.getJSONObject(0));
            result = Response.success(deal, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException ex) {
            result = Response.error(new ParseError(ex));
        }
        return result;
    }
}
