/*
 * Confirms an existing redemption by sending a verify action to the server, which returns the
 * updated Redemption. The deal's ID and the redemption's rid locate the resource. The rid comes
 * from a redemption that was already created, so this request follows StartRedemptionRequest.
 */
package com.samsung.galaxylife.api.redemptions;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.samsung.galaxylife.api.GLAuthenticatedRequest;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.models.Deal;
import com.samsung.galaxylife.models.Redemption;
import com.samsung.galaxylife.util.DebugLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmRedemptionRequest extends GLAuthenticatedRequest<Redemption> {

    private static final String TAG = "ConfirmRedemptionRequest";

    /**
     * A fixed JSON body sent as the request payload; it carries only the verify action.
     */
    private static final String ACTION_VERIFY = "{\"action\": \"verify\"}";

    public ConfirmRedemptionRequest(GLConfiguration config, Deal deal, Redemption redemption,
                                    Response.Listener<Redemption> listener, Response.ErrorListener errorListener) {
        // For example, deal id 42 and rid 7 give the path segments api, privileges, 42,
        // redemptions and 7, sent as an authenticated PUT.
        super(
                Method.PUT,
                buildPath("api", "privileges",
                        String.valueOf(deal.getId()),
                        "redemptions",
                        String.valueOf(redemption.getRid())),
                config,
                config.getLocation(),
                ACTION_VERIFY,
                listener,
                errorListener
        );
    }

    @Override
    protected Response<Redemption> parseJsonObject(NetworkResponse response, String data) {
        try {
            // The raw response body is passed to DebugLogger under this class's tag before
            // parsing.
            DebugLogger.log(TAG, data);
            Redemption created = Redemption.fromJSONObject(new JSONObject(data));
            return Response.success(created, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException ex) {
            // A malformed body or a JSONException from Redemption.fromJSONObject becomes a
            // ParseError, so the error listener fires.
            return Response.error(new ParseError(ex));
        }
    }
}
