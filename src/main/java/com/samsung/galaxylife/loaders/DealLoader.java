/*
 * Loads one deal by id with DealsRequest; the result or error reaches clients through
 * RequestLoader and BaseGLLoader.
 */
package com.samsung.galaxylife.loaders;

import android.content.Context;
import android.os.Bundle;

import com.samsung.galaxylife.api.deals.DealsRequest;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.models.Deal;

public class DealLoader extends RequestLoader<Deal> {
    private static final String ARG_ID = "arg.id";

    private GLConfiguration mConfig;
    private String mId;

    /**
     * arguments must be non-null; a seed bundle from createArguments(Deal) has no id, so mId is
     * null and the seed is delivered on start.
     */
    public DealLoader(Context context, GLConfiguration config, Bundle arguments) {
        super(context, arguments);
        mConfig = config;
        mId = arguments.getString(ARG_ID);
    }

    public static Bundle createArguments(Deal data)
    {
        Bundle args = new Bundle();
        if (data != null)
        {
            args.putParcelable(ARG_SEED, data);
        }
        return args;
    }

    public static Bundle createArguments(String id) {
        Bundle args = new Bundle();
        args.putString(ARG_ID, id);
        return args;
    }

    @Override
    protected void onForceLoad() {
        DealsRequest request = new DealsRequest(mConfig, mId, this, this);
        queueRequest(request);
    }
}
