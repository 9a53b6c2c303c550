/*
 * Loads statistics as a JSONObject: each forced load builds a new StatisticsRequest from the
 * stored configuration, passing this loader as both of its last two arguments, and queues it.
 */
package com.samsung.galaxylife.loaders;

import android.content.Context;
import android.os.Bundle;

import com.samsung.galaxylife.api.statistics.StatisticsRequest;
import com.samsung.galaxylife.config.GLConfiguration;

import org.json.JSONObject;

public class StatisticsLoader extends RequestLoader<JSONObject> {
    private GLConfiguration mConfig;

    public StatisticsLoader(Context context, GLConfiguration config, Bundle args) {
        super(context, args);
        this.mConfig = config;
    }

    @Override
    protected void onForceLoad() {
        StatisticsRequest request = new StatisticsRequest(mConfig, this, this);
        queueRequest(request);
    }
}
