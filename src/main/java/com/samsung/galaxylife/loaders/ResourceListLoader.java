/*
 * Loads a paged ResourceList with ResourceListRequest. The url, model factory, configuration and
 * location live in the arguments bundle and are read again for each request. onForceLoad fetches
 * the page at the stored url; each response records its next link, and loadNext queues that link,
 * so pages arrive one at a time through deliverResult, each replacing the last delivered one.
 */
package com.samsung.galaxylife.loaders;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.samsung.galaxylife.api.ResourceList;
import com.samsung.galaxylife.api.ResourceListRequest;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.models.ModelFactory;

public class ResourceListLoader<T> extends RequestLoader<ResourceList<T>>
{
    static final String KEY_URL = "url";

    static final String KEY_CONFIG = "config";
    static final String KEY_FACTORY = "factory";
    static final String KEY_LOCATION = "location";

    private Bundle mArguments;

    private String mNextLink;

    /**
     * Passed to every request; only the three-argument public constructor can turn it off.
     */
    private boolean mIsCaching = true;


    ResourceListLoader(@NonNull Context context, @Nullable RequestQueue queue, @NonNull Bundle arguments)
    {
        super(context, queue, arguments);
        mArguments = arguments;
    }

    public ResourceListLoader(@NonNull Context context, @NonNull Bundle arguments) {
        this(context, null, arguments);
    }

    public ResourceListLoader(@NonNull Context context, @NonNull Bundle arguments, boolean isCaching) {
        this(context, null, arguments);
        mIsCaching = isCaching;
    }

    public static Bundle createArguments(String url, ModelFactory<?> factory,
                                                            GLConfiguration config)
    {
        // The location defaults to the configuration's own, or null when there is no
        // configuration.
        Location location = null;
        if (config != null) {
            location = config.getLocation();
        }
        return createArguments(url, factory, config, location);
    }


    public static Bundle createArguments(String url, ModelFactory<?> factory,
                                                            GLConfiguration config,
                                                            Location location)
    {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_URL, url);
        bundle.putParcelable(KEY_FACTORY, factory);
        bundle.putParcelable(KEY_CONFIG, config);
        bundle.putParcelable(KEY_LOCATION, location);
        return bundle;
    }

    @Override
    protected void onForceLoad()
    {
        ResourceListRequest<T> request = new ResourceListRequest<>(getUrl(), getFactory(),
                                                                   getConfig(), getLocation(),
                                                                   this, this, mIsCaching);
        queueRequest(request);
    }

    public boolean loadNext()
    {
        // Returns false and queues nothing when the last response had no next link or none has
        // arrived yet, as on the last page.
        if (!TextUtils.isEmpty(mNextLink)) {

            queueRequest(new ResourceListRequest<>(mNextLink, getFactory(), getConfig(),
                                                   getLocation(), this, this, mIsCaching));
            return true;
        }
        return false;
    }

    @Override
    public void onResponse(ResourceList<T> response)
    {
        // Overwritten by every response, so after the last page the link is empty or null and
        // loadNext stops.
        mNextLink = response.getNext();
        deliverResult(response);
    }

    private ModelFactory<T> getFactory() {
        // Each getter reads the bundle again, so the values are those given to createArguments.
        return mArguments.getParcelable(KEY_FACTORY);
    }

    private String getUrl() {
        return mArguments.getString(KEY_URL);
    }

    private GLConfiguration getConfig() {
        return mArguments.getParcelable(KEY_CONFIG);
    }

    private Location getLocation() {
        return mArguments.getParcelable(KEY_LOCATION);
    }
}
