/*
 * Fetches one merchant from the server and turns the JSON reply into a Merchant model. Callers do
 * not construct requests directly. The static factories pick a path: one uses a retailer ID and
 * the other uses the fixed experience-store path. Both return the private MerchantRequest
 * subclass, which holds the parsing logic. Every request is an authenticated GET that carries
 * config.getLocation().
 */
package com.samsung.galaxylife.api.merchants;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.samsung.galaxylife.api.GLAuthenticatedRequest;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.models.Merchant;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MerchantsRequest extends GLAuthenticatedRequest<Merchant> {
    /**
     * Subclasses supply only the already-built path; the method is fixed to GET.
     */
    public MerchantsRequest(GLConfiguration config, String path, Response.Listener<Merchant> listener, Response.ErrorListener errorListener) {
        super(Method.GET, path, config, config.getLocation(), listener, errorListener);
    }

    /**
     * Looks up a merchant by numeric retailer ID; for example, retailerID 15 adds the segment "15"
     * after api and merchants.
     */
    public static MerchantsRequest get(GLConfiguration config, long retailerID, Response.Listener<Merchant> listener, Response.ErrorListener errorListener) {
        return new MerchantRequest(config, retailerID, listener, errorListener);
    }

    /**
     * Takes no ID, because the target path is fixed to the experience-store merchant.
     */
    public static MerchantsRequest stores(GLConfiguration config, Response.Listener<Merchant> listener, Response.ErrorListener errorListener) {
        return new MerchantRequest(config, listener, errorListener);
    }

    private static class MerchantRequest extends MerchantsRequest {
        public MerchantRequest(GLConfiguration config, long retailerID, Response.Listener<Merchant> listener, Response.ErrorListener errorListener) {
            super(
                    config,
                    buildPath("api", "merchants", String.valueOf(retailerID)),
                    listener,
                    errorListener
            );
        }

        public MerchantRequest(GLConfiguration config, Response.Listener<Merchant> listener, Response.ErrorListener errorListener) {
            // "merchants/experience_store" is given to buildPath as one argument, slash included,
            // not as two separate segments.
            super(
                    config,
                    buildPath("api", "merchants/experience_store"),
                    listener,
                    errorListener
            );
        }

        @Override
        protected Response<Merchant> parseJsonObject(NetworkResponse response, String data) {
            try {
                // The whole body must be one JSON object; a malformed body or a JSONException
                // thrown inside Merchant.fromJsonObject becomes a ParseError below, so the error
                // listener fires instead of the success listener.
                Merchant merchant = Merchant.fromJsonObject(new JSONObject(data));
                return Response.success(merchant, HttpHeaderParser.parseCacheHeaders(response));
            } catch (JSONException ex) {
                return Response.error(new ParseError(ex));
            }
        }
    }
}
