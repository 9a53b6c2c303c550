/*
 * Loads app settings with a GET on api/settings and flattens the answer into a Bundle, extending
 * GLRequest directly rather than the authenticated request class. The constructor stores the
 * device id as text and an optional location, and buildHeaders sends them as request headers.
 * parseJsonObject copies three integer keys, a list of string keys and three detected-region
 * response headers into one Bundle, each keyed by its own name.
 */
package com.samsung.galaxylife.api.config;

import android.location.Location;
import android.os.Bundle;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;
import com.samsung.galaxylife.api.GLRequest;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsRequest extends GLRequest<Bundle> {

    // Response body keys
    private static final String[] KEY_STRINGS = {
            "country",
            "faq_url",
            "terms_and_conditions_url",
            "privacy_policy_url",
            "contact_us",
            "recent_rating",
            "recent_download_count",
            "summary_text",
            "api_status",
            "rebates_joined_at",
            "rebates_id",
            "rebates_country",
            "rebates_vendor_url",
            "rebates_tnc_url",
            "rebates_tiles_url",
            "user",
            "sign_in_page_row"
    };
    /**
     * These are read with getInt rather than getString, so a value that cannot be read as an int
     * throws and turns the whole response into a ParseError.
     */
    private static final String[] KEYS_INTS = {
            "notifications_geofence_radius",
            "notifications_daily_maximum",
            "notifications_minimum_interval"
    };

    // Response header keys copied into the result bundle
    private static final String[] KEY_HEADERS = {
            "X-Detected-Country",
            "X-Detected-State",
            "X-Detected-State-Code"
    };

    private final String mAuthToken;
    private final String mDeviceId;
    private final Location mLocation;

    public SettingsRequest(String authToken, long deviceId, Location location, Listener<Bundle> listener, ErrorListener errorListener) {
        super(Request.Method.GET, buildPath("api", "settings"), listener, errorListener);
        mAuthToken = authToken;
        mDeviceId = String.valueOf(deviceId);
        mLocation = location;
    }

    @Override
    protected Response<Bundle> parseNetworkResponse(NetworkResponse response) {
        return super.parseNetworkResponse(response);
    }

    @Override
    protected Response<Bundle> parseJsonObject(NetworkResponse response, String json) {
        Response<Bundle> result;
        try {
            JSONObject jObj = new JSONObject(json);
            Bundle bundle = new Bundle();
            for (String key : KEYS_INTS) {
                // Keys that are absent or JSON null are skipped, so the Bundle holds no entry for
                // them rather than a default such as 0.
                if (jObj.has(key) && !jObj.isNull(key)){
                    bundle.putInt(key, jObj.getInt(key));
                }
            }

            for (String key : KEY_STRINGS) {
                if (jObj.has(key) && !jObj.isNull(key)){
                    bundle.putString(key, jObj.getString(key));
                }
            }

            // A header value is copied only when the map contains that name exactly as listed, and
            // the bundle key is the header name itself, so callers read X-Detected-Country
            // directly.
            Map<String, String> headers = response.headers;
            for (String headerKey: KEY_HEADERS) {
                if (headers.containsKey(headerKey)) {
                    bundle.putString(headerKey, headers.get(headerKey));
                }
            }

            result = Response.success(bundle, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException ex) {
            result = Response.error(new ParseError(ex));
        }

        return result;
    }

    @Override
    protected Map<String, String> buildHeaders() {
        Map<String, String> headers = super.buildHeaders();
        // The device id is sent on every request, already turned into a decimal string by the
        // constructor.
        headers.put("X-Device-Id", mDeviceId);
        // A null location leaves out X-Geolocation entirely. toPlainString also avoids scientific
        // notation, so a latitude of 1.0E-4 becomes 0.00010, and a latitude of 37.5 with a
        // longitude of -122.25 gives geo:37.5,-122.25.
        if (mLocation != null) {
            // Coordinates are passed as plain decimal strings so MessageFormat applies no locale
            // number formatting.
            String geolocation = MessageFormat.format("geo:{0},{1}", BigDecimal.valueOf(mLocation.getLatitude()).toPlainString(), BigDecimal.valueOf(mLocation.getLongitude()).toPlainString());
            headers.put("X-Geolocation", geolocation);
        }
        return headers;
    }
}
