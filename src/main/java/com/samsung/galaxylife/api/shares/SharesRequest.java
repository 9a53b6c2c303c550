/*
 * Records a social share of an item by POSTing item id, item type and network name as form
 * parameters through the authenticated request base. The reply body is ignored, and the listener
 * gets an empty JSONObject on success.
 */
package com.samsung.galaxylife.api.shares;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.samsung.galaxylife.api.GLAuthenticatedRequest;
import com.samsung.galaxylife.api.GLRequest;
import com.samsung.galaxylife.config.GLConfiguration;

import org.json.JSONObject;

public class SharesRequest extends GLAuthenticatedRequest<JSONObject> {
	private static final String TAG = "SharesRequest";

	public SharesRequest(GLConfiguration configuration,
			long itemId,
			String itemType,
			String networkName,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// The parameter map is built in place and handed to the base together with the
		// configuration and its location.
		super(Method.POST, buildPath("api", "social_shares"), configuration, configuration.getLocation(), new GLRequest.ParamsBuilder()
				.put("item_id", itemId)
				.put("item_type", itemType)
				.put("network_name", networkName)
				.build(), listener, errorListener);
	}

	@Override
	protected Response<JSONObject> parseJsonObject(NetworkResponse response, String json) {
		// Success always carries a new empty JSONObject, whatever json holds.
		return Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	public String getBodyContentType() {
		// Matches the key/value parameters built in the constructor.
		return "application/x-www-form-urlencoded";
	}
}
