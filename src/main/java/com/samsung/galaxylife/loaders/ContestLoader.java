/*
 * Loads one contest by id with ContestsRequest; the result or the Volley error comes back through
 * RequestLoader's listener methods.
 */
package com.samsung.galaxylife.loaders;

import android.content.Context;
import android.os.Bundle;

import com.samsung.galaxylife.api.contests.ContestsRequest;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.models.Contest;

public class ContestLoader extends RequestLoader<Contest> {
    private static final String ARG_ID = "arg.id";

    private GLConfiguration mConfig;

    private String mId;

    public static Bundle createArguments(Contest data)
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

    /**
     * arguments must be non-null; a bundle from createArguments(Contest) holds only the seed, so
     * mId stays null and the seed is shown on start.
     */
    public ContestLoader(Context context, GLConfiguration config, Bundle arguments) {
        super(context, arguments);
        mConfig = config;
        mId = arguments.getString(ARG_ID);
    }

    @Override
    protected void onForceLoad() {
        ContestsRequest request = new ContestsRequest(mConfig, mId, this, this);
        queueRequest(request);
    }
}
