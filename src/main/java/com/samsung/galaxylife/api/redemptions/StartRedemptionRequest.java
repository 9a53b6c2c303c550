/*
 * Creates a new redemption for a deal through an authenticated POST and parses the reply into a
 * Redemption. That Redemption's rid is what ConfirmRedemptionRequest later needs. A flag decides
 * whether a start_redemption=1 query is attached. No request body is sent, only the path and
 * config.getLocation().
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

public class StartRedemptionRequest extends GLAuthenticatedRequest<Redemption> {

    private static final String TAG = "StartRedemptionRequest";

    /**
     * Appended to the last path segment itself, so the query is part of the string given to
     * buildPath.
     */
    private static final String START = "?start_redemption=1";
    /**
     * Used in the offline case, so the segment stays plain "redemptions".
     */
    private static final String BLANK = "";

    public StartRedemptionRequest(GLConfiguration config, Deal deal, boolean onlineRedemption,
                                  Response.Listener<Redemption> listener, Response.ErrorListener errorListener) {
        // For example, deal id 42 with onlineRedemption true gives the final segment
        // "redemptions?start_redemption=1"; with false, it gives "redemptions".
        super(
                Method.POST,
                buildPath("api", "privileges",
                        String.valueOf(deal.getId()),
                        "redemptions" + (onlineRedemption ? START : BLANK)),
                config,
                config.getLocation(),
                listener,
                errorListener
        );
    }

    @Override
    protected Response<Redemption> parseJsonObject(NetworkResponse response, String data) {
        try {
            // Logs the raw reply under this class's tag, then parses it; a JSONException becomes a
            // ParseError below.
            DebugLogger.log(TAG, data);
            Redemption created = Redemption.fromJSONObject(new JSONObject(data));
            return Response.success(created, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException ex) {
            return Response.error(new ParseError(ex));
        }
    }
}
