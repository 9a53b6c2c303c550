/*
 * Base for loaders that fetch with Volley, where the loader itself is the success and error
 * listener of the request it queues. queueRequest remembers the latest request so that cancelLoad
 * and reset can cancel it, and each answer clears that reference before the result or VolleyError
 * goes to BaseGLLoader.
 */
package com.samsung.galaxylife.loaders;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.samsung.galaxylife.util.RequestUtil;

public abstract class RequestLoader<T> extends BaseGLLoader<T> implements Response.Listener<T>, Response.ErrorListener {

    private final RequestQueue mRequestQueue;

    private Request<T> mRequest;

    public NetworkResponse mNetworkResponse;

    public RequestLoader(Context context) {
        this(context, null, null);
    }

    public RequestLoader(Context context, Bundle args) {
        this(context, null, args);
    }

    /**
     * A null queue means the app-wide queue from RequestUtil for the application context.
     */
    RequestLoader(Context context, RequestQueue queue, Bundle args) {
        super(context, args);
        if (queue == null) {
            mRequestQueue = RequestUtil.getRequestQueue(context.getApplicationContext());
        }
        else {
            mRequestQueue = queue;
        }
    }

    protected void queueRequest(Request<T> request) {
        // Only the latest request is kept; queuing another replaces the reference, so a cancel
        // reaches only that one.
        mRequest = request;
        mRequestQueue.add(request);
    }

    @Override
    protected boolean onCancelLoad() {
        boolean canceled = false;
        // Returns false when no request is in flight, for example once its answer has arrived, and
        // then posts no cancellation.
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
            canceled = true;
            // The cancelled request never answers, so the cancellation is reported once cancelLoad
            // has returned; a restart the LoaderManager queued behind this load then starts.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    deliverCancellation();
                }
            });
        }
        return canceled;
    }

    @Override
    protected void onReset() {
        onCancelLoad();
        super.onReset();
    }

    @Override
    public void onResponse(T response) {
        // Cleared before delivery so a later cancelLoad finds nothing to cancel.
        mRequest = null;
        deliverResult(response);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        mRequest = null;
        // Kept for callers through getNetworkResponse; it is null when the error carries no HTTP
        // response.
        mNetworkResponse = error.networkResponse;
        deliverError(error);
    }

    public NetworkResponse getNetworkResponse(){
        return mNetworkResponse;
    }

    public static abstract class Callbacks<D> extends BaseGLLoader.Callbacks<RequestLoader<D>, D> {

    }
}
