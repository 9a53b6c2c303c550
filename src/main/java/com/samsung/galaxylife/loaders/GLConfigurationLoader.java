/*
 * Exposes the configuration held by the shared GLConfigurationHolder as a loader. While started it
 * is registered as the holder's callback, and onLoaded and onError pass the holder's results into
 * BaseGLLoader's delivery, while forceLoad asks the holder to refresh. After each configuration
 * arrives, a pool thread compares its account with the current S3O account and forces another
 * refresh when they differ.
 */
package com.samsung.galaxylife.loaders;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Loader;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.config.GLConfigurationHolder;
import com.samsung.galaxylife.s3o.http.S3OUtil;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class GLConfigurationLoader extends BaseGLLoader<GLConfiguration>
        implements GLConfigurationHolder.Callbacks
{



    public static abstract class Callbacks extends BaseGLLoader.Callbacks<GLConfigurationLoader, GLConfiguration> {
        @Override
        public final void onLoaderReset(Loader<GLConfiguration> loader)
        {
        }
    }

    public static Bundle createArguments(Location location)
    {
        Bundle args = new Bundle();
        if (location != null)
        {
            args.putParcelable("loader.location", location);
        }
        return args;
    }

    private final GLConfigurationHolder mConfigurationHolder;
    private final Context mAppContext;

    public GLConfigurationLoader(Context context) {
        this(context, null);
    }

    public GLConfigurationLoader(Context context, Bundle args)
    {
        super(context, args);
        mConfigurationHolder = GLConfigurationHolder.getInstance(context);
        mAppContext = context.getApplicationContext();
    }

    @Override
    protected void onStartLoading()
    {
        Context ctx = getContext();
        if (ctx instanceof Activity) {
            mConfigurationHolder.startLoad((Activity) ctx);
        } else {
            mConfigurationHolder.startLoad(null);
        }

        mConfigurationHolder.registerCallbacks(this);

        // Without a content change nothing is requested here; data arrives only when the holder
        // calls back.
        if (takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading()
    {
        mConfigurationHolder.unregisterCallbacks(this);
        super.onStopLoading();
    }

    @Override
    protected void onReset()
    {
        mConfigurationHolder.unregisterCallbacks(this);
        super.onReset();
    }

    @Override
    public void forceLoad()
    {
        // super handles the loader bookkeeping; the holder's refresh does the actual loading and
        // reports through onLoaded or onError.
        super.forceLoad();
        mConfigurationHolder.refresh(null, false);
    }

    @Override
    public void onLoaded(GLConfiguration data)
    {
        // data must be non-null, since deliverResult throws on null and its account is read next.
        deliverResult(data);
        // Once an account is loaded we check whether we are using the latest account and force a
        // refresh if we are not.
        final String loadedAccountName = data.getAccount().accountName;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run()
            {
                // Runs off the calling thread because it blocks on the S3O account lookup.
                Future<Pair<Account, Boolean>> future = S3OUtil.getCurrentAccountInfo(mAppContext);
                try {
                    Pair<Account, Boolean> result = future.get();
                    Account acc = result.first;
                    // A missing account or a different name forces a refresh; for example, a
                    // configuration loaded for account a while b is current triggers forceRefresh.
                    if (acc == null || !acc.name.equals(loadedAccountName))
                        mConfigurationHolder.forceRefresh(null);
                } catch (ExecutionException e) {
                    Log.w(TAG, "Error fetching current S3O account", e);
                } catch (InterruptedException e) {
                    // noop
                }
            }
        });
    }

    @Override
    public void onError(Exception error)
    {
        deliverError(error);
    }
}
