// Stand-in for the Facebook SDK's Graph API request. There is no Graph API server for this build:
// the "me" request answers with the e-mail address that was given along with the access token.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /**
     * Kept but never read, so the answer holds only "email" and no error, whatever fields are
     * asked for.
     */
    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    /** Answers on the main thread, as the SDK does. */
    public void executeAsync() {
        final JSONObject me = new JSONObject();
        try {
            me.put("email", mAccessToken.getEmail());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(me, new GraphResponse(null));
            }
        });
    }

    public interface GraphJSONObjectCallback {

        void onCompleted(JSONObject object, GraphResponse response);
    }
}
