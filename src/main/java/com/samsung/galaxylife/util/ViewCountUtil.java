/*
 * Sends a view-count request for a deal at most once per process, keeping the deal ids already
 * sent in a static list. The request goes onto the Volley queue from RequestUtil.
 */
package com.samsung.galaxylife.util;

import android.content.Context;

import com.android.volley.Response;
import com.samsung.galaxylife.api.analytics.CountViewRequest;
import com.samsung.galaxylife.config.GLConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ViewCountUtil {

    private static final String TAG = ViewCountUtil.class.getSimpleName();

    private static List<Long> mDealIds = new ArrayList<>();

    /**
     * For each deal, the view count is incremented only
     * once per process lifespan.
     */
    public static void increment(Context context, GLConfiguration configuration, final long dealId) {
        // The dealId is autoboxed, and contains compares it by value.
        if(!mDealIds.contains(dealId)) {
            // The id is recorded before the request is queued, so a failed request is not sent
            // again for that deal while the process lives.
            mDealIds.add(dealId);

            CountViewRequest request = new CountViewRequest(configuration, dealId, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    DebugLogger.log(TAG, "Increased view count of /privilege/" + dealId);
                }
            }, null);

            RequestUtil.getRequestQueue(context).add(request);
        }
    }

}
