/*
 * Loads deals related to one deal, optionally narrowed to a region's code, through
 * RelatedDealsRequest.
 */
package com.samsung.galaxylife.loaders;

import android.content.Context;
import android.os.Bundle;

import com.samsung.galaxylife.api.deals.RelatedDealsRequest;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.fm.datamodels.Region;
import com.samsung.galaxylife.models.Deal;

public class RelatedDealLoader extends RequestLoader<Deal> {
    private static final String ARG_ID = "id";
    private static final String ARG_STATE_CODE = "stateCode";

    private GLConfiguration mConfig;
    private String mId;
    private String mStateCode;

    public static Bundle createArguments(Deal data)
    {
        Bundle args = new Bundle();
        if (data != null)
        {
            args.putParcelable(ARG_SEED, data);
        }
        return args;
    }

    public static Bundle createArguments(long id, Region state)
    {
        Bundle args = new Bundle();
        // The numeric id is stored as a string, so 1234 becomes "1234", matching the getString
        // read in the constructor.
        args.putString(ARG_ID, String.valueOf(id));
        // Without a region no state code is stored, the constructor reads null, and null is passed
        // on to the request.
        if (state != null) {
            args.putString(ARG_STATE_CODE, state.getCode());
        }

        return args;
    }

    public RelatedDealLoader(Context context, GLConfiguration config, Bundle arguments) {
        super(context, arguments);
        mConfig = config;
        // arguments must be non-null; a seed-only bundle yields a null id and a null state code.
        mId = arguments.getString(ARG_ID);
        mStateCode = arguments.getString(ARG_STATE_CODE);
    }

    @Override
    protected void onForceLoad() {
        RelatedDealsRequest request = new RelatedDealsRequest(mConfig, mId, mStateCode, this, this);
        queueRequest(request);
    }

}
