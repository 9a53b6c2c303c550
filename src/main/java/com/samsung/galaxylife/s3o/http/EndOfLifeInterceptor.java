package com.samsung.galaxylife.s3o.http;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

/**
 * When the server returns a HTTP 406 error saying the app is no longer supported, broadcast a
 * request to open the Play Store.
 */
public class EndOfLifeInterceptor implements Interceptor {
    private Context mContext;
    /**
     * Once set, it stays set for the life of this interceptor; every later call gets a copy
     * without touching the network.
     */
    private Response mEndOfLifeResponse = null;

    public EndOfLifeInterceptor(Context context) {
        mContext = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = null;

        // If a previous call indicates an app which is no longer supported, then don't make the call
        if (mEndOfLifeResponse != null) {
            Response.Builder builder = mEndOfLifeResponse.newBuilder();
            response = builder.request(chain.request())
                    .body(ResponseBody.create(null, new byte[0])).build();
            return response;
        }

        Request request = chain.request();
        response = chain.proceed(chain.request());

        // Only a 406 on a request without X-Device-ID counts as end of life.
        if ((response.code() == 406)
                && TextUtils.isEmpty(request.header("X-Device-ID"))) {
            // The server says the app is end of life. Broadcast a message so the play store gets opened.
            mEndOfLifeResponse = response.newBuilder().body(null).build();
            broadcastEndOfLife();
        }
        return response;
    }

    // Tell the app to open the play store
    private void broadcastEndOfLife() {
        Intent intent = new Intent("open-play-store");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

}
