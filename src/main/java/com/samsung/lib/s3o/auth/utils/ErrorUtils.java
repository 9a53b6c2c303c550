package com.samsung.lib.s3o.auth.utils;

import android.support.annotation.Nullable;
import android.widget.EditText;

import com.samsung.lib.s3o.errors.ChinchillaError;
import com.samsung.lib.s3o.internal.utils.ChinchillaClient;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Convenience methods for dealing with Chinchilla errors.
 */
final public class ErrorUtils {

    private ErrorUtils() {
        // no instances
    }

    static public ChinchillaError errorFromResponse(Response response) throws IOException {
        JSONObject body = null;
        try {
            // A body that does not parse as JSON still yields an error built from the status code
            // alone, with a null body.
            body = ChinchillaClient.parseJson(response);
        } catch (JSONException ignored) {
            // fall-through - body == null
        }
        // IOException from reading the body is not caught and reaches the caller.
        return ChinchillaError.fromJsonObject(response.code(), body);
    }

    /**
     * Helper to show messages of a 400 Response object in {@link EditText} fields.
     * Returns {@code true} if at least one {@link EditText} received an error, {@code false} otherwise.
     *
     * @param fields {@link EditText} map indexed by field || property name
     * @param errorInfo String representation of a JSON object with reported errors
     * @return true if at least one EditText field got an error
     */
    static public boolean showFieldErrors(Map<String, EditText> fields, @Nullable String errorInfo) {
        boolean somethingWasSet = false;

        if (errorInfo != null) {
            try {
                // Malformed JSON is treated as no field errors and returns false.
                somethingWasSet = showFieldErrors(fields, new JSONObject(errorInfo));
            } catch (JSONException ignored) {
                // ignore
            }
        }
        return somethingWasSet;
    }

    /**
     * Helper to show messages of a 400 Response object in {@link EditText} fields.
     * Returns {@code true} if at least one {@link EditText} received an error, {@code false} otherwise.
     *
     * @param fields {@link EditText} map indexed by field || property name
     * @param errorInfo JSON object with reported errors
     * @return true if at least one EditText field got an error
     */
    static public boolean showFieldErrors(Map<String, EditText> fields, @Nullable JSONObject errorInfo) {
        boolean somethingWasSet = false;

        if (errorInfo != null) {
            JSONArray arr;
            Iterator<String> keys = errorInfo.keys();

            while (keys.hasNext()) {
                String key = keys.next();

                arr = errorInfo.optJSONArray(key);
                // Keys with no matching field, non-array values or empty arrays are skipped.
                if (arr != null && arr.length() > 0 && fields.containsKey(key)) {
                    // Only the first message per field is shown; e.g.
                    // {"email":["taken","invalid"]} sets "taken".
                    String msg = arr.optString(0);
                    // An empty first message sets no error, so it does not count toward the
                    // result.
                    if (msg.length() > 0) {
                        fields.get(key).setError(msg);
                        somethingWasSet = true;
                    }
                }
            }
        }
        return somethingWasSet;
    }
}
