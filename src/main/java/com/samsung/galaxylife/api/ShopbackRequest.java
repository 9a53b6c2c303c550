/*
 * Base for JSON requests to the Shopback API. Each constructor call stores the host and domain in
 * static fields shared by all instances, so getUrl and buildHeaders use the values from the most
 * recently built request. Relative paths are resolved against that host. Fixed Shopback headers
 * plus a value from string resources go with every request, and the decoded response text is
 * handed to a subclass's parseJsonObject.
 */
package com.samsung.galaxylife.api;

import android.content.Context;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.samsung.galaxylife.R;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class ShopbackRequest<T> extends JsonRequest<T> {
	/**
	 * Written by every constructor and read by buildHeaders of any instance.
	 */
	private static String X_SHOPBACK_DOMAIN = null;
	
	private static final String X_SHOPBACK_DEVICE_ID = "YOUR_SHOPBACK_DEVICE_ID";
	private static final String X_SHOPBACK_LANGUAGE = "en";
	private static final String X_SHOPBACK_AGENT = "sgl-android";
	private static final String CONTENT_TYPE = "application/json";
	
	public static final String API_OAUTH = "oauth";
	public static final String API_SAMSUNG = "samsung";
	public static final String API_TOKEN = "access-token";
	public static final String API_REBATE_TILES = "popular-stores"; 
	
	private static Uri SHOPBACK_URI = null;
	
	// Timeout vars
	private static final int DEFAULT_MAX_RETRIES = 0;
	/**
	 * No retries with a 10000 ms timeout give a single attempt of up to 10 seconds.
	 */
	private static final int DEFAULT_TIMEOUT_MS = 10000;

	/**
	 * Kept so that the internal header value can be read from string resources each time headers
	 * are built.
	 */
	private Context mContext;

	public ShopbackRequest(Context aContext, int aMethod, String aHost, String aDomain, String aUrlPath, Response.Listener<T> aListener,
						   Response.ErrorListener aErrorListener) {
        this(aContext, aMethod, aHost, aDomain, aUrlPath, null, aListener, aErrorListener);
	}

	public ShopbackRequest(Context aContext, int aMethod, String aHost, String aDomain, String aUrlPath, String aRequestBody,
						   Response.Listener<T> aListener, Response.ErrorListener aErrorListener) {
        super(aMethod, aUrlPath, aRequestBody, aListener, aErrorListener);
        mContext = aContext;
        // Because these statics are set here, a request's URL and domain header follow whichever
        // request was constructed last.
        X_SHOPBACK_DOMAIN = aDomain;
        SHOPBACK_URI = Uri.parse(aHost);
        
	    setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS,
	        		DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}

	/**
     * Builds an API path from resource segments.
     */
    public static String buildPath(String... aResources) {
        StringBuilder localBuilder = new StringBuilder();

        for (String aResource : aResources) {
            localBuilder.append(aResource).append("/");
        }

        return localBuilder.toString();
    }
    
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse aNetworkResponse) {
        try {
            String localJsonString = new String(aNetworkResponse.data,
                    HttpHeaderParser.parseCharset(aNetworkResponse.headers));

            return parseJsonObject(aNetworkResponse, localJsonString);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset is reported to the error listener as a ParseError.
            return Response.error(new ParseError(e));
        }
    }

    protected abstract Response<T> parseJsonObject(NetworkResponse aNetworkResponse, String aJsonString);

    @Override
    public String getUrl() {
        Uri localUri = Uri.parse(super.getUrl());

        // Absolute URLs are used as they are
        if (localUri.isAbsolute()) {
            return localUri.toString();
        }

        // The path of a relative URL replaces the host URI's path, and the scheme and host come
        // from the last constructor call.
        return SHOPBACK_URI.buildUpon().encodedPath(super.getUrl()).toString();
    }

    protected Map<String, String> buildHeaders() {
        Map<String,String> localHeadersMap = new HashMap<String, String>();
        
        localHeadersMap.put("Content-Type", CONTENT_TYPE);
        localHeadersMap.put("X-Shopback-Language", X_SHOPBACK_LANGUAGE);
        localHeadersMap.put("X-Shopback-Domain", X_SHOPBACK_DOMAIN);
        localHeadersMap.put("X-Shopback-Agent", X_SHOPBACK_AGENT);
        localHeadersMap.put("X-Shopback-Device-Id", X_SHOPBACK_DEVICE_ID);
        // Read from string resources through the stored context on every call.
        localHeadersMap.put("X-Shopback-Internal", mContext.getString(R.string.shopback_internal));

        return localHeadersMap;
    }

    @Override
    public Map<String, String> getHeaders() {
        return Collections.unmodifiableMap(buildHeaders());
    }

    /***************************************************************************
     * HELPER CLASSES
     */
    public static class ParamsBuilder{

        private StringBuilder mParams;
        /**
         * Each pair is written as key=value& without URL encoding, which leaves a trailing
         * ampersand, e.g. "popular-stores/?limit=10&".
         */
        private String format = "{0}={1}&";

        public ParamsBuilder(String basePath){
            this.mParams = new StringBuilder();

            // A null base gives only the pairs, with no leading "?".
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
            // Converting first stops MessageFormat from grouping digits, as in "1,000" for 1000.
            this.mParams.append(MessageFormat.format(format, key, Long.toString(value)));

            return this;
        }



    }
}
