/*
 * Shows a short toast for a failed Volley request that carried an HTTP response, preferring the
 * server's JSON "message" field over the error's own message.
 */
package com.samsung.galaxylife.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorResponseUtil {

    private final static String TAG = "ErrorResponseUtil";
    private final static String KEY_MESSAGE = "message";

    public static void showError(Context context, VolleyError response)
    {
        // Errors without a network response produce neither a log line nor a toast.
        if (response != null && response.networkResponse != null) {
            Log.d(TAG, "showError() :: statusCode " + response.networkResponse.statusCode);
            String statusCode = String.valueOf(response.networkResponse.statusCode);
            String errorMessage = response.getMessage();
            try {
                String errorJsonString = new String(response.networkResponse.data);
                JSONObject jsonObject = new JSONObject(errorJsonString);
                if (jsonObject.has(KEY_MESSAGE)) {
                    errorMessage = jsonObject.getString(KEY_MESSAGE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "showError() :: message " + errorMessage);
            // If neither source gave any text, no toast is shown.
            if (errorMessage != null) {
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
