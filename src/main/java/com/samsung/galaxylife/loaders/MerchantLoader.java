/*
 * Loads either one merchant or the store list through MerchantsRequest, chosen by the id in its
 * arguments.
 */
package com.samsung.galaxylife.loaders;

import android.content.Context;
import android.os.Bundle;

import com.samsung.galaxylife.api.merchants.MerchantsRequest;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.models.Merchant;

public class MerchantLoader extends RequestLoader<Merchant> {
    private static final String ARG_ID = "arg.id";

    private GLConfiguration mConfig;
    private long mId;

    public static Bundle createArguments(Merchant data)
    {
        Bundle args = new Bundle();
        if (data != null)
        {
            args.putParcelable(ARG_SEED, data);
        }
        return args;
    }

    public static Bundle createArguments(long id) {
        Bundle args = new Bundle();
        args.putLong(ARG_ID, id);
        return args;
    }

    public MerchantLoader(Context context, GLConfiguration config, Bundle arguments) {
        super(context, arguments);
        mConfig = config;
        // Null arguments or a bundle without ARG_ID leave mId at 0, as with a seed bundle from
        // createArguments(Merchant).
        if (arguments != null) {
            mId = arguments.getLong(ARG_ID);
        }
    }

    @Override
    protected void onForceLoad() {
        MerchantsRequest request;
        // 0 means no id: createArguments(42L) fetches merchant 42, while a missing id queues the
        // stores request.
        if (mId != 0) {
            request = MerchantsRequest.get(mConfig, mId, this, this);
        }
        else {
            request = MerchantsRequest.stores(mConfig, this, this);
        }
        queueRequest(request);
    }

}
