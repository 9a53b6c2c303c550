/*
 * Base for JSON requests to the GL API. A path without a scheme is resolved against the build's
 * base URL in getUrl. Request bodies are labelled with the GL media type, and every request
 * accepts version 5.5 of that type. parseNetworkResponse records the HTTP status, decodes the body
 * with the header charset and passes the text to a subclass's parseJsonObject. The nested builders
 * assemble JSON bodies and query strings.
 */
package com.samsung.galaxylife.api;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.samsung.galaxylife.BuildConfig;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GLRequest<T> extends JsonRequest<T> {

    public static final String PATH_API = "api";
    public static final String PATH_INTERESTS = "interests";
    public static final String PATH_ARTICLES = "articles";
    public static final String PATH_DEALS = "privileges";
    public static final String PATH_REBATES_AUTH = "rebates_auth";
    public static final String PATH_VIEW_COUNT = "count_view";
    public static final String PATH_REBATES_JOIN = "rebates_join";
    public static final String PATH_STATISTICS = "statistics";
    public static final String PATH_SHARES = "social_shares";
    public static final String PATH_LIKES = "likes";
    public static final String PATH_STORES = "merchants/experience_store";

    public static final String PATH_CONTESTS = "contests";
    public static final String PATH_CONTEST_ENTRY = "contest_entries";

    public static final String PATH_RELATED_DEALS = "related_privilege";
    public static final String PATH_REDEMPTIONS = "redemptions";
    public static final String PATH_MERCHANTS = "merchants";

    protected static final String ACCEPT_HEADERS = "application/vnd.mscsea.galaxylife+json; version=5.5";

    /**
     * No retries and a 90000 ms timeout give a single attempt that may wait up to 90 seconds.
     */
    private static final int DEFAULT_MAX_RETRIES = 0;
    private static final int DEFAULT_TIMEOUT_MS = 90000;

    /**
     * Parsed once when the class loads and shared by every request.
     */
    private static final Uri BASE_URI;
    protected static final String MEDIA_TYPE_GL = "application/vnd.mscsea.galaxylife+json";

    static {
        BASE_URI = Uri.parse(BuildConfig.PUMA_API_BASE_URL);
    }

    /**
     * Stays 0 until a response has been parsed.
     */
    private int mStatusCode;

    public GLRequest(int aMethod, String aUrlPath, Response.Listener<T> aListener, Response.ErrorListener aErrorListener) {
        this(aMethod, aUrlPath, null, aListener, aErrorListener);
    }

    public GLRequest(int aMethod, String aUrlPath, String aRequestBody, Response.Listener<T> aListener,
                     Response.ErrorListener aErrorListener) {
        super(aMethod, aUrlPath, aRequestBody, aListener, aErrorListener);

        setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS,
                DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    /**
     * Builds an API path from resource segments.
     */
    public static String buildPath(String... aSegments) {
        StringBuilder localBuilder = new StringBuilder();

        for (String aResource : aSegments) {
            localBuilder.append(aResource).append("/");
        }

        return localBuilder.toString();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse aNetworkResponse) {
        // Set before decoding, so the status is kept even when decoding fails.
        mStatusCode = aNetworkResponse.statusCode;
        try {
            String localJsonString = new String(aNetworkResponse.data,
                    HttpHeaderParser.parseCharset(aNetworkResponse.headers));

            return parseJsonObject(aNetworkResponse, localJsonString);
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    protected abstract Response<T> parseJsonObject(NetworkResponse aNetworkResponse, String aJsonString);

    @Override
    public String getUrl() {
        Uri localUri = Uri.parse(super.getUrl());

        // Support both relative and absolute URIs
        if (localUri.isAbsolute()) {
            return localUri.toString();
        }

        // A relative path replaces the base URI's path, while the scheme and host of the base are
        // kept.
        return BASE_URI.buildUpon().encodedPath(super.getUrl()).build().toString();
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    protected Map<String, String> buildHeaders() {
        Map<String,String> localHeadersMap = new HashMap<>();
        localHeadersMap.put("Accept", ACCEPT_HEADERS);
        return localHeadersMap;
    }

    @Override
    public Map<String, String> getHeaders() {
        return Collections.unmodifiableMap(buildHeaders());
    }

    @Override
    public String getBodyContentType() {
        return MEDIA_TYPE_GL;
    }

    /***************************************************************************
     * HELPER CLASSES
     */
    public static class JSONObjectBuilder{

        /**
         * build hands out this same object, so puts made after build still change it.
         */
        private final JSONObject mObject;

        public JSONObjectBuilder(){
            mObject = new JSONObject();
        }

        public JSONObject build(){
            return mObject;
        }

        /**
         * A null value fails on toString with a NullPointerException, while putOpt skips a null
         * value.
         */
        public JSONObjectBuilder put(String key, CharSequence value){
            try {
                mObject.put(key, value.toString());
            } catch(JSONException e){
                // JSONException is checked, so every put rewraps it as an unchecked
                // IllegalArgumentException and chaining stays possible.
                throw new IllegalArgumentException("Invalid key/value pair", e);
            }

            return this;
        }

        public JSONObjectBuilder putOpt(String key, String value){
            try {
                mObject.putOpt(key, value);
            } catch(JSONException e){
                throw new IllegalArgumentException("Invalid key/value pair", e);
            }

            return this;
        }

        public JSONObjectBuilder put(String key, int value){
            try {
                mObject.put(key, value);
            } catch(JSONException e){
                throw new IllegalArgumentException("Invalid key/value pair", e);
            }

            return this;
        }

        public JSONObjectBuilder put(String key, long value){
            try {
                mObject.put(key, value);
            } catch(JSONException e){
                throw new IllegalArgumentException("Invalid key/value pair", e);
            }

            return this;
        }

        /**
         * An int value is never null, so this skips the pair only when the key is null.
         */
        public JSONObjectBuilder putOpt(String key, int value){
            try {
                mObject.putOpt(key, value);
            } catch(JSONException e){
                throw new IllegalArgumentException("Invalid key/value pair", e);
            }

            return this;
        }

        public JSONObjectBuilder put(String key, boolean value){
            try {
                mObject.put(key, value);
            } catch(JSONException e){
                throw new IllegalArgumentException("Invalid key", e);
            }

            return this;
        }


    }

    public static class ParamsBuilder{

        private StringBuilder mParams;
        /**
         * Every pair ends with "&", so a built string keeps a trailing ampersand, e.g.
         * "deals/?page=2&"; keys and values are inserted without URL encoding.
         */
        private String format = "{0}={1}&";

        public ParamsBuilder(String basePath){
            this.mParams = new StringBuilder();

            // With a null base the result holds only the pairs, with no "?" in front.
            if(basePath!=null){
                mParams.append(basePath).append("?");
            }

        }

        public ParamsBuilder(){
            this(null);
        }

        public String build(){
            return this.mParams.toString();
        }


        public ParamsBuilder put(String key, String value){
            this.mParams.append(MessageFormat.format(format, key, value));

            return this;
        }

        public ParamsBuilder put(String key, long value){
            // The long is turned into a string first because MessageFormat would otherwise group
            // its digits, writing 12345 as "12,345" in an English locale.
            this.mParams.append(MessageFormat.format(format, key, Long.toString(value)));

            return this;
        }



    }
}
