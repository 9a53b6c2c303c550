/*
 * Exception for a failed HTTP call that keeps the status code and, when parseable, the JSON error
 * body. Its message comes from the body's detail field or from the first non_field_errors entry.
 */
package com.samsung.lib.s3osamsung.errors;

import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class ChinchillaError extends Exception {

    private final int mStatusCode;
    private final JSONObject mErrorBody;

    /**
     * Checks detail first, then non_field_errors. A body with neither, or whose field has the
     * wrong type or an empty array, keeps the body but gets a null message.
     */
    public static ChinchillaError fromJsonObject(int statusCode, @Nullable JSONObject error) {
        ChinchillaError result;
        try {
            if (error == null) {
                result = new ChinchillaError(statusCode, null);

            } else if (error.has("detail")) {
                result = new ChinchillaError(statusCode, error, error.getString("detail"));

            } else if (error.has("non_field_errors")) {
                result = new ChinchillaError(statusCode, error, error.getJSONArray("non_field_errors").getString
                        (0));

            } else {
                result = new ChinchillaError(statusCode, error);
            }

        } catch (JSONException e) {
            result = new ChinchillaError(statusCode, error);
        }
        return result;
    }

    /**
     * A null or non-JSON string gives an error with only the status code and a null body.
     */
    public static ChinchillaError fromJsonString(int statusCode, @Nullable String errorBody) {
        if (errorBody != null) {
            try {
                JSONObject error = new JSONObject(errorBody);
                return fromJsonObject(statusCode, error);
            } catch (JSONException e) {
                // do nothing
            }
        }
        return new ChinchillaError(statusCode, null);
    }

    public ChinchillaError(int statusCode, JSONObject errorBody) {
        mStatusCode = statusCode;
        mErrorBody = errorBody;
    }

    public ChinchillaError(int statusCode, JSONObject errorBody, String detail) {
        super(detail);
        mStatusCode = statusCode;
        mErrorBody = errorBody;
    }

    /**
     * Builds e.g. "HTTP 401 Invalid token" when a message exists, or just "HTTP 500" when it is
     * null.
     */
    public String getStatusMessage() {
        String status = "HTTP " + getStatusCode();
        String message = getMessage();
        if (message != null) {
            status += " " + getMessage();
        }
        return status;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    @Nullable
    public JSONObject getErrorBody() {
        return mErrorBody;
    }
}
