/*
 * Updates Appboy settings, first from the app configuration and then from the statistics endpoint.
 * A caller starts the service with the intent from newInstance, which carries the configuration as
 * a parcelable extra. On the IntentService worker thread, onHandleIntent applies the
 * configuration, sends a StatisticsRequest through the request queue and waits for its JSON, which
 * it then applies as well.
 */
package com.samsung.galaxylife.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.samsung.galaxylife.api.statistics.StatisticsRequest;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.fm.util.Appboy.AppboyUtil;
import com.samsung.galaxylife.util.RequestUtil;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class UpdateAppboyService extends IntentService {

    private static final String TAG = "UpdateAppboyService";
    /**
     * Milliseconds, so the statistics wait is capped at 5 seconds.
     */
    private static final long TIMEOUT = 5 * 1000;
    private static final String EXTRA_CONF = "extra.conf";
    private RequestQueue mRequestQueue;

    public UpdateAppboyService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mRequestQueue = RequestUtil.getRequestQueue(this);
    }

    public static Intent newInstance(Context context, GLConfiguration configuration) {
        Intent intent = new Intent(context, UpdateAppboyService.class);
        intent.putExtra(EXTRA_CONF, configuration);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Updating Appboy");
        // The extra comes from newInstance; an intent built any other way yields null here.
        GLConfiguration configuration = intent.getParcelableExtra(EXTRA_CONF);

        AppboyUtil.updateFromConfig(this, configuration);

        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        // The future is both listener and error listener, so request errors surface as an
        // ExecutionException from get.
        StatisticsRequest request = new StatisticsRequest(configuration, future, future);
        mRequestQueue.add(request);

        try {
            JSONObject result = future.get(TIMEOUT, TimeUnit.MILLISECONDS);
            AppboyUtil.updateFromJson(this, result);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            Log.e(TAG, "Failed to update Appboy", e);
        }

    }


}
