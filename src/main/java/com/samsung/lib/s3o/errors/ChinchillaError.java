package com.samsung.lib.s3o.errors;

import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * The exception used when Chinchilla returns an error response. It contains the HTTP status code
 * and, if the response could be parsed, its JSON body.
 */
public class ChinchillaError extends Exception {
    private final int mStatusCode;
    private final JSONObject mErrorBody;

    /**
     * Factory method to create an exception for the response to a request. The string body
     * string will be parsed as JSON in an attempt to flatten it.
     *
     * @param statusCode The HTTP status code of the response
     * @param body       The plain String body of the response
     * @return A new exception, with the correct error message
     */
    public static ChinchillaError fromJsonString(int statusCode, @Nullable String body) {
        // A null body skips parsing; a body that is not valid JSON also yields an error with no
        // body and no message.
        if (body != null) {
            try {
                final JSONObject error = new JSONObject(body);
                return fromJsonObject(statusCode, error);
            } catch (JSONException e) {
                // Fall through
            }
        }
        // Not JSON error
        return new ChinchillaError(statusCode, null);
    }

    /**
     * Factory method to create an exception for the response to a request. The JSON body will be
     * checked in an attempt to flatten it.
     *
     * @param statusCode  The HTTP status code of the response
     * @param errorObject The JSON body of the response
     * @return The exception as a single message
     */
    public static ChinchillaError fromJsonObject(int statusCode, @Nullable JSONObject errorObject) {
        // A "detail" string is preferred over "non_field_errors"; only the first entry of that
        // array becomes the message.
        try {
            if (errorObject == null) {
                return new ChinchillaError(statusCode, null);
            } else if (errorObject.has("detail")) {
                final String detail = errorObject.getString("detail");
                return new ChinchillaError(statusCode, errorObject, detail);
            } else if (errorObject.has("non_field_errors")) {
                // An empty array or a non-string first entry throws JSONException, which falls
                // through to an error that keeps the body but has no message.
                final String error = errorObject.getJSONArray("non_field_errors").getString(0);
                return new ChinchillaError(statusCode, errorObject, error);
            }
        } catch (JSONException e) {
            // Fall through
        }
        // Reached when the body has neither known key or a lookup failed; the body is kept so
        // callers can still inspect it.
        return new ChinchillaError(statusCode, errorObject);
    }

    public ChinchillaError(int statusCode, JSONObject errorObject) {
        super();
        mStatusCode = statusCode;
        mErrorBody = errorObject;
    }

    public ChinchillaError(int statusCode, JSONObject errorObject, String detail) {
        super(detail);
        mStatusCode = statusCode;
        mErrorBody = errorObject;
    }

    /**
     * Yields "HTTP 400" with no message, or "HTTP 400 Invalid token" when a detail was extracted.
     */
    public String getStatusMessage() {
        String error = "HTTP " + getStatusCode();
        if (getMessage() != null) {
            error += " " + getMessage();
        }
        return error;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Returns the API response error body if any
     */
    @Nullable
    public JSONObject getErrorBody() {
        return mErrorBody;
    }
}
