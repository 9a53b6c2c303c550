/*
 * Base for JSON requests to the Chinchilla API: it decodes the response bytes with the charset
 * from the response headers and hands the text to a subclass's parseJsonObject. Every request
 * sends a fixed language, an Accept media type and a client token that is read once when the class
 * loads. Subclasses add headers by overriding buildHeaders.
 */
package com.samsung.galaxylife.api;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.samsung.galaxylife.util.RequestUtil;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class ChinchillaRequest<T> extends JsonRequest<T> {

	public static final String PATH_API = "api";
	public static final String PATH_USERS = "users";
	public static final String PATH_DEVICES = "devices";
	public static final String PATH_ME = "me";
	public static final String PATH_IMAGE = "image";

	/**
	 * Zero retries with a 15000 ms timeout means a single attempt that fails after 15 seconds
	 * without a reply.
	 */
	private static final int DEFAULT_MAX_RETRIES = 0;
	private static final int DEFAULT_TIMEOUT_MS = 15000;
	
	protected static final String CHINCHILLA_CLIENT_ID;  // FOR ACCESSING CHINCHILLA API
	
	static {
		CHINCHILLA_CLIENT_ID = RequestUtil.getChinchillaClientId();
	}
	
	/**
	 * aUrlPath is used as the request URL exactly as given; no base host is added, since getUrl is
	 * not overridden here.
	 */
	public ChinchillaRequest(int aMethod, String aUrlPath, String aRequestBody, Response.Listener<T> aListener,
							 Response.ErrorListener aErrorListener) {
        super(aMethod, aUrlPath, aRequestBody, aListener, aErrorListener);
        setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS,
        		DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}
	
	/**
     * Builds an API path from a base URL followed by resource segments.
     */
    public static String buildPath(String aUrlPath, String... aResources) {
        StringBuilder localBuilder = new StringBuilder();

        localBuilder.append(aUrlPath);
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
            return Response.error(new ParseError(e));
        }
    }
    
    protected abstract Response<T> parseJsonObject(NetworkResponse aNetworkResponse, String aJsonString);
    

    /**
     * A fresh map is built on each call and wrapped read-only, so header changes go through
     * buildHeaders.
     */
    public Map<String, String> getHeaders() {
        return Collections.unmodifiableMap(buildHeaders());
    }

    protected Map<String, String> buildHeaders() {
    	Map<String,String> localHeadersMap = new HashMap<String, String>();

    	localHeadersMap.put("Accept-Language", "en-US");
    	localHeadersMap.put("Accept", "application/vnd.mscsea.s3o+json; version=1.0");
    	localHeadersMap.put("X-Client-Authorization", "Token " + CHINCHILLA_CLIENT_ID);
		
		return localHeadersMap;
	}
}
